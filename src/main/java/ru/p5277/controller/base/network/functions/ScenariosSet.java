/*
 * A Function subclass that takes a TCPConnector: its constructor stores the fields through
 * Function and then throws UnsupportedOperationException, as parse does. Function.get never
 * creates it, so CNTR_INFORM stays the only code that is served.
 */
package ru.p5277.controller.base.network.functions;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.TCPConnector;
import ru.pp.w5277c.wprot.wPacket;

public class ScenariosSet extends Function
{

    //--------------------------------------------------------------------------
    public ScenariosSet(c5277_instance l_root_inst, wPacket l_reqv_packet, TCPConnector l_connector) 
    {
        super(l_root_inst, l_reqv_packet, l_connector);
        throw new UnsupportedOperationException();
    }
    
    //--------------------------------------------------------------------------
    @Override
    public wPacket parse() throws Exception
    {
        throw new UnsupportedOperationException();
    }
    
}
