/*
 * Wraps a java.util.logging Logger. The six-argument info builds a key=value event line from the
 * stream, the event fields and this thread's global log values.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A java.util.logging logger; debug is FINE.
 */
public class WMSLogger
{
	protected Logger logger = null;

	public WMSLogger(String name)
	{
		this.logger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		logger.fine(message);
	}

	public void info(String message)
	{
		logger.info(message);
	}

	/**
	 * Writes an event line with this thread's global log values, and clears them.
	 */
	public void info(String comment, IMediaStream stream, String category, String event, int status, String context)
	{
		StringBuilder line = new StringBuilder("x-category=" + category + " x-event=" + event + " x-status=" + status + " x-ctx=" + context);
		line.append(" c-client-id=" + stream.getClientId() + " x-sname=" + stream.getName());
		// The values are taken and cleared even when INFO is not logged, since the line is built
		// first.
		for (Map.Entry<String, Object> value : WMSLoggerFactory.takeGlobalLogValues().entrySet())
			line.append(" " + value.getKey() + "=" + value.getValue());
		// A null comment leaves out x-comment, while a null context is written as "null".
		if (comment != null)
			line.append(" x-comment=" + comment);
		logger.info(line.toString());
	}
}
