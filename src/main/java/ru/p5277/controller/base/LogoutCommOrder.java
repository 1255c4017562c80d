/*
 * Sends a logout request carrying the session id captured at construction. exec clears the shared
 * Session before connecting, so it stays cleared even if connect fails or the exchange throws. Any
 * reply code counts as success.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.network.Client;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LogoutCommOrder extends CommOrder
{
	public LogoutCommOrder(c5277_instance l_root_inst, Client l_client, Session l_session)
	{
		super(l_root_inst, l_client, l_session);
		
		try
		{
			wObject w_body=new wObject(wDict.BODY);
			
			w_body.add(new wNumber(wDict.SESSION_ID, session.get_id()));

			// The logout request carries only the session id in the body.
			reqv_packet=new wPacket((short)2, client.get_seq_num(), EProtocolCode.CNTR_LOGOUT);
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
			session.update(null);
			
			if(!client.connect())
			{
				return(false);
			}

			root_inst.log(ELogType.INF, "COMM", toString());
			wPacket resp_packet=client.communicate(reqv_packet);
			
			root_inst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));

			// The reply code is only logged; it is neither checked nor stored in resp_code.
			return(true);
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
		
		return(false);
	}
}
