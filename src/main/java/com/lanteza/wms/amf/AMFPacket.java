/*
 * Holds one message payload and grows its buffer as data is appended. LiveReceiver numbers and
 * timestamps the packets it buffers, and StreamUtils writes them out.
 */
package com.lanteza.wms.amf;

import java.util.Arrays;

/**
 * One RTMP message: its type (8 audio, 9 video, 15/18 data), message stream id, absolute
 * timecode, sequence number in the live buffer and payload.
 */
public class AMFPacket
{
	protected int type = 0;
	protected int src = 0;
	protected byte[] data = null;
	/**
	 * Bytes appended so far; the constructor's size only reserves capacity, so this starts at 0.
	 */
	protected int size = 0;
	protected long absTimecode = 0;
	protected long seq = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.data = new byte[size];
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		// Grows to exactly the needed length: with 10 bytes reserved and 8 used, appending 4 makes
		// the array 12 long.
		if (size + len > data.length)
			data = Arrays.copyOf(data, size + len);
		System.arraycopy(buffer, offset, data, size, len);
		size += len;
	}

	public int getType()
	{
		return type;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * The payload; its first getSize() bytes are the message.
	 */
	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		// Masked to 0-255; an empty packet gives 0.
		return size > 0 ? data[0] & 0xff : 0;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
