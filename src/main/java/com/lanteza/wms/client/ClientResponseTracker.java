/*
 * Records one write's byte range and how much of it was acknowledged, which ClientWriteListener
 * fills in, plus named values that callers attach.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * One write to the client: where it starts in the connection's byte count, its size, how much
 * of it the client acknowledged, and what the writers attached to it.
 */
public class ClientResponseTracker
{
	protected long start = 0;
	protected long size = 0;
	/**
	 * Acknowledged bytes of this write, from 0 to size.
	 */
	protected long sent = 0;
	protected Map<String, Object> infos = new HashMap<String, Object>();

	public void putInfo(String name, Object info)
	{
		infos.put(name, info);
	}

	public Object getInfo(String name)
	{
		return infos.get(name);
	}

	public long getSize()
	{
		return size;
	}

	public long getSent()
	{
		return sent;
	}
}
