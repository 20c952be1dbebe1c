/*
 * Declares the live player's calls. LivePlayExample calls them in this order: init, optionally
 * setName, play() to start, then play(out, ...) once per received packet with one AMFObj each for
 * audio, video and data.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A player that sends one client the packets of a published live stream.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap);

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videObj, AMFObj dataObj, long[] sendStats);

	/**
	 * sendStats holds four byte and packet count pairs, which LivePlayExample prints as audio,
	 * video, data and filtered video; the example counts the int result as bytes written.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videObj, AMFObj dataObj, long[] sendStats);

	public boolean play(IMediaStream outStream);

	public boolean play();

	public void close();

	public void resetNoLookup();

	public void reset(boolean restart);

	public void pause(int position, long writeTimecode);

	public void seek(int position);

	public void setBufferTime(int ms);

	public void shutdown();

	public double length();

	public long size();

	public void setName(String streamName, String mediaPath, String mediaName, double playStart, double playLen, int playReset);

	public void interruptPlay();

	public void startPlay();

	public void updateLoggingValues();

	public long getLastTimecodeOffset();

	public long getLastSentVideoTC();

	public long getLastSentAudioTC();

	public long getLastSentDataTC();

	public int getLastVideoFilter();
}
