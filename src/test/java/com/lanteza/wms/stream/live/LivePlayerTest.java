/*
 * Tests LivePlayer by driving it against an in-memory connection: packets go into a LiveReceiver
 * published on a MediaStreamMap, and each play round writes RTMP chunks to a byte buffer. The
 * helpers decode those bytes back into messages and turn each one into a short string, so a test
 * can compare a whole round with an expected sequence. The start helper must run before add or
 * round, because it builds the map, receiver, client, play stream and player that those helpers
 * share. Every decoded message is checked to be on message stream id SRC, the id given to the play
 * stream.
 */
package com.lanteza.wms.stream.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.example.LivePlayExample;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What LivePlayer does, each part through the player as a server joins it, and the rules they rest
 * on. Media payloads here are [first byte, second byte, source timecode (2 bytes)], and each
 * message sent is described as "V17.1/1000@0": video, first and second byte, source timecode,
 * relative timecode; or "onStatus NetStream.Play.Start@0": an AMF0 message's name and code.
 */
public class LivePlayerTest
{
	/**
	 * Message stream id of the play stream; decode asserts that every type 0 header carries it.
	 */
	protected static final int SRC = 1;

	protected WMSProperties properties = new WMSProperties();
	protected MediaStreamMap streams = null;
	protected LiveReceiver receiver = null;
	protected ByteArrayOutputStream out = null;
	protected Client client = null;
	protected MediaStream playStream = null;
	protected LivePlayer player = null;
	/**
	 * The argument is the chunk stream id the object writes on, as the chunk header test shows
	 * with 4: audio goes on 4, video on 6 and data on 5.
	 */
	protected AMFObj audioObj = new AMFObj(4);
	protected AMFObj videoObj = new AMFObj(6);
	protected AMFObj dataObj = new AMFObj(5);
	/**
	 * Indexes 0 to 3 hold audio bytes, audio packets, video bytes and video packets; the other
	 * indexes are filled by the player.
	 */
	protected long[] sendStats = null;
	/**
	 * Running total of bytes the player wrote, used by lagRounds to acknowledge everything sent so
	 * far.
	 */
	protected long written = 0;
	/**
	 * Every message decoded from out so far; sentSince keeps it so that each call returns only the
	 * new tail.
	 */
	protected List<AMFPacket> messages = null;
	protected List<AMFPacket> roundMessages = null;
	/**
	 * The logger named after ModuleCore; its messages carry the x-event and x-spos values that the
	 * tests check.
	 */
	protected Logger coreLogger = Logger.getLogger(ModuleCore.class.getName());
	protected List<String> events = new ArrayList<String>();

	@BeforeEach
	public void logEvents()
	{
		// Turning off parent handlers and removing old ones leaves events holding only this test's
		// log messages.
		coreLogger.setUseParentHandlers(false);
		// the logger is shared: only this test's handler is kept
		for (Handler handler : coreLogger.getHandlers())
			coreLogger.removeHandler(handler);
		coreLogger.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				events.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
	}

	/**
	 * A new player of a new play stream, for a client of flashVer, with a new live stream.
	 */
	protected void start(String flashVer, boolean publish)
	{
		streams = new MediaStreamMap();
		receiver = new LiveReceiver();
		out = new ByteArrayOutputStream();
		sendStats = new long[8];
		written = 0;
		messages = new ArrayList<AMFPacket>();
		// The chunk size 128 given here must match the one that round and sentSince pass to
		// decode, or the continuation bytes would be read at the wrong offsets.
		client = new Client(flashVer, 128, out);
		playStream = new MediaStream(client, 7, SRC, "live", properties, streams);
		player = new LivePlayer(new MediaStreamLivePlay(playStream));
		player.init(playStream, streams);
		// With publish false, no live stream named "live" exists, which is the case the not-found
		// test needs.
		if (publish)
			streams.publish(new MediaStream("live", receiver));
	}

	protected void add(int type, int firstByte, int secondByte, long timecode, int size)
	{
		AMFPacket packet = new AMFPacket(type, 0, size);
		// The payload is the two given bytes and the low 16 bits of the timecode, big-endian,
		// padded with zeros up to size; 1040 becomes 0x04, 0x10, so describe can show "/1040".
		byte[] data = Arrays.copyOf(new byte[] { (byte) firstByte, (byte) secondByte, (byte) (timecode >> 8), (byte) timecode }, size);
		packet.addData(data, 0, size);
		// The receiver is given the full timecode, so it orders and windows packets by that value,
		// not by the 16 bits in the payload.
		receiver.addPacket(packet, timecode);
	}

