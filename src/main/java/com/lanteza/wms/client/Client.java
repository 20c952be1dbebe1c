/*
 * Holds one connection's settings. testFlashVersion compares against the flashVer string, and each
 * client gets its own ClientWriteListener to track writes and acknowledgements.
 */
package com.lanteza.wms.client;

import java.io.OutputStream;

/**
 * One RTMP client connection: the flashVer it connected with, its send chunk size, the
 * listener of its writes and the OutputStream of the connection.
 */
public class Client implements IClient
{
	protected String flashVer = null;
	protected int sendChunkSize = 128;
	protected ClientWriteListener writeListener = new ClientWriteListener();
	protected OutputStream outputStream = null;

	public Client(String flashVer, int sendChunkSize, OutputStream outputStream)
	{
		this.flashVer = flashVer;
		this.sendChunkSize = sendChunkSize;
		this.outputStream = outputStream;
	}

	public int testFlashVersion(int[] version)
	{
		// flashVer such as "WIN 10,0,32,18": the platform, then the version parts
		String[] parts = flashVer.substring(flashVer.indexOf(' ') + 1).split(",");
		for (int i = 0; i < version.length; i++)
		{
			// Missing parts count as 0: with "WIN 10,0" and version {10,0,32}, the third part
			// compares 0 with 32 and returns -1.
			int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
			// The first differing part decides and later parts are never parsed, so "10,1,x" is
			// newer than 10,0,32 whatever x is.
			if (part != version[i])
				return part < version[i] ? -1 : 1;
		}
		return 0;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}
}
