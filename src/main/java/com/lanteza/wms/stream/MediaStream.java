/*
 * Serves as either a client's play stream or a published live stream, chosen by the constructor.
 * The play role writes AMF0 status and data messages through ResponseFunction, using the client's
 * send chunk size. All of these go on one AMFObj, so their timecodes share one delta chain. The
 * published role forwards buffer and codec-config lookups to its LiveReceiver. Each role leaves
 * the other's fields null, so call the send methods only on a play stream and the buffer methods
 * only on a published one.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.OutputStream;
import java.util.List;

/**
 * A stream in one of two roles: a client's play stream, which holds the client's settings and
 * writes its status messages, or a published live stream, whose packets a LiveReceiver keeps.
 */
public class MediaStream implements IMediaStream
{
	protected Client client = null;
	protected int clientId = 0;
	protected int src = 0;
	/**
	 * For a published stream, this is the key that MediaStreamMap files it under.
	 */
	protected String name = null;
	protected WMSProperties properties = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	protected boolean open = true;
	protected boolean sendPlayStopLogEvent = false;
	/**
	 * Chunk stream 3, shared by every message sendMessage writes. The first message gets a type 0
	 * header, and later ones get a type 1 delta unless the timecode goes back.
	 */
	protected AMFObj respAMFDataObj = new AMFObj(3);
	/**
	 * Set only by the published-stream constructor; the buffer and metadata methods read through
	 * it.
	 */
	protected LiveReceiver liveReceiver = null;

	/**
	 * A client's play stream; src is its message stream id.
	 */
	public MediaStream(Client client, int clientId, int src, String name, WMSProperties properties, MediaStreamMap streams)
	{
		this.client = client;
		this.clientId = clientId;
		this.src = src;
		this.name = name;
		this.properties = properties;
		this.streams = streams;
	}

	/**
	 * A published live stream; liveReceiver takes its packets.
	 */
	public MediaStream(String name, LiveReceiver liveReceiver)
	{
		this.name = name;
		this.liveReceiver = liveReceiver;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getClientId()
	{
		return clientId;
	}

	public int getSrc()
	{
		return src;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		open = false;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public AMFObj getRespAMFDataObj()
	{
		return respAMFDataObj;
	}

	/**
	 * Writes an AMF0 message of the type with one body. Returns the bytes written.
	 */
	protected int sendMessage(OutputStream out, long timecode, String name, int type, AMFDataObj body)
	{
		ResponseFunction respFunc = new ResponseFunction(client, respAMFDataObj);
		// createSeekMessage only sets the message name, here the AMF0 function name such as
		// "onStatus".
		respFunc.createSeekMessage(name);
		respFunc.setSrc(src);
		respFunc.setType(type);
		respFunc.setTimecode(timecode);
		respFunc.addBody(body);
		// false leaves the header type to messageOutput; the result is 0 if writing to out failed.
		return respFunc.write(out, false, client.getSendChunkSize());
	}

	/**
	 * Writes an onStatus command (level, code, description, details).
	 */
	protected int sendStatus(OutputStream out, long timecode, String level, String code, String description, String details)
	{
		// The keys are written in put order: level, code, description, details.
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem(level));
		info.put("code", new AMFDataItem(code));
		info.put("description", new AMFDataItem(description));
		info.put("details", new AMFDataItem(details));
		return sendMessage(out, timecode, "onStatus", 20, info);
	}

	public int sendPlayStart(OutputStream out, String name, boolean sendReset, boolean sendStart, long timecode, String details)
	{
		int bytes = 0;
		// Reset, when asked for, goes out before Start at the same timecode; with both, the return
		// is the sum of the two writes.
		if (sendReset)
			bytes += sendStatus(out, timecode, "status", "NetStream.Play.Reset", "Playing and resetting " + name + ".", details);
		if (sendStart)
			bytes += sendStatus(out, timecode, "status", "NetStream.Play.Start", "Started playing " + name + ".", details);
		return bytes;
	}

	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstPacketTC)
	{
		// Always sends both Reset and Start, with the stream name as details.
		return sendPlayStart(out, name, true, true, timecode, name);
	}

	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		return sendStatus(out, timecode, "status", "NetStream.Play.Stop", "Stopped playing " + name + ".", name);
	}

	public int sendLivePlaySeek(OutputStream out, String name, long timecode)
	{
		return sendStatus(out, timecode, "status", "NetStream.Seek.Notify", "Seeking " + name + ".", name);
	}

	/**
	 * Writes an onPlayStatus data message: code 1 NetStream.Play.Switch, 2
	 * NetStream.Play.Complete.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int code, double duration, long bytes)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("status"));
		// Any code other than 1, including 2, yields NetStream.Play.Complete.
		info.put("code", new AMFDataItem(code == 1 ? "NetStream.Play.Switch" : "NetStream.Play.Complete"));
		info.put("duration", new AMFDataItem(duration));
		// The byte count becomes an AMF0 number, a double.
		info.put("bytes", new AMFDataItem(bytes));
		// Type 18 carries the name "onPlayStatus" and the object, without a transaction id or
		// null.
		return sendMessage(out, timecode, "onPlayStatus", 18, info);
	}

	public void sendStreamNotFound(String name)
	{
		// Written straight to the client's connection at timecode 0, and its byte count is
		// dropped. On chunk stream 3, a 0 below an earlier status message's timecode forces a type
		// 0 header.
		sendStatus(client.getOutputStream(), 0, "error", "NetStream.Play.StreamNotFound", "Failed to play " + name + "; stream not found.", name);
	}

	public void notifyActionPlay(String name, double playStart, double playLen, int playReset)
	{
		// Only logs at debug level and changes no state.
		WMSLoggerFactory.getLogger(MediaStream.class).debug("notifyActionPlay: " + name + " start:" + playStart + " len:" + playLen + " reset:" + playReset);
	}

	public void notifyActionStop()
	{
		WMSLoggerFactory.getLogger(MediaStream.class).debug("notifyActionStop: " + name);
	}

	public List<AMFPacket> getPlayPackets()
	{
		// The receiver returns a new list, oldest packet first, so adding to or removing from it
		// leaves the buffer alone.
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		// The receiver itself serves as the metadata provider.
		return liveReceiver;
	}
}
