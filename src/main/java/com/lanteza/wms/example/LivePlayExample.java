/*
 * Publishes a LiveReceiver as stream "live" and plays it to one Client whose connection writes to
 * a file. The player is initialised, optionally given a play length, and started with play(). Then
 * each FLV tag goes into the receiver, play(out, ...) runs once, and its byte count goes to the
 * client's write listener. The sendStats counters are printed once the file is closed.
 */
package com.lanteza.wms.example;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the caller's part for LivePlayer: publishes the tags of an FLV file as a live stream,
 * plays it to one client whose connection is a file, tells the client's write listener what was
 * written and acknowledged, and prints the sendStats.
 * Arguments: in.flv out.rtmp [player.properties] [playLen]
 */
public class LivePlayExample
{
	public static void main(String[] args) throws IOException
	{
		WMSProperties properties = new WMSProperties();
		// The properties file is optional; an empty third argument also skips it.
		if (args.length > 2 && !args[2].isEmpty())
		{
			try (FileInputStream in = new FileInputStream(args[2]))
			{
				properties.load(in);
			}
		}
		MediaStreamMap streams = new MediaStreamMap();
		LiveReceiver receiver = new LiveReceiver();
		streams.publish(new MediaStream("live", receiver));

		// Four pairs of byte and packet counts, as the lines at the end print them.
		long[] sendStats = new long[8];
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(args[1])))
		{
			Client client = new Client("WIN 10,0,32,18", 4096, out);
			MediaStream playStream = new MediaStream(client, 1, 1, "live", properties, streams);
			LivePlayer player = new LivePlayer(new MediaStreamLivePlay(playStream));
			player.init(playStream, streams);
			// Play start 0, the given length, and reset 1.
			if (args.length > 3)
				player.setName("live", null, "live", 0, Double.parseDouble(args[3]), 1);
			// When play() refuses, the early return still closes the output file through
			// try-with-resources.
			if (!player.play())
				return;

			// Chunk streams 4, 6 and 5, apart from the 3 used by the status messages.
			AMFObj audioObj = new AMFObj(4);
			AMFObj videoObj = new AMFObj(6);
			AMFObj dataObj = new AMFObj(5);
			ClientWriteListener writeListener = client.getWriteListener();
			long written = 0;
			for (AMFPacket packet : readFLV(args[0]))
			{
				receiver.addPacket(packet, packet.getAbsTimecode());
				int bytes = player.play(out, audioObj, videoObj, dataObj, sendStats);
				if (bytes > 0)
				{
					written += bytes;
					// onWrite closes a tracker with this round's bytes; onAcknowledge with the
					// running total then marks it wholly received.
					writeListener.onWrite(bytes);
					// this client acknowledges everything at once
					writeListener.onAcknowledge(written);
				}
			}
		}
		System.out.println("audio: " + sendStats[0] + " bytes in " + sendStats[1] + " packets");
		System.out.println("video: " + sendStats[2] + " bytes in " + sendStats[3] + " packets");
		System.out.println("data: " + sendStats[4] + " bytes in " + sendStats[5] + " packets");
		System.out.println("filtered video: " + sendStats[6] + " bytes in " + sendStats[7] + " packets");
	}

	/**
	 * The tags of an FLV file as packets, each with the tag's timestamp as absolute timecode.
	 */
	public static List<AMFPacket> readFLV(String fileName) throws IOException
	{
		DataInputStream flv = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(Paths.get(fileName))));
		// the FLV header ("FLV", version, flags, header size), then the first previous tag size
		flv.skipBytes(5);
		// readInt is the header size, normally 9. This skips any extra header bytes and the 4-byte
		// previous tag size that follows.
		flv.skipBytes(flv.readInt() - 9 + 4);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		while (flv.available() > 0)
		{
			int type = flv.readUnsignedByte();
			int size = flv.readUnsignedShort() << 8 | flv.readUnsignedByte();
			// A 24-bit big-endian timestamp, then an extended byte as bits 24-31: 00 01 00 with
			// extension 01 gives 256 + 16777216 = 16777472.
			long timecode = flv.readUnsignedShort() << 8 | flv.readUnsignedByte() | flv.readUnsignedByte() << 24;
			// The 3-byte stream id is skipped here, and after the payload the 4-byte previous tag
			// size is skipped too.
			flv.skipBytes(3);
			byte[] data = new byte[size];
			flv.readFully(data);
			flv.skipBytes(4);
			AMFPacket packet = new AMFPacket(type, 0, size);
			packet.addData(data, 0, size);
			packet.setAbsTimecode(timecode);
			packets.add(packet);
		}
		return packets;
	}
}
