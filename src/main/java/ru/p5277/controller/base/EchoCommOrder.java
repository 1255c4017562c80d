/*
 * Builds an echo request carrying the session id. The project and scenarios timestamps are added
 * only when the communicator is online and a project is configured. In exec an OK reply re-syncs
 * the clock offset, applies logging on/off and the log level, marks the constructor's Data as
 * informed, and sets the state online. An invalid-session reply clears the session, a deleted
 * reply disables the communicator, and an unavailable reply disconnects.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.network.Client;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class EchoCommOrder extends CommOrder
{
	private Data data;
	
	public EchoCommOrder(c5277_instance l_root_inst, Client l_client, Session l_session)
	{
		super(l_root_inst, l_client, l_session);
		
		try
		{
			Config config=root_inst.get_config();
			
			wObject w_body=new wObject(wDict.BODY);
			
			w_body.add(new wNumber(wDict.SESSION_ID, session.get_id()));

			Project project=config.get_project();

			if(EState.ONLINE==root_inst.get_communicator().get_state() && null!=project)
			{
				Long timestamp=project.get_timestamp();
				if(null!=timestamp)
				{
					w_body.add(new wNumber(wDict.PROJECT_TIMESTAMP, timestamp));
				}
				
				// The scenarios block is null-checked before its timestamp is read; a missing
				// block leaves timestamp null, so nothing is added.
				timestamp=null==config.get_scenarios_block()?null:config.get_scenarios_block().get_timestamp();
				if(null!=timestamp)
				{
					w_body.add(new wNumber(wDict.SCENARIOS_TIMESTAMP, timestamp));
				}
				
				// data exists only in this branch and receives the same body; exec marks it
				// informed only after an OK reply.
				data=new Data(l_root_inst);
				data.append(w_body);
			}
			else
			{
				data=null;
			}
			
			reqv_packet=new wPacket((short)2, client.get_seq_num(), EProtocolCode.CNTR_ECHO);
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
			
			Project project=root_inst.get_config().get_project();

			root_inst.log(ELogType.INF, "COMM", toString());
			// The round trip is timed around communicate so the server time can be corrected
			// below.
			long timestamp=System.currentTimeMillis();
			wPacket resp_packet=client.communicate(reqv_packet);
			long communicate_time=System.currentTimeMillis()-timestamp;
			
			root_inst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));

			resp_code=EProtocolCode.fromId(resp_packet.get_code());
			
			if(EProtocolCode.OK==resp_code)
			{
				wObject body=resp_packet.get_body();

				if(body.contains(wDict.TIME))
				{
					long local_time=System.currentTimeMillis();
					// The server is taken to have stamped TIME halfway through the round trip.
					// With TIME 10000 and a 200 ms exchange, server_time is 10100. If the local
					// clock then reads 10050, the stored delta is +50.
					long server_time=body.get(wDict.TIME).getLong()+communicate_time/2;
					
					root_inst.set_time_delta(server_time-local_time);
				}
				
				if(body.contains(wDict.LOGGING))
				{
					// The project is read in exec, not taken from construction. Without a project
					// or controller, LOGGING and LOG_LEVEL are both ignored.
					Controller controller=null==project?null:project.get_controller();
					if(null!=controller)
					{
						boolean logging=body.get(wDict.LOGGING).getBoolean();
						if(controller.is_loging()!=logging)
						{
							root_inst.log("External logging changed to "+logging);
							controller.set_logging(logging);
						}
						
						// LOG_LEVEL is looked at only inside the LOGGING branch, so a body with
						// LOG_LEVEL but no LOGGING leaves the level as it is.
						if(body.contains(wDict.LOG_LEVEL))
						{
							ELogLevel old_ell=root_inst.get_log().get_level();
							ELogLevel new_ell=ELogLevel.fromInt(body.get(wDict.LOG_LEVEL).getInteger());

							if(old_ell!=new_ell)
							{
								root_inst.log(ELogType.WRN, "Log level: "+new_ell);
								root_inst.get_log().set_level(new_ell);
							}
						}
					}
				}
				
				if(null!=data)
				{
					data.set_informed();
				}
				
				// Any OK reply sets the state online, even one with none of the optional keys.
				root_inst.get_communicator().set_state(EState.ONLINE);
				return(true);
			}
			else if(EProtocolCode.INVALID_SESSION.get_id()==resp_packet.get_code())
			{
				session.update(null);
				return(false);
			}
			else if(EProtocolCode.DELETED.get_id()==resp_packet.get_code())
			{
				root_inst.get_communicator().set_state(EState.DISABLED);
				return(true);
			}
			else if(EProtocolCode.UNAVAILABLE.get_id()==resp_packet.get_code())
			{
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
