/*
 * Streams packets from a live source to one playing client, one call at a time. play picks one of
 * two paths. With a play length of 0, playKeyFrame sends only the source's latest key frame and
 * then a stop. Otherwise playAll sends each packet that arrived since the last call, with
 * timecodes rebased so the client's stream starts at 0. playAll also compares what was sent
 * against what the client has acknowledged, and uses that lag to drop video frame types or audio.
 * All per-play state is guarded by lock, and resetInternal returns it to its start values.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LivePlayer implements ILivePlayer
{
	
	/**
	 * Counter shared by all LiveTracker instances of this player; the pre-increment means the
	 * first tracker gets 1, and later trackers get larger numbers.
	 */
	protected long trackerSeqSource = 0;
	
	/**
	 * Records the absolute timecodes of the first and last packet written by one playAll call,
	 * plus the bytes written. It is attached to the client's pending write tracker so a later call
	 * can read it back once acknowledged and estimate playback lag.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		/**
		 * Stays -1 until playAll writes a packet for this tracker.
		 */
		public long firstTC = -1;
		public long lastTC = -1;
		/**
		 * Compared with trackerStartSeq so that acknowledgements for trackers from before the
		 * latest start are ignored.
		 */
		public long trackerSeq = 0;
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Playing side of the connection: its getParent() gives the client, stream name, properties
	 * and status messages. The stream parameter of the play methods is instead the live source the
	 * packets come from.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer reused by every packetOutput call; checkWorkBuffer keeps it at least one send
	 * chunk long.
	 */
	protected byte[] workBuffer = null;
	
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last packet examined; -1 means none, so the next playAll starts at
	 * the head of the packet list.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent; outgoing timecodes are measured from it.
	 */
	protected long firstPacketTC = -1;
	
	protected boolean isEnhancedSeekCapable = false;
	
	/**
	 * True until the start sequence (metadata, codec config, start key frame, tracker start) has
	 * been written.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart makes the play-start status go out once per reset. sendPlayStop marks that a
	 * start was sent without a matching stop, so a stop is written before the next start.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false; 
	
	protected long lastSendTime = -1;
	
	/**
	 * While true, video packets are skipped until a key frame arrives. It is set after a gap in
	 * sequence numbers, after key-frame-only filtering, and when video is re-enabled.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag in ms from the most recent acknowledgement check, reported by getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	// video filter mask: bit (frameType - 1) set means that frame type is sent; 7 sends all frames
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in ms between the newest packet and the instant-on start point; it is subtracted from
	 * the lag so that the initial burst does not count as falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker opened by the first send after a reset; -1 until then.
	 */
	protected long trackerStartSeq = -1;

	/**
	 * Limits the stream-not-found status to one per reset.
	 */
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock ms when the buffer-fill wait began; -1 while no wait is in progress.
	 */
	protected long waitForBufferFillStartTime = -1;
	/**
	 * Upper bound in ms on how long the buffer-fill wait lasts, whatever the client's buffer time.
	 */
	protected int maximumLiveLatency = 8000;

	// properties
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	/**
	 * Lag thresholds in ms. Above behindDropDFrames only frame types 1 and 2 are sent (mask 3),
	 * above behindDropPFrames only type 1 (mask 1), and above behindDropKFrames no video (mask 0).
	 * Audio is dropped above behindDropAudio unless throttling is disabled.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = behindDropKFrames;

	/**
	 * Receive settings seen on the previous send, kept so that changes between calls can be
	 * detected.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * Set by setName. A playLen of 0 selects key-frame-only play. A positive playLen ends play
	 * once the relative timecode reaches it, rounded.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playReset = 0;
	
	/**
	 * Once true, playKeyFrame and playAll return 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set the first time a call finds the packet list empty; after that, the instant-on jump runs
	 * only if waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Guards player state shared by playKeyFrame, playAll, close and resetInternal.
	 */
	protected Object lock = new Object();

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Returns true only when the stream has a client and testFlashVersion with 9,0,0,0 returns a
	 * value of 0 or more. A stream without a client gives false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean enhancedSeek = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[] {9, 0, 0, 0}) >= 0)
			{
				enhancedSeek = true;
			}
		}
		return enhancedSeek;
	}
	
	/**
	 * Writes a fixed switch sequence at writeTime and returns the byte count. The sequence is: an
	 * empty audio packet; for codec 7, a 5-byte video packet; play status 1 and play start; a
	 * second empty audio packet; if adjustPacket is set, a NetStream.Data.Start onStatus followed
	 * by that packet; if pauseOnPacket is set, that packet bracketed by seek markers, then
	 * pauseOffPacket.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendStats, long writeTime, byte firstByte, AMFPacket adjustPacket, AMFPacket pauseOffPacket, AMFPacket pauseOnPacket)
	{
		int bytesSent = 0;
		int chunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);

		AMFPacket ap = new AMFPacket(8, stream.getSrc(), 0);
		if (ap != null)
		{
			sendStats[0] += 0;
			sendStats[1] += 1;
			bytesSent += StreamUtils.packetOutput(out, stream, ap, writeTime, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		AMFPacket vp = null;
		// codec id 7: H.264
		if ((firstByte & 0x0f) == 7)
		{
			vp = new AMFPacket(9, stream.getSrc(), 5);
			if (vp != null)
			{
				// 0x10 plus the codec id in the low nibble, so codec 7 yields 0x17, followed by
				// 0x02 and three zero bytes.
				byte[] firstData = new byte[] { (byte) (0x10 + (firstByte & 0x0f)), 0x02, 0x00, 0x00, 0x00 };
				vp.addData(firstData, 0, firstData.length);
			}
		}
		
		if (vp != null)
		{
			sendStats[2] += vp.getSize();
			sendStats[3] += 1;
			bytesSent += StreamUtils.packetOutput(out, stream, vp, writeTime, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}
		
		bytesSent += stream.sendPlayStatus(out, writeTime, 1, 0, 0);
		bytesSent += stream.sendPlayStart(out, stream.getName(), true, true, writeTime, null);

		if (ap != null)
		{
			sendStats[0] += 0;
			sendStats[1] += 1;
			bytesSent += StreamUtils.packetOutput(out, stream, ap, writeTime, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		if (adjustPacket != null)
		{
			ResponseFunction respFuncData = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFuncData.createSeekMessage("onStatus");
			respFuncData.setSrc(stream.getSrc());
			respFuncData.setType(18);
			respFuncData.setTimecode(writeTime);

			AMFDataObj outObj = new AMFDataObj();
			outObj.put("code", new AMFDataItem("NetStream.Data.Start"));
			respFuncData.addBody(outObj);

			bytesSent += respFuncData.write(out, true, chunkSize);

			bytesSent += StreamUtils.packetOutput(out, stream, adjustPacket, writeTime, dataObj, workBuffer, chunkSize);
		}
		
		if (pauseOnPacket != null)
		{
			// The codec of the pause packet is taken from the low nibble of its own first byte,
			// not from firstByte.
			byte firstByteON = (byte) pauseOnPacket.getFirstByte();


			AMFPacket videoFirstByte = null;
			if ((firstByteON & 0x0f) == 7)
			{
				videoFirstByte = new AMFPacket(9, stream.getSrc(), 5);
				if (videoFirstByte != null)
				{
					byte[] firstData = new byte[] { (byte) (0x10 + (firstByteON & 0x0f)), 0x02, 0x00, 0x00, 0x00 };
					videoFirstByte.addData(firstData, 0, firstData.length);
				}
			}

			// Seek markers go out only for clients that pass the version check and only for codec
			// 7, since videoFirstByte is null for other codecs.
			if (isEnhancedSeekCapable)
			{
				if (videoFirstByte != null)
				{
					AMFPacket eSeekPacket = getEnhanceSeekPacket(stream, firstByteON, true);
					bytesSent += StreamUtils.packetOutput(out, stream, eSeekPacket, writeTime, videoObj, workBuffer, chunkSize);
				}
			}

			if (videoFirstByte != null)
			{
				sendStats[2] += videoFirstByte.getSize();
				sendStats[3] += 1;
				bytesSent += StreamUtils.packetOutput(out, stream, videoFirstByte, writeTime, videoObj, workBuffer, chunkSize);
			}

			sendStats[2] += pauseOnPacket.getSize();
			sendStats[3] += 1;
			bytesSent += StreamUtils.packetOutput(out, stream, pauseOnPacket, writeTime, videoObj, workBuffer, chunkSize);

			if (isEnhancedSeekCapable)
			{
				if (videoFirstByte != null)
				{
					AMFPacket eSeekPacket = getEnhanceSeekPacket(stream, firstByteON, false);
					bytesSent += StreamUtils.packetOutput(out, stream, eSeekPacket, writeTime, videoObj, workBuffer, chunkSize);
				}
			}

			if (pauseOffPacket != null)
			{
				bytesSent += StreamUtils.packetOutput(out, stream, pauseOffPacket, writeTime, videoObj, workBuffer, chunkSize);
			}
		}
		
		
		return bytesSent;
	}

	/**
	 * Reads property overrides from the playing stream's properties, each falling back to the
	 * field's current value. The debug flag is taken from the logger for LiveReceiver.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean("disableLowBandwidthThrottling", disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean("instantOn", instantOn);
			waitForBufferFill = props.getPropertyBoolean("waitForBufferFill", waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean("waitForBufferKeyFrame", waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt("behindDropDFrames", behindDropDFrames);
			behindDropPFrames = props.getPropertyInt("behindDropPFrames", behindDropPFrames);
			behindDropKFrames = props.getPropertyInt("behindDropKFrames", behindDropKFrames);
			// Resets audio to the configured key-frame threshold before reading its own property,
			// so that when behindDropAudio is absent it follows behindDropKFrames.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt("behindDropAudio", behindDropAudio);
			maximumLiveLatency = props.getPropertyInt("maxliveaudiolatency", maximumLiveLatency);
		}
		this.isDebugLog = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
	}

	/**
	 * Extracts the frame type from bits 4–5 of the first byte and tests bit (type − 1) of the
	 * mask. Example: 0x27 is type 2, bit 1, which mask 3 passes and mask 1 rejects; 0x17 is type
	 * 1, bit 0, which mask 1 passes.
	 */
	protected boolean testVideoFrame(int checkMask, int checkFrame)
	{
		return ((checkMask & (1 << (((checkFrame & 0x30) >> 4) - 1))) != 0);
	}

	/**
	 * Only grows the buffer: a buffer already longer than the chunk size is kept as it is.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean createWorkBuffer = false;
		if (workBuffer == null)
			createWorkBuffer = true;
		else
		{
			if (workBuffer.length < sendChunkSize)
				createWorkBuffer = true;
		}

		if (createWorkBuffer)
			workBuffer = new byte[sendChunkSize];
	}
	
	/**
	 * Builds a 2-byte video packet: 0x50 combined with the codec's low nibble, then 0 for the
	 * start marker or 1 for the end marker. Callers write one before and one after the packet
	 * being marked.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean isStart)
	{
		AMFPacket pktSeek = new AMFPacket(9, stream.getSrc(), 2);
		byte[] videoFirstByte = new byte[2];
		videoFirstByte[0] = (byte) (0x50 | (firstByte & 0x0f));
		videoFirstByte[1] = (byte) (isStart?0:1);
		pktSeek.addData(videoFirstByte, 0, videoFirstByte.length);
		return pktSeek;
	}

	/**
	 * Play path for a play length of 0. If the source has no key frame, nothing is sent and
	 * playlistEnd stays false, so a later call tries again. Otherwise it sends play start once,
	 * then on the first pass the metadata, codec config and bracketed key frame, an empty audio
	 * packet, the codec-7 5-byte packet, status 2 and a play stop, all at timecode 0. It then sets
	 * playlistEnd.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendStats)
	{
		int bytesSent = 0;
		if(!this.stream.getParent().isOpen())
		{
			return bytesSent;
		}
		
		if (this.playlistEnd)
			return bytesSent;
		
		synchronized(lock)
		{	
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			// Re-evaluated on every call, so a client change is picked up.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
			AMFPacket videoKeyPacket = getLastKeyFrame(stream);
			if (videoKeyPacket != null)
			{
				long tc = 0;
				
				if (videoKeyPacket != null)
				{
					int vcodec = FLVUtils.getVideoCodec(videoKeyPacket.getFirstByte());
					
					if (!sentPlayStart)
					{
						// A start sent earlier without a stop is closed first, so the client sees
						// a stop/start pair.
						if (sendPlayStop)
						{
							bytesSent += this.stream.getParent().sendPlayStop(out, tc, this.stream.getParent().getName());
							sendPlayStop = false;
						}
						bytesSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), tc, firstPacketTC);
						sentPlayStart = true;
						sendPlayStop = true;
						
						this.stream.getParent().setSendPlayStopLogEvent(true);
						// Logs the play event with a stream position of 0.
						WMSLoggerFactory.putGlobalLogValue("x-spos", Long.valueOf(0));
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), "stream", "play", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playReset);
						dataObj.setNew(true);
						audioObj.setNew(true);
						videoObj.setNew(true);
					}
					
					if (sendFirstKeyFrame)
					{					
						IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
						if (metaDataProvider != null)
						{
							List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
							// The provider fills dataPackets; the Data.Start onStatus and the
							// packets go out only if at least one packet was produced.
							metaDataProvider.onStreamStart(dataPackets, 0);
							if (dataPackets.size()>0)
							{
								ResponseFunction respFuncData = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
								respFuncData.createSeekMessage("onStatus");
								respFuncData.setSrc(this.stream.getParent().getSrc());
								respFuncData.setType(18);
								respFuncData.setTimecode(tc);
	
								AMFDataObj outObj = new AMFDataObj();
								outObj.put("code", new AMFDataItem("NetStream.Data.Start"));
								respFuncData.addBody(outObj);
								
								bytesSent += respFuncData.write(out, true, sendChunkSize);
								
								for (AMFPacket dataPacket : dataPackets)
								{
									bytesSent += StreamUtils.packetOutput(out, this.stream.getParent(), dataPacket, tc, dataObj, workBuffer, sendChunkSize);
								}
							}
						}
	
						
						boolean sentVideoStart = false;
						if (sendFirstVideoFrame)
						{
							// Codec config is looked up at the key frame's absolute timecode.
							AMFPacket videoStartPacket = stream.getVideoCodecConfigPacket(videoKeyPacket.getAbsTimecode());
							if (videoStartPacket != null)
								bytesSent += StreamUtils.packetOutput(out, this.stream.getParent(), videoStartPacket, tc, videoObj, workBuffer, sendChunkSize);
							sendFirstVideoFrame = false;
							sentVideoStart = true;
						}
	
						if (sentVideoStart && isEnhancedSeekCapable)
						{
							AMFPacket pktSeek = getEnhanceSeekPacket(this.stream.getParent(), videoKeyPacket.getFirstByte(), true);
							bytesSent += StreamUtils.packetOutput(out, this.stream.getParent(), pktSeek, tc, videoObj, workBuffer, sendChunkSize);
						}
	
						// In sendStats, slots 0 and 1 hold audio bytes and count, 2 and 3 video, 4
						// and 5 data, and 6 and 7 video held back by the frame filter.
						sendStats[2] += videoKeyPacket.getSize();
						sendStats[3] += 1;
						bytesSent += StreamUtils.packetOutput(out, this.stream.getParent(), videoKeyPacket, tc, videoObj, workBuffer, sendChunkSize);
	
						if (sentVideoStart && isEnhancedSeekCapable)
						{
							AMFPacket pktSeek = getEnhanceSeekPacket(this.stream.getParent(), videoKeyPacket.getFirstByte(), false);
							bytesSent += StreamUtils.packetOutput(out, this.stream.getParent(), pktSeek, tc, videoObj, workBuffer, sendChunkSize);
						}
	
						AMFPacket ap = new AMFPacket(8, stream.getSrc(), 0);
						if (ap != null)
						{
							sendStats[0] += 0;
							sendStats[1] += 1;
							bytesSent += StreamUtils.packetOutput(out, this.stream.getParent(), ap, tc, audioObj, workBuffer, sendChunkSize);
							audioObj.setNew(true);
						}
	
						// codec id 7: H.264
						if (vcodec == 7)
						{
							AMFPacket vp = new AMFPacket(9, stream.getSrc(), 5);
							if (vp != null)
							{
								sendStats[2] += 5;
								sendStats[3] += 1;
	
								byte[] firstByte = new byte[] { 0x17, 0x02, 0x00, 0x00, 0x00 };
								vp.addData(firstByte, 0, firstByte.length);
								bytesSent += StreamUtils.packetOutput(out, this.stream.getParent(), vp, tc, videoObj, workBuffer, sendChunkSize);
							}
						}
	
						// Logs a stop only when a play log event is still pending, so a stop is
						// not logged twice.
						if (this.stream.getParent().isSendPlayStopLogEvent())
						{
							this.stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), "stream", "stop", 200, this.stream.getParent().getName());
							this.stream.getParent().notifyActionStop();
						}
	
						bytesSent += this.stream.getParent().sendPlayStatus(out, tc, 2, 0, 0);
						bytesSent += this.stream.getParent().sendPlayStop(out, tc, this.stream.getParent().getName());
	
						// The stop has just been written, so no stop is owed before the next
						// start.
						sendPlayStop = false;
						sendFirstKeyFrame = false;
	
					}
				}
				// Set whenever a key frame was found, even if the start sequence ran on an earlier
				// call.
				playlistEnd = true;
			}
		}
		return bytesSent;
	}
	
	/**
	 * playAll reads the packet list only through this method.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Sends every source packet after lastSeq. It first may wait for the buffer to fill or jump to
	 * a recent start point, then sets a video filter from lag and receive settings. Packets are
	 * written with timecodes relative to firstPacketTC. The call ends by recording a LiveTracker
	 * on the pending write tracker. Returns the bytes written.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendStats)
	{
		int bytesSend = 0;
		if(!this.stream.getParent().isOpen())
		{
			return bytesSend;
		}
		
		if (this.playlistEnd)
			return bytesSend;
		
		// Starts each call with all frame types allowed; lag and receive settings can only narrow
		// it.
		int tcFilter = 7;
		
		boolean dropAudio = false;
		boolean canBeFiltered = true;
		int startPacketIdx = -1;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		
		// Receive flags are read under the parent's monitor before this player's lock is taken.
		synchronized(this.stream.getParent())
		{
		 	receiveAudio = this.stream.getParent().isReceiveAudio();
		 	receiveVideo = this.stream.getParent().isReceiveVideo();
		 	receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		synchronized(lock)
		{	
			// The index arithmetic below assumes the list holds consecutive sequence numbers in
			// ascending order.
			List liveList = getPlayPackets(stream);
			
			AMFPacket videoKeyPacket = stream.getLastKeyFrame();

			if (sendFirstKeyFrame)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			}

			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			long tOffset = 0;
			AMFPacket videoKeyPacketNew = null;
			LiveTracker liveTracker = null;

		    ClientWriteListener writeListener = client.getWriteListener();
		    
		    boolean liveListIsEmpty = (liveList.size() == 0);
		    // leaving this block early still runs the debug logging below
		    bufferCheck:
		    if (liveListIsEmpty)
		    {
		    	bufferEmptyOnce = true;
		    }
		    else
		    {
		    
		    	AMFPacket firstPacket = (AMFPacket)liveList.get(0);
		    	
		    	// Example: buffer time 3000 and a latency cap of 8000 give bufferFillTime 3000.
		    	// The first call records the start time and waits. A later call stops waiting once
		    	// more than 3000 ms have passed, unless waitForBufferKeyFrame is on. While
		    	// waiting, nothing is sent if the list spans less than 3000 ms. A buffer time of 0
		    	// never waits.
		    	if (waitForBufferFill && sendFirstKeyFrame)
		    	{
		    		boolean wait = true;
		    		long currentTime = System.currentTimeMillis();
		    		
		    		long bufferFillTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
		    		
		    		if (waitForBufferFillStartTime == -1)
		    			waitForBufferFillStartTime = currentTime;
		    		else if (currentTime - waitForBufferFillStartTime > bufferFillTime && !waitForBufferKeyFrame)
		    			wait = false;
	    			
		    		if (wait && bufferFillTime>0)	
		    		{
		    			if ((((AMFPacket)liveList.get(liveList.size() - 1)).getAbsTimecode() - firstPacket.getAbsTimecode()) < bufferFillTime)
		    				break bufferCheck;
	    				
	    				// With no source key frame yet, a list holding more than two video packets
	    				// also makes this call send nothing.
	    				if (waitForBufferKeyFrame && (null == videoKeyPacket))
	    				{
	    					int keyFrameCount = 0;
	    					for(int k=0; k<liveList.size(); k++)
	    					{
	    						AMFPacket tmpPkt = (AMFPacket)liveList.get(k);
	    						if (tmpPkt.getType() == 9)
	    						{
	    							if (++keyFrameCount > 2)
	    								break;
	    						}
	    					}
	    					
	    					if (keyFrameCount > 2)
	    						break bufferCheck;
	    				}
			    	}
		    	}
		    	
		    	
		    	// Example: first seq 100 and lastSeq 104 give index 5. If lastSeq is older than
		    	// the list, the index goes negative and is clamped to 0. An index at or past the
		    	// list size means there is nothing new.
		    	long firstPacketSeq = firstPacket.getSeq();
		    	if (lastSeq == -1)
		    		startPacketIdx = 0;
		    	else
		    		startPacketIdx =(int)(lastSeq - firstPacketSeq + 1);
	
		    	if (startPacketIdx < 0)
		    		startPacketIdx = 0;
		    	
		    	if (startPacketIdx < liveList.size())
		    	{
		    		
		    		// Instant-on jump for the first send: scans media packets from newest to
		    		// oldest. The start is the newest packet lying more than the buffer time
		    		// behind the newest one. Example: buffer time 2000 and newest timecode 10000;
		    		// a packet at 7900 is 2100 behind, so it becomes the start and
		    		// trackerBufferTime is 2100. If no packet is that old, the start is 0.
		    		if (canBeFiltered && (!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
		    		{
		    			long latestVideoTC = -1;
		    			int videoStartIdx = -1;
		    			trackerBufferTime = 0;
		    			for (int k = liveList.size() - 1; k>=0; k--)
		    			{
		    				AMFPacket amfPacket = (AMFPacket) liveList.get(k);
		    				int packetType = amfPacket.getType();
		    				if (packetType != 9 && packetType != 8)
		    					continue;
		    				
		    				long packetTC = amfPacket.getAbsTimecode();
		    				if (latestVideoTC == -1)
		    					latestVideoTC = packetTC;
		    				else
		    				{
		    					if (videoStartIdx == -1)
		    						trackerBufferTime = latestVideoTC - packetTC;
		    					
		    					long duration = latestVideoTC - packetTC;
		    					if (videoStartIdx == -1 && duration > this.stream.getParent().getBufferTime())
		    					{
		    						videoStartIdx = k;
		    					}
		    				}
		    				
		    				if (packetType == 9)
		    				{
		    					// Without enhanced seek, each key frame overwrites the choice, so
		    					// the oldest key frame at or after the start point wins. With
		    					// enhanced seek, the scan continues to the first key frame at or
		    					// before the start point.
		    					if (FLVUtils.isVideoKeyFrame(amfPacket))
		    					{
		    						if (isEnhancedSeekCapable)
		    						{
		    							if (videoStartIdx != -1)
		    							{
		    								videoKeyPacketNew = amfPacket;
		    								break;
		    							}
		    						}
		    						else
		    							videoKeyPacketNew = amfPacket;
		    					}
		    					
		    				}
		    				
		    				if (videoStartIdx != -1 && !isEnhancedSeekCapable)
		    				{
		    					break;
		    				}
		    			}
			    		
		    			if (videoStartIdx < 0)
		    				videoStartIdx = 0;
		    			startPacketIdx = videoStartIdx;
		    		}
		    		
			    	// Restarting at index 0 when the list does not continue from lastSeq means
			    	// packets were lost, so video waits for a key frame.
			    	if (startPacketIdx == 0 && lastSeq != -1)
			    	{
				    	AMFPacket nextPacket = (AMFPacket)liveList.get(startPacketIdx);
				    	if (nextPacket.getSeq() != lastSeq +1)
				    	{
				    		waitForKeyFrame = true;
				    	}
			    	}
			    	
		    		// The acknowledged write tracker carries the LiveTracker of this stream under
		    		// the key "stream"+src; both it and a previously sent tracker are needed to
		    		// measure lag.
		    		ClientResponseTracker lastTracker = writeListener.getLastTracker();
		    		LiveTracker ackedLiveTracker = lastTracker == null ?null:(LiveTracker)lastTracker.getInfo("stream"+this.stream.getParent().getSrc());
		    		
		    		if (ackedLiveTracker != null && lastSentLiveTracker != null)
		    		{
		    			if (ackedLiveTracker.trackerSeq >= trackerStartSeq)
		    			{
			    			long sent = lastTracker.getSent();
			    			long size = lastTracker.getSize();
			    			// Interpolates how far the client has received. Example: acked first
			    			// 5000, last 6000, 300 of 600 bytes sent gives 5500. A last sent
			    			// timecode of 9000 with trackerBufferTime 1000 gives an offset of
			    			// 2500. With the default thresholds that selects mask 1, while audio
			    			// stays because 2500 is not above 3000.
			    			long timeSent = ackedLiveTracker.firstTC + (((ackedLiveTracker.lastTC - ackedLiveTracker.firstTC) * sent) / size);
			    			tOffset = lastSentLiveTracker.lastTC - timeSent - trackerBufferTime;

				    		if (tOffset > behindDropAudio && !disableLowBandwidthThrottling)
				    			dropAudio = true;
				    		
				    		if (tOffset > behindDropKFrames)
				    		{
				    			tcFilter = 0;
				    		}
				    		else if (tOffset > behindDropPFrames)
				    		{
				    			tcFilter = 1;
				    		}
				    		else if (tOffset > behindDropDFrames)
				    		{
				    			tcFilter = 3;
				    		}
				    		
				    		// Logs only when the filter changes between calls.
				    		if (lastTCFilter != tcFilter)
				    		{
				    			WMSLoggerFactory.getLogger(LivePlayer.class).debug("Filter["+"stream"+this.stream.getParent().getSrc()+"]: filter:("+lastTCFilter+"-"+tcFilter+") offset:"+tOffset+" sentTC:"+lastSentLiveTracker.lastTC+" receivedTC:"+ackedLiveTracker.lastTC+" bufferTime:"+trackerBufferTime+" tc:"+lastTC);
				    		}
				    		
				    		lastTCFilter = tcFilter;
				    		
				    		// The lag filter is still computed and logged, but with throttling
				    		// disabled it is not applied, and audio is not dropped either.
				    		if (disableLowBandwidthThrottling)
				    			tcFilter = 7;
		    			}
		    		}
		    		
		    		// Reports 0 when no lag could be measured this call.
		    		lastTCOffset = tOffset;
		    		
		    		// A receive FPS of -2 caps the filter at mask 3, and -3 caps it at mask 1 and
		    		// forces a key-frame wait. A stricter filter already chosen from lag is kept.
		    		if (receiveVideoFPS < -1)
		    		{
			    		if (receiveVideoFPS == -2)
			    		{
			    			if (tcFilter == 7)
			    				tcFilter = 3;
			    		}
			    		else if (receiveVideoFPS == -3)
			    		{
			    			if (tcFilter == 7 || tcFilter == 3)
			    			{
			    				tcFilter = 1;
			    				waitForKeyFrame = true;
			    			}
			    		}
		    		}
		    		
			    	// Turning video back on needs a key frame before inter frames can decode.
			    	// During the first send, lastReceiveVideo is updated by the start sequence
			    	// instead.
			    	if (!sendFirstKeyFrame)
			    	{
			    		if (lastReceiveVideo != receiveVideo)
			    		{
			    			if (receiveVideo)
			    				waitForKeyFrame = true;
			    			lastReceiveVideo = receiveVideo;
			    		}
			    	}
		    		
			    	checkWorkBuffer(sendChunkSize);
	
			    	long outSeq = -1;
			    	for (int i = startPacketIdx; i < liveList.size(); i++)
			    	{
			    		AMFObj amfObj = null;
			    		AMFPacket packet = (AMFPacket)liveList.get(i);
						long ptsAbs = packet.getAbsTimecode();
						long timecode = 0;
		
			    		switch(packet.getType())
			    		{
			    			// Audio that is not received or is being dropped leaves amfObj null,
			    			// so nothing is written, but its sequence still advances lastSeq.
			    			case 8:
			    				if (receiveAudio && !dropAudio)
			    				{
									// The first packet written fixes the base. Later timecodes are
									// relative to it and clamped at 0. Example: base 12000, so
									// 12040 becomes 40 and 11990 becomes 0.
									if(firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = ptsAbs;
									}
									else
									{
								    	timecode = ptsAbs - firstPacketTC;
				    					if (timecode < 0)
				    						timecode = 0;
									}
									
				    				amfObj = audioObj;
				    				lastTC = timecode;
				    				lastAudioTC = timecode;
				    				
				    				sendStats[0] += packet.getSize();
				    				sendStats[1] += 1;
				    			}
			    				break;
			    			case 9:
			    				if (receiveVideo)
			    				{
									int firstByte = packet.getFirstByte();
					    			boolean sendVideo = (tcFilter == 7);
					    			if (!sendVideo)
					    			{
					    				sendVideo = testVideoFrame(tcFilter, firstByte);
					    			}
					    			
					    			if (sendVideo)
					    			{
					    				// A non-key frame while waiting leaves the switch with
					    				// amfObj null and is not counted in sendStats.
					    				if (waitForKeyFrame)
					    				{
					    					if (FLVUtils.isVideoKeyFrame(packet))
					    					{
					    						waitForKeyFrame = false;
					    						WMSLoggerFactory.getLogger(LivePlayer.class).debug("waitForKeyFrame: found");
					    					}
					    					else
					    						break;
					    				}
					    				
					    				if(firstPacketTC == -1)
										{
											timecode = 0;
											firstPacketTC = ptsAbs;
										}
										else
										{
									    	timecode = ptsAbs - firstPacketTC;
					    					if (timecode < 0)
					    						timecode = 0;
										}
										
					    				amfObj = videoObj;
					    				lastTC = timecode;
					    				lastVideoTC = timecode;
					    				
					    				sendStats[2] += packet.getSize();
					    				sendStats[3] += 1;
					    			}
					    			else
					    			{
					    	    		sendStats[6] += packet.getSize();
					    	    		sendStats[7] += 1;
					    			}
			    				}
			    				break;
			    			// Data messages pass regardless of lag and receive settings.
			    			case 15:
			    			case 18:
								if(firstPacketTC == -1)
								{
									timecode = 0;
									firstPacketTC = ptsAbs;
								}
								else
								{
							    	timecode = ptsAbs - firstPacketTC;
			    					if (timecode < 0)
			    						timecode = 0;
								}
								amfObj = dataObj;
								lastTC = timecode;
								lastDataTC = timecode;
								
								sendStats[4] += packet.getSize();
								sendStats[5] += 1;
			    				break;
			    			// Unknown packet types are logged and not written.
			    			default:
			    				WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info("Info: WMSRespStreams: outputSingle: unkown packet type: " + packet.getType());
			    		}
			    		if (amfObj != null)
			    		{
							
							// Play start goes out just before the first packet actually written,
							// stamped with that packet's relative timecode.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									bytesSend += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								bytesSend += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue("x-spos", Long.valueOf(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), "stream", "play", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playReset);
								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}
			    			
				    		// One tracker per call, spanning the absolute timecodes of the packets
				    		// written.
				    		if (liveTracker == null)
				    		{
				    			liveTracker = new LiveTracker();
				    			liveTracker.firstTC = ptsAbs;
				    		}
				    		liveTracker.lastTC = ptsAbs;
				    		
				    		boolean sentVideoStart = false;
				    		if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(dataPackets, packet.getAbsTimecode());
									if (dataPackets.size()>0)
									{
										ResponseFunction respFuncData = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										respFuncData.createSeekMessage("onStatus");
										respFuncData.setSrc(this.stream.getParent().getSrc());
										respFuncData.setType(18);
										respFuncData.setTimecode(timecode);

										AMFDataObj outObj = new AMFDataObj();
										outObj.put("code", new AMFDataItem("NetStream.Data.Start"));
										respFuncData.addBody(outObj);
										
										bytesSend += respFuncData.write(out, true, sendChunkSize);
										
										for (AMFPacket dataPacket : dataPackets)
										{
											bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), dataPacket, timecode, dataObj, workBuffer, sendChunkSize);
										}
									}
								}
								
				    			// sendKF is true when the instant-on scan picked a key frame.
				    			// Otherwise the source's last key frame is sent as the start
				    			// frame, and the client is not relieved of waiting.
				    			boolean sendKF = true;
				    			if (videoKeyPacketNew == null)
				    			{
					    			videoKeyPacketNew = getLastKeyFrame(stream);
					    			sendKF = false;
				    			}
				    			
				    			if (!receiveVideo)
				    			{
				    				videoKeyPacketNew = null;
				    			}
				    			
					    		if (videoKeyPacketNew != null)
					    		{
									if (sendFirstVideoFrame)
									{
										// Codec config comes from the key frame's timecode but is
										// written with the current packet's relative timecode.
										AMFPacket videoPacket = stream.getVideoCodecConfigPacket(videoKeyPacketNew.getAbsTimecode());
										if (videoPacket != null)
											bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), videoPacket, timecode, amfObj, workBuffer, sendChunkSize);
										sendFirstVideoFrame = false;
										sentVideoStart = true;
									}
	
									if (sentVideoStart && isEnhancedSeekCapable)
									{
										AMFPacket pktSeek = getEnhanceSeekPacket(this.stream.getParent(), videoKeyPacketNew.getFirstByte(), true);
										bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), pktSeek, timecode, amfObj, workBuffer, sendChunkSize);
									}
					    			
					    			sendStats[2] += videoKeyPacketNew.getSize();
					    			sendStats[3] += 1;
					    			bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), videoKeyPacketNew, timecode, videoObj, workBuffer, sendChunkSize);
					    			videoObj.setNew(true);
	
					    			if (isEnhancedSeekCapable)
					    			{
					    				// Index just after the key frame. Example: first seq 100
					    				// and key frame seq 103 give 4; at loop index 7, video
					    				// packets at indexes 4–6 are written, all with the current
					    				// timecode.
					    				int kfIdx = (int)(videoKeyPacketNew.getSeq() - firstPacketSeq + 1);
					    				if (sendKF)
					    					waitForKeyFrame = false;
						    			if (sendKF)
						    			{
						    				if (kfIdx >=0 && kfIdx < liveList.size())
						    				{
						    					for(int k=kfIdx; k<i; k++)
						    					{
						    						AMFPacket tmpPkt = (AMFPacket)liveList.get(k);
						    						if (tmpPkt.getType() == 9)
						    						{
							    						sendStats[2] += tmpPkt.getSize();
						    					    	sendStats[3] += 1;
						    					    	bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), tmpPkt, timecode, videoObj, workBuffer, sendChunkSize);
						    						}
						    					}
						    				}
						    			}
					    			}
					    			
						    		if (sentVideoStart && isEnhancedSeekCapable)
									{
										AMFPacket pktSeek = getEnhanceSeekPacket(this.stream.getParent(), videoKeyPacketNew.getFirstByte(), false);
										bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), pktSeek, timecode, amfObj, workBuffer, sendChunkSize);
									}
					    			
					    			sentVideoStart = false;
					    		}
					    		
					    		// From now on, only acknowledgements for this tracker or later
					    		// ones count toward lag.
					    		trackerStartSeq = liveTracker.trackerSeq;
				    			
				    			sendFirstKeyFrame = false;
				    			lastReceiveAudio = receiveAudio;
				    			lastReceiveVideo = receiveVideo;
				    			lastReceiveVideoFPS = receiveVideoFPS;
				    		}
				    		else
				    		{
				    			// After start, switching audio on sends a live seek status. Either
				    			// switch direction sends an empty audio packet.
				    			if (lastReceiveAudio != receiveAudio)
				    			{
				    				if (receiveAudio)
				    				{
				    					bytesSend += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), timecode);
				    				}
				    				
				    				AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (emptyAudioPacket != null)
									{
										sendStats[0] += 0;
										sendStats[1] += 1;
										bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), emptyAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
									}
									
				    				lastReceiveAudio = receiveAudio;
				    			}
				    		}
				    			
			    			if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
				    			// Before the first audio, an empty audio packet and the audio
				    			// codec config are written.
				    			if (packet.getType() == 8 && sendFirstAudioFrame)
				    			{
				    				AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (emptyAudioPacket != null)
									{
										sendStats[0] += 0;
										sendStats[1] += 1;
										bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), emptyAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
										audioObj.setNew(true);
									}

				    				AMFPacket configPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (configPacket != null)
										bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), configPacket, timecode, amfObj, workBuffer, sendChunkSize);

									sendFirstAudioFrame = false;
				    			}
				    			else if (packet.getType() == 9 && sendFirstVideoFrame)
				    			{
				    				AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (configPacket != null)
										bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), configPacket, timecode, amfObj, workBuffer, sendChunkSize);
									sendFirstVideoFrame = false;
									sentVideoStart = true;
				    			}
			    			}
				    		
				    		// Markers bracket the packet only when the video config was written
				    		// just before it in this iteration.
				    		if (sentVideoStart && isEnhancedSeekCapable)
							{
								AMFPacket pktSeek = getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true);
								bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), pktSeek, timecode, amfObj, workBuffer, sendChunkSize);
							}
				    		
			    			bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), packet, timecode, amfObj, workBuffer, sendChunkSize);
	
				    		if (sentVideoStart && isEnhancedSeekCapable)
							{
								AMFPacket pktSeek = getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false);
								bytesSend += StreamUtils.packetOutput(out, this.stream.getParent(), pktSeek, timecode, amfObj, workBuffer, sendChunkSize);
							}
					    		
			    		}
			    		// Advances for every packet examined, including skipped and filtered ones,
			    		// so they are not revisited.
			    		outSeq = packet.getSeq();
			    		
			    		// Skipped packets keep timecode 0, so only a written packet can end play.
			    		// Example: a playLen of 5000.4 stops at relative timecode 5000.
			    		if (playLen > 0.0)
			    		{
			    			if(timecode >= Math.round(playLen))
			    			{
			    				if (this.stream.getParent().isSendPlayStopLogEvent())
			    		    	{
			    		    		this.stream.getParent().setSendPlayStopLogEvent(false);
			    		    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), "stream", "stop", 200, this.stream.getParent().getName());
			    					this.stream.getParent().notifyActionStop();
			    		    	}
			    		    	
			    		    	bytesSend += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
			    				bytesSend += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
			    				playlistEnd = true;
			    				break;
			    			}
			    			
			    		}
			    	}
			    	// Dropping inter frames breaks the decoding chain, so the next call resumes
			    	// video at a key frame.
			    	if (tcFilter == 0 || tcFilter == 1)
			    	{
			    		waitForKeyFrame = true;
			    	}
		    		// lastSeq is unchanged when the loop examined no packets.
		    		if (outSeq != -1)
			    		lastSeq = outSeq;
		    	}
		    }
		    
		    if (isDebugLog)
		    {
		    	long sendTime = System.currentTimeMillis();
		    	// ms since the previous logged call, or 0 on the first.
		    	long deltaTime = lastSendTime == -1?0:sendTime - lastSendTime;
		    	lastSendTime = sendTime;
		    	WMSLoggerFactory.getLogger(LivePlayer.class).debug("send["+this.stream.getParent().getClientId()+"]: size:"+bytesSend+" filter:"+tcFilter+" time:"+deltaTime+" tOffset:"+tOffset);
		    }
		    
		    // The tracker rides on the pending write tracker; once that write is acknowledged, a
		    // later call reads it back through getLastTracker.
		    if (liveTracker != null)
		    {
		    	liveTracker.totalLen = bytesSend;
		    	lastSentLiveTracker = liveTracker;
	    		String trackerName = "stream"+this.stream.getParent().getSrc();
		    	writeListener.getPendingTracker().putInfo(trackerName, liveTracker);
			}
		}

		return bytesSend;
	}
	
	/**
	 * A play length of exactly 0 selects the key-frame path; any other value, including the
	 * default -1, sends all packets.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendStats)
	{
		int bytesSend = 0;

		if (playLen == 0.0)
			bytesSend = playKeyFrame(stream, out, audioObj, videoObj, dataObj, sendStats);
		else
			bytesSend = playAll(stream, out, audioObj, videoObj, dataObj, sendStats);

		return bytesSend;
	}
	
	/**
	 * Looks up the source by the playing stream's name; a missing source or closed stream sends
	 * nothing and returns 0.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendStats)
	{
		int bytesSend = 0;
		
		if(!this.stream.getParent().isOpen())
		{
			return bytesSend;
		}
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			bytesSend += play(stream, out, audioObj, videoObj, dataObj, sendStats);
		}
		return bytesSend;
	}
	
	/**
	 * Reports only whether the playing stream is open.
	 */
	public boolean play(IMediaStream outStream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}
	
	/**
	 * Returns whether the source exists. The not-found status goes out only on the first miss,
	 * because the flag is cleared after every call and set again only by a reset.
	 */
	public boolean play()
	{
		boolean isStreamFound = false;
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			if (sendStreamNotFound)
			{
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
			}
		}
		else
		{
			isStreamFound = true;
		}
		sendStreamNotFound = false;
		return isStreamFound;
	}
	
	/**
	 * Clears lastSeq, so the next playAll starts at the head of the packet list.
	 */
	public void close()
	{
		synchronized(lock)
		{	
			lastSeq = -1;
		}
	}
	
	/**
	 * Logs a pending stop with the last relative timecode as the position, then restores per-play
	 * state. sendPlayStop is kept, so a stop still precedes the next start. With lookupLastSeq,
	 * lastSeq becomes the source's newest packet, so play resumes with packets arriving
	 * afterwards.
	 */
	protected void resetInternal(boolean clearPlayStart, boolean lookupLastSeq)
	{
		synchronized(lock)
		{	
			if (this.stream.getParent().isSendPlayStopLogEvent())
	    	{
				this.stream.getParent().setSendPlayStopLogEvent(false);
				WMSLoggerFactory.putGlobalLogValue("x-spos", Long.valueOf(lastTC));
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), "stream", "stop", 200, this.stream.getParent().getName());
				this.stream.getParent().notifyActionStop();
	    	}
			
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStartTime = -1;
			
			if (lookupLastSeq)
			{
				IMediaStream stream =this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket ap = getLastPacket(stream);
					if (ap != null)
						lastSeq = ap.getSeq();
				}
			}
			
		}
	}
	
	/**
	 * Leaves lastSeq at -1, so the next send may start from the head of the list.
	 */
	public void resetNoLookup()
	{
		resetInternal(true, false);
	}

	/**
	 * Looks up the source's last packet, so packets already buffered are not replayed.
	 */
	public void reset(boolean restart)
	{
		resetInternal(restart, true);
	}

	public void pause(int position, long writeTimecode)
	{
	}

	public void seek(int position)
	{
	}

	public void setBufferTime(int ms)
	{
	}

	public void shutdown()
	{
	}

	/**
	 * A live player reports no length and no size.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Only the play range is kept; the name arguments are not stored.
	 */
	public void setName(String streamName, String mediaPath, String mediaName, double playStart, double playLen, int playReset)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	/**
	 * Writes the position only if no value is set yet; before any packet, lastTC is -1 and is
	 * logged as 0.
	 */
	public void updateLoggingValues()
	{
		long tc = lastTC;
		if(tc < 0)
			tc = 0;
		
        if (!WMSLoggerFactory.isGlobalLogValueSet("x-spos"))
            WMSLoggerFactory.putGlobalLogValue("x-spos", Long.valueOf(tc));
	}

	/**
	 * Returns 0 after a reset or when no acknowledgement was available.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	/**
	 * Returns the relative timecode of the last video packet written, or -1 before any.
	 */
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Returns the filter computed from lag, before the throttling-disabled override and the
	 * receive-FPS caps are applied.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

}
