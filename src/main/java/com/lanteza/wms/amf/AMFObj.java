/*
 * Per-chunk-stream state that StreamUtils.messageOutput reads to pick the header type and the
 * timestamp delta, and updates after each message.
 */
package com.lanteza.wms.amf;

/**
 * The state of one RTMP chunk stream on the way out: its id (2-63), whether its next message
 * needs a full (type 0) header, and the last timecode written on it.
 */
public class AMFObj
{
	protected int chunkStreamId = 0;
	/**
	 * Starts true, so the first message on the stream gets a full header; messageOutput clears it.
	 */
	protected boolean isNew = true;
	protected long lastTimecode = 0;

	public AMFObj(int chunkStreamId)
	{
		this.chunkStreamId = chunkStreamId;
	}

	public int getChunkStreamId()
	{
		return chunkStreamId;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public long getLastTimecode()
	{
		return lastTimecode;
	}

	public void setLastTimecode(long lastTimecode)
	{
		this.lastTimecode = lastTimecode;
	}
}
