// Replacement of the outside device-library API (c5277_interfaces): the log a library or script writes to.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler
{
    void log(ELogType l_type, String l_tag, Object l_record);
}
