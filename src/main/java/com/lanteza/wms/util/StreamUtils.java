/*
 * Frames messages as RTMP chunks. ResponseFunction and packetOutput both go through messageOutput,
 * which reads and then updates the AMFObj of the chunk stream. Messages on one chunk stream must
 * therefore be written in timecode order.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StreamUtils
{
	/**
	 * Writes the packet as one RTMP message on the stream's message stream id.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int chunkSize)
	{
		return messageOutput(out, stream.getSrc(), packet, timecode, amfObj, workBuffer, chunkSize);
	}

	/**
	 * Writes one RTMP message on amfObj's chunk stream: a type 0 header when amfObj is new or
	 * the timestamp would go back, else a type 1 header with the timestamp delta; then the
	 * payload in chunks of chunkSize with type 3 headers between them. Returns the bytes
	 * written, 0 when the write failed.
	 */
	public static int messageOutput(OutputStream out, int src, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int chunkSize)
	{
		int size = packet.getSize();
		boolean fullHeader = amfObj.isNew() || timecode < amfObj.getLastTimecode();
		// With last timecode 1000, timecode 1040 gives a type 1 header with 40, and timecode 900
		// gives a type 0 header with 900.
		long timestamp = fullHeader ? timecode : timecode - amfObj.getLastTimecode();
		ByteArrayOutputStream message = new ByteArrayOutputStream(size + 12 + size / chunkSize);
		// The top two bits are the header type and the low six the chunk stream id, so ids above
		// 63 do not fit.
		message.write((fullHeader ? 0x00 : 0x40) | amfObj.getChunkStreamId());
		message.write((int) (timestamp >> 16));
		message.write((int) (timestamp >> 8));
		message.write((int) timestamp);
		message.write(size >> 16);
		message.write(size >> 8);
		message.write(size);
		message.write(packet.getType());
		if (fullHeader)
		{
			// the message stream id is little-endian
			for (int i = 0; i < 4; i++)
				message.write(src >> (8 * i));
		}
		for (int pos = 0; pos < size; pos += chunkSize)
		{
			// 300 bytes with chunkSize 128 go as 128, 128 and 44, with a one-byte type 3 header
			// before the second and third.
			if (pos > 0)
				message.write(0xc0 | amfObj.getChunkStreamId());
			int len = Math.min(chunkSize, size - pos);
			System.arraycopy(packet.getData(), pos, workBuffer, 0, len);
			message.write(workBuffer, 0, len);
		}
		amfObj.setNew(false);
		amfObj.setLastTimecode(timecode);
		try
		{
			message.writeTo(out);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).info("packetOutput: " + e);
			return 0;
		}
		// Headers plus payload: 12 + 300 + 2 = 314 for the example above with a full header.
		return message.size();
	}
}
