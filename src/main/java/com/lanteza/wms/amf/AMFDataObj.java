/*
 * Collects named AMF0 values and writes them as one object in insertion order. Putting a name
 * again replaces its value but keeps its first position.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AMF0 object: named values in the order they were put.
 */
public class AMFDataObj
{
	protected Map<String, AMFDataItem> items = new LinkedHashMap<String, AMFDataItem>();

	public void put(String name, AMFDataItem item)
	{
		items.put(name, item);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(0x03);
		for (Map.Entry<String, AMFDataItem> entry : items.entrySet())
		{
			AMFDataItem.writeString(out, entry.getKey());
			entry.getValue().serialize(out);
		}
		// An empty name followed by the end marker 0x09 closes the object.
		out.writeShort(0);
		out.writeByte(0x09);
	}
}
