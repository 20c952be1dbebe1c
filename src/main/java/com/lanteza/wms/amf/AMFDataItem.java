/*
 * One AMF0 value, written as a marker byte and then its encoding. writeString also serves
 * AMFDataObj's property names, which have no marker.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One AMF0 value: a string, a number, or null.
 */
public class AMFDataItem
{
	protected Object value = null;

	public AMFDataItem(String value)
	{
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.value = Double.valueOf(value);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		if (value instanceof Double)
		{
			// A number is marker 0x00, then the double in eight big-endian bytes.
			out.writeByte(0x00);
			out.writeDouble((Double) value);
		}
		else if (value == null)
			out.writeByte(0x05);
		else
		{
			out.writeByte(0x02);
			writeString(out, (String) value);
		}
	}

	/**
	 * An AMF0 string without its marker: a 16-bit length, then the UTF-8 bytes.
	 */
	public static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not characters, so "é" writes length 2.
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