	protected void add(int type, int firstByte, int secondByte, long timecode)
	{
		add(type, firstByte, secondByte, timecode, 4);
	}

	/**
	 * One play round, reported to the client's write listener; what it sent, described.
	 */
	protected List<String> round()
	{
		int before = out.size();
		int bytes = player.play(out, audioObj, videoObj, dataObj, sendStats);
		// The count the player returns must equal the bytes it actually put into out.
		assertEquals(out.size() - before, bytes);
		written += bytes;
		// Reporting the write lets the client's write listener track unacknowledged bytes, which
		// the lag tests depend on.
		if (bytes > 0)
			client.getWriteListener().onWrite(bytes);
		return describe(sentSince());
	}

	/**
	 * The messages written to the connection since the last call.
	 */
	protected List<AMFPacket> sentSince()
	{
		// The whole buffer is decoded again on each call, because a type 1 header holds only a
		// timestamp delta that needs the earlier message on the same chunk stream.
		List<AMFPacket> all = decode(out.toByteArray(), 128);
		// A view of the messages past those already seen; after the first round of lagRounds, for
		// example, only that round's messages are returned.
		roundMessages = all.subList(messages.size(), all.size());
		messages = all;
		return roundMessages;
	}

	protected static List<String> describe(List<AMFPacket> messages)
	{
		List<String> described = new ArrayList<String>();
		for (AMFPacket message : messages)
		{
			byte[] data = message.getData();
			String text = "";
			// Types 8 and 9 are audio and video; an empty one shows as just "A" or "V".
			if (message.getType() == 8 || message.getType() == 9)
			{
				text = message.getType() == 8 ? "A" : "V";
				// The first byte is shown in hex and the second as a signed decimal, so [0x17, 1,
				// 0x03, 0xe8] gives "V17.1/1000".
				if (message.getSize() > 1)
					text += Integer.toHexString(data[0] & 0xff) + "." + data[1];
				// The timecode part appears only when the payload has at least 4 bytes, so a
				// 2-byte marker shows as "V57.0".
				if (message.getSize() > 3)
					text += "/" + ((data[2] & 0xff) << 8 | data[3] & 0xff);
			}
			else
			{
				// For a data or command message, the first AMF value is its name, and a map as the
				// last value supplies the status code; "onMetaData" alone has no map, so it shows
				// bare.
				List<Object> values = amf(message);
				text = (String) values.get(0);
				Object body = values.get(values.size() - 1);
				if (body instanceof Map)
					text += " " + ((Map<?, ?>) body).get("code");
			}
			described.add(text + "@" + message.getAbsTimecode());
		}
		return described;
	}

	/**
	 * The RTMP messages in bytes written at chunkSize, each as a packet with its timestamp as
	 * absolute timecode. Every message must be on the play stream's message stream id.
	 */
	protected static List<AMFPacket> decode(byte[] bytes, int chunkSize)
	{
		ByteBuffer in = ByteBuffer.wrap(bytes);
		Map<Integer, AMFPacket> lastOnChunkStream = new HashMap<Integer, AMFPacket>();
		List<AMFPacket> messages = new ArrayList<AMFPacket>();
		while (in.hasRemaining())
		{
			// The top two bits are the header format and the low six bits the chunk stream id, so
			// 0x44 is format 1 on chunk stream 4.
			int basicHeader = in.get() & 0xff;
			int chunkStreamId = basicHeader & 0x3f;
			// Both the timestamp and the length are 3 bytes, read as a 16-bit short and then one
			// more low byte.
			long timestamp = (in.getShort() & 0xffff) << 8 | in.get() & 0xff;
			int size = (in.getShort() & 0xffff) << 8 | in.get() & 0xff;
			// The message type byte comes right after the length, in both header formats accepted
			// here.
			AMFPacket message = new AMFPacket(in.get(), SRC, size);
			// A format 0 header ends with the message stream id in little-endian order, which is
			// why the int is reversed before it is compared.
			if (basicHeader >> 6 == 0)
				assertEquals(SRC, Integer.reverseBytes(in.getInt()));
			else
			{
				// Only formats 0 and 1 may start a message; format 1 gives a delta added to the
				// previous message's absolute time on the same chunk stream.
				assertEquals(1, basicHeader >> 6);
				timestamp += lastOnChunkStream.get(chunkStreamId).getAbsTimecode();
			}
			message.setAbsTimecode(timestamp);
			// A message longer than chunkSize is split: at 128, a 300-byte message comes in pieces
			// of 128, 128 and 44.
			for (int pos = 0; pos < size; pos += chunkSize)
			{
				// Each piece after the first is preceded by a one-byte format 3 header for the
				// same chunk stream, 0xc0 or'ed with its id.
				if (pos > 0)
					assertEquals(0xc0 | chunkStreamId, in.get() & 0xff);
				byte[] chunk = new byte[Math.min(chunkSize, size - pos)];
				in.get(chunk);
				message.addData(chunk, 0, chunk.length);
			}
			lastOnChunkStream.put(chunkStreamId, message);
			messages.add(message);
		}
		return messages;
	}

