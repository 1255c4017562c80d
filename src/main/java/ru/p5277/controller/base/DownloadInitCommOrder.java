/*
 * Builds a download-init request with the session id and requested content type id, and sends it
 * in exec. An OK reply stores the returned id and length for the getters. Until then both keep
 * their defaults (zero for a new order). exec returns true on OK and on a deleted reply, which
 * disables the communicator. An invalid-session reply clears the session and returns false.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.network.Client;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class DownloadInitCommOrder extends CommOrder
{
	private EContentType	ect;
	private long			id;
	private int				length;
	
	public DownloadInitCommOrder(c5277_instance l_root_inst, Client l_client, Session l_session, EContentType l_ect)
	{
		super(l_root_inst, l_client, l_session);
		ect=l_ect;
		
		try
		{
			wObject w_body=new wObject(wDict.BODY);
			
			w_body.add(new wNumber(wDict.SESSION_ID, session.get_id()));
			w_body.add(new wNumber(wDict.CONTENT_TYPE_ID, ect.get_id()));

			// The sequence number is taken when the order is built, not when exec sends it.
			reqv_packet=new wPacket((short)2, client.get_seq_num(), EProtocolCode.DOWNLOAD_INIT);
			reqv_packet.set_body(w_body);
			
			if(l_root_inst.get_traffic_compress())
			{
				reqv_packet.compress_enable();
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
			
			if(EProtocolCode.OK==resp_code)
			{
				wObject body=resp_packet.get_body();
				
				// These fields are written only here, so any reply other than OK leaves them
				// unchanged.
				id=body.get(wDict.ID).getLong();
				length=body.get(wDict.LENGTH).getInteger();

				return(true);
			}
			else if(EProtocolCode.INVALID_SESSION.get_id()==resp_packet.get_code())
			{
				// Drops the stored session id, so Session.get_id returns null until update is
				// given a new one.
				session.update(null);
				return(false);
			}
			else if(EProtocolCode.DELETED.get_id()==resp_packet.get_code())
			{
				root_inst.get_communicator().set_state(EState.DISABLED);
				// A deleted reply still counts as finished and returns true, though no id or
				// length was received.
				return(true);
			}
			else if(EProtocolCode.UNAVAILABLE.get_id()==resp_packet.get_code())
			{
				// The connection is dropped and control falls through to return false.
				client.disconnect();
			}
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
		
		return(false);
	}

	public EContentType get_ect()
	{
		return(ect);
	}

	public long get_id()
	{
		return(id);
	}

	public int get_length()
	{
		return(length);
	}
}
