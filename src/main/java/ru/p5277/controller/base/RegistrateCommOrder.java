/*
 * Requests registration without a session. The body holds the allowed type id when one is set,
 * plus the instance info text. In exec, any non-OK reply returns false, disconnecting first on
 * unavailable. An OK reply yields a serial and key, which are stored in the config before the
 * state goes online.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.network.Client;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class RegistrateCommOrder extends CommOrder
{
	public RegistrateCommOrder(c5277_instance l_root_inst, Client l_client)
	{
		// No Session is passed; the request body carries no session id.
		super(l_root_inst, l_client, null);
		
		try
		{
			wObject w_body=new wObject(wDict.BODY);
			
			if(null!=root_inst.get_allowed_type())
			{
				w_body.add(new wNumber(wDict.TYPE_ID, root_inst.get_allowed_type().get_id()));
			}
			
			w_body.add(new wString(wDict.INFO, root_inst.get_info()));

			reqv_packet=new wPacket((short)2, client.get_seq_num(), EProtocolCode.CNTR_REGISTRATE);
			reqv_packet.set_body(w_body);
			
			if(l_root_inst.get_traffic_compress())
			{
			}
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
	}

	@Override
	public boolean exec()
	{
		try
		{
			if(!client.connect())
			{
				return(false);
			}

			root_inst.log(ELogType.INF, "COMM", toString());
			wPacket resp_packet=client.communicate(reqv_packet);
			
			root_inst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));

			resp_code=EProtocolCode.fromId(resp_packet.get_code());
			
			
			if(EProtocolCode.OK!=resp_code)
			{
				if(EProtocolCode.UNAVAILABLE.get_id()==resp_packet.get_code())
				{
					client.disconnect();
				}
				
				return(false);
			}

			root_inst.log(ELogType.INF, "COMM", toString()+" parse serial");
			// The serial arrives as a hexadecimal string, so "1A2F" becomes 6703. A malformed
			// string throws NumberFormatException, which the catch logs, returning false with
			// nothing registered.
			long serial=Long.parseLong(resp_packet.get_body().get(wDict.SERIAL).getString(), 16);
			String key=resp_packet.get_body().get(wDict.KEY).getString();
			
			// Because registrate runs first, the state goes online only if it returns without
			// throwing.
			root_inst.get_config().registrate(serial, key);
			
			root_inst.log(ELogType.INF, "COMM", toString()+" serial applied");
			
			root_inst.get_communicator().set_state(EState.ONLINE);
			return(true);
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
		
		return(false);
	}
}
