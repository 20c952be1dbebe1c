/*
 * Supplies metadata for a starting player; LiveReceiver adds its last onMetaData packet, if it has
 * one.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	/**
	 * Adds the metadata packets that a player starting at timecode gets.
	 */
	public void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
