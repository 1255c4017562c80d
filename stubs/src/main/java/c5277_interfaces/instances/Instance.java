// Replacement of the outside device-library API (c5277_interfaces): base of every library instance.
package c5277_interfaces.instances;

import c5277_interfaces.enums.EProcResult;

public abstract class Instance
{
    public static abstract class ProgressHandler
    {
        protected Integer percents = null;

        public abstract void update(EProcResult l_epr, int l_percents);
    }
}
