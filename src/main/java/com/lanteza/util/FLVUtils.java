/*
 * Splits an FLV video payload's first byte into nibbles, so 0x17 gives frame type 1 and codec 7. A
 * key frame is a type 9 packet with frame type 1.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Reads the first byte of an FLV video payload: frame type in the high nibble, codec id in the
 * low nibble.
 */
public class FLVUtils
{
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == 9 && getFrameType(packet.getFirstByte()) == 1;
	}
}
