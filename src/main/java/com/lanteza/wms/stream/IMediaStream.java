/*
 * Declares two sets of calls: a client's play settings with its status writers, and a published
 * stream's live buffer, codec config packets and metadata. In MediaStream the send methods return
 * the bytes written, the status writers need a client, and the buffer methods need a LiveReceiver.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;

import java.io.OutputStream;
import java.util.List;

/**
 * A stream: a client's play stream, or a published live stream.
 */
public interface IMediaStream
{
	public IClient getClient();

	public int getClientId();

	public int getSrc();

	public String getName();

	public WMSProperties getProperties();

	public MediaStreamMap getStreams();

	public int getBufferTime();

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public int getReceiveVideoFPS();

	public boolean isOpen();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public AMFObj getRespAMFDataObj();

	/**
	 * In MediaStream, sendReset and sendStart each add one onStatus message; with both false
	 * nothing is written and the result is 0.
	 */
	public int sendPlayStart(OutputStream out, String name, boolean sendReset, boolean sendStart, long timecode, String details);

	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstPacketTC);

	public int sendPlayStop(OutputStream out, long timecode, String name);

	public int sendLivePlaySeek(OutputStream out, String name, long timecode);

	/**
	 * In MediaStream, code 1 sends NetStream.Play.Switch and any other code sends
	 * NetStream.Play.Complete.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int code, double duration, long bytes);

	public void sendStreamNotFound(String name);

	public void notifyActionPlay(String name, double playStart, double playLen, int playReset);

	public void notifyActionStop();

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public IMediaStreamMetaDataProvider getMetaDataProvider();
}
