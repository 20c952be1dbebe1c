/*
 * Maps stream names to published streams under one lock. Publishing a name again replaces the
 * earlier stream, and an unknown name gives null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The published streams of an application, by name.
 */
public class MediaStreamMap
{
	protected Map<String, IMediaStream> streams = new HashMap<String, IMediaStream>();

	public synchronized IMediaStream getStream(String name)
	{
		return streams.get(name);
	}

	public synchronized void publish(IMediaStream stream)
	{
		streams.put(stream.getName(), stream);
	}
}
