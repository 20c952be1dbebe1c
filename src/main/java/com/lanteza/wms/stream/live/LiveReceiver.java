package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives the packets published to a live stream. It numbers them and keeps those of the last
 * bufferSpan milliseconds; the codec config packets and onMetaData are kept apart from them.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider
{
	// AMF0 string "onMetaData", as a data message starts
	protected static final byte[] ON_METADATA = "\u0002\u0000\nonMetaData".getBytes(StandardCharsets.ISO_8859_1);

	protected long bufferSpan = 12000;
	protected long seq = 0;
	protected LinkedList<AMFPacket> packets = new LinkedList<AMFPacket>();
	protected AMFPacket lastKeyFrame = null;
	protected AMFPacket lastPacket = null;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	protected AMFPacket metaData = null;

	public synchronized void addPacket(AMFPacket packet, long timecode)
	{
		packet.setAbsTimecode(timecode);
		byte[] data = packet.getData();
		boolean isConfig = packet.getSize() > 1 && data[1] == 0;
		if (packet.getType() == 8 && isConfig && (packet.getFirstByte() >> 4) == 10)
			audioCodecConfig = packet;
		else if (packet.getType() == 9 && isConfig && FLVUtils.getVideoCodec(packet.getFirstByte()) == 7)
			videoCodecConfig = packet;
		else if (packet.getType() == 18 && packet.getSize() >= ON_METADATA.length && Arrays.equals(data, 0, ON_METADATA.length, ON_METADATA, 0, ON_METADATA.length))
			metaData = packet;
		else
		{
			packet.setSeq(++seq);
			packets.add(packet);
			if (FLVUtils.isVideoKeyFrame(packet))
				lastKeyFrame = packet;
			lastPacket = packet;
			while (timecode - packets.getFirst().getAbsTimecode() > bufferSpan)
				packets.removeFirst();
		}
	}

	/**
	 * A copy of the buffer, oldest first.
	 */
	public synchronized List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>(packets);
	}

	public synchronized AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame;
	}

	public synchronized AMFPacket getLastPacket()
	{
		return lastPacket;
	}

	public synchronized AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioCodecConfig;
	}

	public synchronized AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoCodecConfig;
	}

	public synchronized void onStreamStart(List<AMFPacket> metaDataPackets, long timecode)
	{
		if (metaData != null)
			metaDataPackets.add(metaData);
	}
}
