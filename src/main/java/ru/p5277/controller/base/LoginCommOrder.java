/*
 * Builds a login request from the start timestamp, configured serial and hash, and program
 * version, then sends it in exec. An OK reply stores the new session id in the shared Session,
 * adjusts the time delta, and sets the communicator online. A deleted reply disables the
 * communicator and clears the session.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.network.Client;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LoginCommOrder extends CommOrder
{
	public LoginCommOrder(c5277_instance l_root_inst, Client l_client, Session l_session)
	{
		super(l_root_inst, l_client, l_session);
		
		try
		{
			Config config=root_inst.get_config();
			
			wObject w_body=new wObject(wDict.BODY);
			
			w_body.add(new wNumber(wDict.START, root_inst.get_start_timestamp()));
			w_body.add(new wNumber(wDict.SERIAL, config.get_serial()));
			w_body.add(new wBytes(wDict.HASH, config.get_hash()));
			w_body.add(new wString(wDict.VERSION, c5277_instance.VERSION));

			reqv_packet=new wPacket((short)2, client.get_seq_num(), EProtocolCode.CNTR_LOGIN);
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
			long timestamp=System.currentTimeMillis();
			wPacket resp_packet=client.communicate(reqv_packet);
			long communicate_time=System.currentTimeMillis()-timestamp;
			
			root_inst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));

			resp_code=EProtocolCode.fromId(resp_packet.get_code());

			if(EProtocolCode.OK==resp_code)
			{
				wObject body=resp_packet.get_body();

				// Orders constructed afterwards with this Session put this id into their request
				// bodies.
				long session_id=body.get(wDict.SESSION_ID).getLong();
				session.update(session_id);
				
				if(body.contains(wDict.TIME))
				{
					long local_time=System.currentTimeMillis();
					// Half the measured round trip is added, as in the echo order: TIME 5000 with
					// a 300 ms exchange gives 5150.
					long server_time=body.get(wDict.TIME).getLong()+communicate_time/2;
					
					root_inst.set_time_delta(server_time-local_time);
				}
				
				root_inst.get_communicator().set_state(EState.ONLINE);
				return(true);
			}
			else if(EProtocolCode.DELETED.get_id()==resp_packet.get_code())
			{
				root_inst.get_communicator().set_state(EState.DISABLED);
				session.update(null);
				// true here means the order is finished, not that login succeeded.
				return(true);
			}
			else if(EProtocolCode.UNAVAILABLE.get_id()==resp_packet.get_code())
			{
				// Unavailable, like any unlisted code, ends in false.
				client.disconnect();
			}
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
		
		return(false);
	}
}
