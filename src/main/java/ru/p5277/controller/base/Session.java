/*
 * Holds the shared session id, null when no session exists.
 */
package ru.p5277.controller.base;

public class Session
{
	private Long id;
	
	public void update(Long l_id)
	{
		id=l_id;
	}
	
	public Long get_id()
	{
		return(id);
	}
}