	protected static List<Object> amf(AMFPacket message)
	{
		// The buffer is limited to getSize, since the data array may be longer than the message.
		ByteBuffer in = ByteBuffer.wrap(message.getData(), 0, message.getSize());
		List<Object> values = new ArrayList<Object>();
		while (in.hasRemaining())
			values.add(amfValue(in));
		return values;
	}

	protected static Object amfValue(ByteBuffer in)
	{
		// AMF0 markers handled here are 0 number, 2 string, 3 object and 5 null; any other marker
		// fails the assertion.
		int marker = in.get();
		if (marker == 0)
			return in.getDouble();
		if (marker == 5)
			return null;
		if (marker == 2)
			return amfString(in);
		assertEquals(3, marker);
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		// An object's properties run until an empty key, and the end marker 9 must follow that
		// key.
		for (String key = amfString(in); !key.isEmpty(); key = amfString(in))
			object.put(key, amfValue(in));
		assertEquals(9, in.get());
		return object;
	}

	protected static String amfString(ByteBuffer in)
	{
		// An AMF0 string is a 2-byte length followed by that many bytes.
		byte[] bytes = new byte[in.getShort()];
		in.get(bytes);
		return new String(bytes);
	}

	protected static List<String> sequence(String... described)
	{
		return Arrays.asList(described);
	}

	@Test
	public void initReadsThePlayStreamProperties()
	{
		properties.setProperty("disableLowBandwidthThrottling", "true");
		properties.setProperty("instantOn", "true");
		properties.setProperty("waitForBufferFill", "false");
		properties.setProperty("waitForBufferKeyFrame", "true");
		properties.setProperty("behindDropDFrames", "100");
		properties.setProperty("behindDropPFrames", "200");
		properties.setProperty("behindDropKFrames", "300");
		properties.setProperty("maxliveaudiolatency", "400");
		start("WIN 8,0,0,0", true);
		assertTrue(player.disableLowBandwidthThrottling && player.instantOn && !player.waitForBufferFill && player.waitForBufferKeyFrame);
		// behindDropAudio is not set, so it takes the behindDropKFrames value, 300.
		assertEquals(Arrays.asList(100, 200, 300, 300, 400), Arrays.asList(player.behindDropDFrames, player.behindDropPFrames, player.behindDropKFrames, player.behindDropAudio, player.maximumLiveLatency));
		// init reads the properties again, so a later call picks up the new value.
		properties.setProperty("behindDropAudio", "50");
		player.init(playStream, streams);
		assertEquals(50, player.behindDropAudio);
	}

	@Test
	public void streamNotFoundGoesToTheClientOnceUntilReset()
	{
		start("WIN 8,0,0,0", false);
		assertFalse(player.play());
		assertEquals(sequence("onStatus NetStream.Play.StreamNotFound@0"), describe(sentSince()));
		// The values of an onStatus message are its name, the number 0, null and the info object,
		// so index 3 is the info object.
		assertEquals("error", ((Map<?, ?>) amf(roundMessages.get(0)).get(3)).get("level"));
		assertFalse(player.play());
		assertEquals(0, sentSince().size());
		// resetNoLookup makes the player look the stream up again and allows one more not-found
		// message.
		player.resetNoLookup();
		assertFalse(player.play());
		assertEquals(1, sentSince().size());
		streams.publish(new MediaStream("live", receiver));
		// The lookup succeeds once the stream is published, and it stays true until the play
		// stream is closed.
		assertTrue(player.play());
		assertTrue(player.play(playStream));
		playStream.close();
		assertFalse(player.play(playStream));
	}

	@Test
	public void livePlaySendsTheStartSequenceThenEachPacketOnce() throws IOException
	{
		start("WIN 8,0,0,0", true);
		ByteArrayOutputStream metaData = new ByteArrayOutputStream();
		new AMFDataItem("onMetaData").serialize(new DataOutputStream(metaData));
		AMFPacket metaDataPacket = new AMFPacket(18, 0, 0);
		metaDataPacket.addData(metaData.toByteArray(), 0, metaData.size());
		receiver.addPacket(metaDataPacket, 1000);
		add(9, 0x17, 0, 1000);
		add(8, 0xaf, 0, 1000);
		add(9, 0x17, 1, 1000);
		add(8, 0xaf, 1, 1020);
		add(9, 0x27, 1, 1040, 300);
		// Relative timecodes count from the first packet sent, at 1000, so audio at 1020 shows
		// @20. The empty "A" and the audio config go just before the first audio packet.
		assertEquals(sequence("onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "onStatus NetStream.Data.Start@0", "onMetaData@0", "V17.0/1000@0", "V17.1/1000@0", "V17.1/1000@0", "A@20", "Aaf.0/1000@20", "Aaf.1/1020@20", "V27.1/1040@40"), round());
		List<AMFPacket> sent = roundMessages;
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("level", "status");
		status.put("code", "NetStream.Play.Start");
		status.put("description", "Started playing live.");
		status.put("details", "live");
		// The transaction number is 0 and the command object is null, both written before the info
		// object.
		assertEquals(Arrays.asList("onStatus", 0.0, null, status), amf(sent.get(1)));
		// The 300-byte video frame arrives whole, after its three chunks are joined.
		assertEquals(300, sent.get(10).getSize());
		add(8, 0xaf, 1, 1060);
		add(9, 0x27, 1, 1080);
		assertEquals(sequence("Aaf.1/1060@60", "V27.1/1080@80"), round());
		// Audio totals 8 bytes in 3 packets: the empty packet plus two 4-byte frames. Video totals
		// 312 bytes in 4 packets: two 4-byte key frames, the 300-byte frame and one 4-byte frame.
		// The configs with second byte 0 are not counted.
		assertEquals(Arrays.asList(8L, 3L, 312L, 4L, 0L, 0L, 0L, 0L), Arrays.asList(Arrays.stream(sendStats).boxed().toArray()));
	}

	@Test
	public void firstSendWaitsForTheBufferToFill()
	{
		properties.setProperty("maxliveaudiolatency", "500");
		properties.setProperty("waitForBufferKeyFrame", "true");
		start("WIN 8,0,0,0", true);
		// A buffer time of 2000 is capped by maxliveaudiolatency to 500, so the packets must span
		// 500 before sending starts.
		playStream.setBufferTime(2000);
		add(9, 0x27, 1, 0);
		add(9, 0x27, 1, 100);
		add(8, 0xaf, 1, 400);
		// Packets at 0, 100 and 400 span only 400, under 500.
		assertEquals(sequence(), round());
		add(9, 0x27, 1, 499);
		assertEquals(sequence(), round());
		// spans the capped buffer time, but three video frames and no key frame yet
		add(8, 0xaf, 1, 600);
		assertEquals(sequence(), round());
		add(9, 0x17, 1, 700);
		// The key frame at 700 opens the stream at @0. Relative time then counts from the audio at
		// 400, so 600 shows @200 and the key frame @300. The inter frames before the key frame are
		// never sent.
		assertEquals(sequence("onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "V17.1/700@0", "A@0", "Aaf.1/400@0", "Aaf.1/600@200", "V17.1/700@300"), round());
	}

	protected List<String> instantOn(String flashVer)
	{
		properties.setProperty("instantOn", "true");
		start(flashVer, true);
		playStream.setBufferTime(1000);
		add(9, 0x17, 0, 0);
		// One video config at 0, then a frame every 100 up to 3000, with key frames at 500, 1500
		// and 2500.
		for (int tc = 0; tc <= 3000; tc += 100)
			add(9, tc % 1000 == 500 ? 0x17 : 0x27, 1, tc);
		return round();
	}

	protected static List<String> frames(int from, int to, int firstTC)
	{
		List<String> frames = new ArrayList<String>();
		// Expected descriptions of those frames; the relative time is tc minus firstTC, floored at
		// 0, so frames before firstTC all show @0.
		for (int tc = from; tc <= to; tc += 100)
			frames.add((tc % 1000 == 500 ? "V17" : "V27") + ".1/" + tc + "@" + Math.max(0, tc - firstTC));
		return frames;
	}

	@Test
	public void instantOnStartsTheBufferTimeBackOnAKeyFrame()
	{
		// For this client version, the start goes back to the key frame at 1500. Frames 1500 to
		// 2400 are sent at @0 between the "V57.0" and "V57.1" markers.
		List<String> expected = new ArrayList<String>(sequence("onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "V17.0/0@0", "V57.0@0", "V17.1/1500@0"));
		expected.addAll(frames(1600, 2400, 3000));
		expected.add("V57.1@0");
		// After the second marker, relative time counts from 2500, so 3000 shows @500.
		expected.addAll(frames(2500, 3000, 2500));
		assertEquals(expected, instantOn("WIN 10,0,32,18"));

		// The older client gets no markers and starts at the key frame at 2500.
		expected = new ArrayList<String>(sequence("onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "V17.0/0@0", "V17.1/2500@0"));
		expected.addAll(frames(2500, 3000, 2500));
		assertEquals(expected, instantOn("WIN 8,0,0,0"));
	}

	/**
	 * Rounds of a client that acknowledges the first round, then nothing until it catches up at
	 * once; each round ends with the video filter that it computed.
	 */
	protected List<List<String>> lagRounds()
	{
		start("WIN 8,0,0,0", true);
		add(9, 0x17, 1, 0);
		round();
		// Acknowledging the first round's bytes means that only the rounds after it count as
		// unacknowledged.
		client.getWriteListener().onAcknowledge(written);
		List<List<String>> rounds = new ArrayList<List<String>>();
		for (int tc : new int[] { 1000, 2000, 3500, 4000, 5000 })
		{
			// Just before the last batch, everything written is acknowledged, so the client has
			// caught up.
			if (tc == 5000)
				client.getWriteListener().onAcknowledge(written);
			// Each batch has an inter frame (0x27), a frame with first byte 0x37 and an audio
			// frame, all at the same timecode.
			add(9, 0x27, 1, tc);
			add(9, 0x37, 1, tc);
			add(8, 0xaf, 1, tc);
			if (tc == 5000)
				add(9, 0x17, 1, 5100);
			List<String> sent = round();
			sent.add("filter " + player.getLastVideoFilter());
			rounds.add(sent);
		}
		return rounds;
	}

	@Test
	public void aLaggingClientLosesFramesThenResumesOnAKeyFrame()
	{
		// As unacknowledged bytes grow, the filter goes from 7 to 3 to 1 to 0. At 3 the 0x37 frame
		// is dropped, at 1 only audio is sent, and at 0 nothing is. After the acknowledgement the
		// filter is 7 again, but the video frames at 5000 are skipped until the key frame at 5100.
		assertEquals(Arrays.asList(sequence("V27.1/1000@1000", "V37.1/1000@1000", "A@1000", "Aaf.1/1000@1000", "filter 7"),
			sequence("V27.1/2000@2000", "Aaf.1/2000@2000", "filter 3"),
			sequence("Aaf.1/3500@3500", "filter 1"),
			sequence("filter 0"),
			sequence("Aaf.1/5000@5000", "V17.1/5100@5100", "filter 7")), lagRounds());
		assertEquals(5, sendStats[7]);
	}

	@Test
	public void withThrottlingDisabledTheFilterIsComputedButAllIsSent()
	{
		properties.setProperty("disableLowBandwidthThrottling", "true");
		List<List<String>> rounds = lagRounds();
		// With throttling off, the filter still reaches 0, but every packet of the round is sent.
		assertEquals(sequence("V27.1/4000@4000", "V37.1/4000@4000", "Aaf.1/4000@4000", "filter 0"), rounds.get(3));
		assertEquals(sequence("V27.1/5000@5000", "V37.1/5000@5000", "Aaf.1/5000@5000", "V17.1/5100@5100", "filter 7"), rounds.get(4));
	}

	@Test
	public void receiveControlsAreReadOnEachCall()
	{
		start("WIN 8,0,0,0", true);
		add(9, 0x17, 1, 0);
		round();
		playStream.setReceiveAudio(false);
		add(9, 0x27, 1, 100);
		add(8, 0xaf, 1, 100);
		// With audio off, an empty audio packet is still sent before the video.
		assertEquals(sequence("A@100", "V27.1/100@100"), round());
		playStream.setReceiveAudio(true);
		add(8, 0xaf, 1, 200);
		// the empty audio packet of the toggle, then the one before the first audio sent
		assertEquals(sequence("onStatus NetStream.Seek.Notify@200", "A@200", "A@200", "Aaf.1/200@200"), round());
		// At -2 the 0x37 frame is dropped and the inter frame is kept.
		playStream.setReceiveVideoFPS(-2);
		add(9, 0x37, 1, 300);
		add(9, 0x27, 1, 300);
		assertEquals(sequence("V27.1/300@300"), round());
		// At -3 only the key frame is kept.
		playStream.setReceiveVideoFPS(-3);
		add(9, 0x27, 1, 400);
		add(9, 0x17, 1, 400);
		assertEquals(sequence("V17.1/400@400"), round());
		playStream.setReceiveVideoFPS(-1);
		// Setting the FPS back to -1 first makes sure that only receiveVideo decides what is
		// dropped in this round.
		playStream.setReceiveVideo(false);
		add(9, 0x17, 1, 500);
		add(8, 0xaf, 1, 500);
		assertEquals(sequence("Aaf.1/500@500"), round());
		playStream.setReceiveVideo(true);
		add(9, 0x27, 1, 600);
		add(9, 0x17, 1, 700);
		// When video is turned back on, the inter frame at 600 is skipped and sending resumes at
		// the key frame at 700.
		assertEquals(sequence("V17.1/700@700"), round());
	}

	@Test
	public void playStopsAtPlayLenAndPlayLenZeroSendsTheLastKeyFrame()
	{
		start("WIN 8,0,0,0", true);
		// The play length here is 500, measured from the first sent timecode of 1000.
		player.setName("live", null, "live", 0, 500, 1);
		add(9, 0x17, 1, 1000);
		add(8, 0xaf, 1, 1200);
		add(9, 0x27, 1, 1500);
		add(8, 0xaf, 1, 1600);
		// The frame at 1500, relative 500, is still sent; then Complete and Stop follow, and the
		// audio at 1600 is not sent.
		assertEquals(sequence("onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "V17.1/1000@0", "V17.1/1000@0", "A@200", "Aaf.1/1200@200", "V27.1/1500@500", "onPlayStatus NetStream.Play.Complete@500", "onStatus NetStream.Play.Stop@500"), round());
		// The stop log event has already been written, as the last log message shows, and the flag
		// is cleared.
		assertFalse(playStream.isSendPlayStopLogEvent());
		assertTrue(events.get(events.size() - 1).contains("x-event=stop"));
		add(8, 0xaf, 1, 1700);
		assertEquals(sequence(), round());

		start("WIN 8,0,0,0", true);
		// A play length of 0 makes the player send one frame: the newest key frame, 1800, not the
		// first one at 1000.
		player.setName("live", null, "live", 0, 0, 1);
		add(9, 0x17, 1, 1000);
		add(9, 0x17, 1, 1800);
		add(9, 0x27, 1, 1900);
		// After that key frame come an empty audio packet and a video packet with second byte 2,
		// then Complete and Stop; the inter frame at 1900 is not sent.
		assertEquals(sequence("onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "V17.1/1800@0", "A@0", "V17.2/0@0", "onPlayStatus NetStream.Play.Complete@0", "onStatus NetStream.Play.Stop@0"), round());
		assertEquals(sequence(), round());
	}

	@Test
	public void resetRestartsAfterTheNewestPacketAndCloseFromTheOldest()
	{
		start("WIN 8,0,0,0", true);
		add(9, 0x17, 1, 0);
		add(8, 0xaf, 1, 100);
		round();
		add(8, 0xaf, 1, 200);
		// reset logs a stop event at x-spos=100, the last timecode sent.
		player.reset(true);
		assertTrue(events.get(events.size() - 1).contains("x-event=stop") && events.get(events.size() - 1).contains("x-spos=100"));
		add(8, 0xaf, 1, 300);
		// After reset(true), playback restarts past the newest packet, 200. The audio at 300
		// becomes relative 0, and the key frame at 0 goes first.
		assertEquals(sequence("onStatus NetStream.Play.Stop@0", "onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "V17.1/0@0", "A@0", "Aaf.1/300@0"), round());
		player.resetNoLookup();
		// After resetNoLookup, playback replays from the oldest packet, so audio at 100, 200 and
		// 300 keeps its relative time.
		assertEquals(sequence("onStatus NetStream.Play.Stop@0", "onStatus NetStream.Play.Reset@0", "onStatus NetStream.Play.Start@0", "V17.1/0@0", "V17.1/0@0", "A@100", "Aaf.1/100@100", "Aaf.1/200@200", "Aaf.1/300@300"), round());
		player.close();
		// After close, the next round sends the packets from the oldest one again, with no status
		// messages.
		assertEquals(sequence("V17.1/0@0", "Aaf.1/100@100", "Aaf.1/200@200", "Aaf.1/300@300"), round());
	}

	@Test
	public void doSwitchWritesTheSwitchSequence()
	{
		start("WIN 8,0,0,0", true);
		AMFPacket adjustPacket = new AMFPacket(18, SRC, 0);
		// An AMF0 string marker, a length of 6 and the text "adjust", which describe shows as the
		// message name.
		adjustPacket.addData(new byte[] { 2, 0, 6, 'a', 'd', 'j', 'u', 's', 't' }, 0, 9);
		AMFPacket pauseOnPacket = new AMFPacket(9, SRC, 0);
		// Its last two bytes give the timecode 3 << 8 | 0x84, which is 768 + 132 = 900, shown as
		// "/900".
		pauseOnPacket.addData(new byte[] { 0x17, 1, 3, (byte) 0x84 }, 0, 4);
		int bytes = player.doSwitch(playStream, out, audioObj, videoObj, dataObj, sendStats, 100, (byte) 0x17, adjustPacket, null, pauseOnPacket);
		assertEquals(out.size(), bytes);
		// Every message of the switch is stamped with the timecode 100 that was passed in.
		assertEquals(sequence("A@100", "V17.2/0@100", "onPlayStatus NetStream.Play.Switch@100", "onStatus NetStream.Play.Reset@100", "onStatus NetStream.Play.Start@100", "A@100", "onStatus NetStream.Data.Start@100", "adjust@100", "V17.2/0@100", "V17.1/900@100"), describe(sentSince()));
	}

	@Test
	public void figuresAndLoggingValuesFollowWhatWasSent()
	{
		start("WIN 8,0,0,0", true);
		add(9, 0x17, 1, 0);
		add(8, 0xaf, 1, 100);
		AMFPacket cuePoint = new AMFPacket(18, 0, 0);
		cuePoint.addData(new byte[] { 2, 0, 3, 'c', 'u', 'e' }, 0, 6);
		receiver.addPacket(cuePoint, 150);
		add(9, 0x27, 1, 200);
		round();
		// The last sent timecodes are 200 for video, 100 for audio and 150 for data; the offset is
		// 0 and the filter is 7.
		assertEquals(Arrays.asList(200L, 100L, 150L, 0L, 7), Arrays.asList(player.getLastSentVideoTC(), player.getLastSentAudioTC(), player.getLastSentDataTC(), player.getLastTimecodeOffset(), player.getLastVideoFilter()));
		// The logging values are refreshed, so the next stop line carries x-spos=200, the last
		// sent timecode.
		player.updateLoggingValues();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, "stream", "stop", 200, "live");
		assertTrue(events.get(events.size() - 1).contains("x-spos=200"));
		// A global x-spos that was put in place stays in the log line after another update.
		WMSLoggerFactory.putGlobalLogValue("x-spos", 5L);
		player.updateLoggingValues();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, "stream", "stop", 200, "live");
		assertTrue(events.get(events.size() - 1).contains("x-spos=5"));
	}

	@Test
	public void packetsLostFromTheBufferWindowRestartVideoOnAKeyFrame()
	{
		start("WIN 8,0,0,0", true);
		add(9, 0x17, 1, 0);
		round();
		for (int tc = 1000; tc <= 14000; tc += 1000)
			add(9, 0x27, 1, tc);
		add(9, 0x17, 1, 14500);
		add(9, 0x27, 1, 15000);
		// The receiver no longer holds the frames at 1000 and 2000; its oldest packet is at 3000.
		assertEquals(3000, receiver.getPlayPackets().get(0).getAbsTimecode());
		// Because frames were lost, the inter frames still in the receiver are skipped and video
		// resumes at the key frame at 14500.
		assertEquals(sequence("V17.1/14500@14500", "V27.1/15000@15000"), round());
	}

	@Test
	public void chunkHeadersFollowTheChunkStreamState()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MediaStream stream = new MediaStream(null, 0, 0x01020304, "live", null, null);
		AMFObj amfObj = new AMFObj(4);
		AMFPacket packet = new AMFPacket(9, 0, 300);
		packet.addData(new byte[300], 0, 300);
		long[] timecodes = { 100, 150, 120 };
		// Each length is one basic header byte plus the message header (11 bytes for format 0, 7
		// for format 1), 300 bytes of data, and 2 continuation bytes for the pieces after the
		// first 128.
		int[] lengths = { 12 + 300 + 2, 8 + 300 + 2, 12 + 300 + 2 };
		for (int i = 0; i < 3; i++)
		{
			bytes.reset();
			assertEquals(lengths[i], StreamUtils.packetOutput(bytes, stream, packet, timecodes[i], amfObj, new byte[128], 128));
			byte[] written = bytes.toByteArray();
			assertEquals(lengths[i], written.length);
			// type 0 when new or going back (absolute time, little-endian stream id), else type 1 with the delta
			assertEquals(i == 1 ? 0x44 : 0x04, written[0]);
			// The low timestamp byte is absolute for format 0 (100, 120), while format 1 carries
			// the delta 150 - 100 = 50.
			assertEquals(i == 1 ? 50 : timecodes[i], written[3]);
			// Counting back from the end: the last 44 bytes are data, so a continuation byte sits
			// at length - 45. Before it are 128 data bytes, which puts the other continuation byte
			// at length - 174.
			assertEquals(0xc4, written[written.length - 174] & 0xff);
			assertEquals(0xc4, written[written.length - 45] & 0xff);
		}
		// In the last output, a format 0 header, byte 8 is the first stream id byte in
		// little-endian order, the low byte 0x04 of 0x01020304.
		assertEquals(4, bytes.toByteArray()[8]);
		// Marking the object as new forces a format 0 header, even though 200 is after 120.
		amfObj.setNew(true);
		bytes.reset();
		StreamUtils.packetOutput(bytes, stream, packet, 200, amfObj, new byte[128], 128);
		assertEquals(0x04, bytes.toByteArray()[0]);
	}

	@Test
	public void clientVersionAndAcknowledgementRules()
	{
		Client client = new Client("WIN 10,0,32,18", 128, null);
		// The result is positive when the client version is newer than the one given, 0 when it is
		// equal and negative when it is older.
		assertTrue(client.testFlashVersion(new int[] { 9, 0, 0, 0 }) > 0);
		assertEquals(0, client.testFlashVersion(new int[] { 10, 0, 32, 18 }));
		assertTrue(client.testFlashVersion(new int[] { 10, 1, 0, 0 }) < 0);
		ClientWriteListener writeListener = client.getWriteListener();
		writeListener.onWrite(100);
		writeListener.onWrite(200);
		// There is no tracker before any acknowledgement.
		assertNull(writeListener.getLastTracker());
		writeListener.onAcknowledge(150);
		// The second write covers bytes 100 to 300, and an acknowledgement of 150 marks 50 of its
		// 200 bytes as sent.
		assertEquals(Arrays.asList(200L, 50L), Arrays.asList(writeListener.getLastTracker().getSize(), writeListener.getLastTracker().getSent()));
		writeListener.onAcknowledge(300);
		// An acknowledgement of 300 covers that write in full.
		assertEquals(200, writeListener.getLastTracker().getSent());
	}

	@Test
	public void exampleSendsTheFLVInOrderAndPrintsWhatWasSent() throws IOException
	{
		String flv = "src/main/java/com/lanteza/wms/example/sample.flv";
		File output = File.createTempFile("live", ".rtmp");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed));
		try
		{
			LivePlayExample.main(new String[] { flv, output.getPath() });
		}
		finally
		{
			System.setOut(stdout);
		}
		// The example writes with chunk size 4096, so the file is decoded at that size.
		List<AMFPacket> sent = decode(Files.readAllBytes(output.toPath()), 4096);
		output.delete();
		// codec configs are kept apart and sent before the first packet of their kind
		List<byte[]> tags = new ArrayList<byte[]>();
		for (AMFPacket tag : LivePlayExample.readFLV(flv))
		{
			// Data tags and media tags whose second byte is not 0 are expected in order. The
			// configs, with second byte 0, are left out because they may be sent elsewhere.
			if (tag.getType() == 18 || tag.getData()[1] != 0)
				tags.add(Arrays.copyOf(tag.getData(), tag.getSize()));
		}
		int next = 0;
		long[] stats = new long[4];
		for (AMFPacket message : sent)
		{
			byte[] payload = Arrays.copyOf(message.getData(), message.getSize());
			// This advances only on the next expected tag, so every expected tag must appear, in
			// FLV order, as a subsequence of what was sent.
			if (next < tags.size() && Arrays.equals(payload, tags.get(next)))
				next++;
			// sendStats leave out the codec configs and the enhanced-seek markers (0x5_)
			if ((message.getType() == 8 || message.getType() == 9) && (message.getSize() == 0 || payload[1] != 0 && (payload[0] & 0xf0) != 0x50))
			{
				stats[message.getType() == 8 ? 0 : 2] += message.getSize();
				stats[message.getType() == 8 ? 1 : 3]++;
			}
		}
		assertEquals(tags.size(), next);
		// The printed report must begin with the same audio and video byte and packet counts,
		// computed here from what was actually sent.
		assertTrue(printed.toString().startsWith("audio: " + stats[0] + " bytes in " + stats[1] + " packets" + System.lineSeparator() + "video: " + stats[2] + " bytes in " + stats[3] + " packets"));
	}
}
