/*
 * Builds an AMF0 message from a name and object bodies, then writes it through
 * StreamUtils.messageOutput on the AMFObj's chunk stream. Successive messages on that AMFObj
 * therefore share its timecode state. MediaStream sets name, src, type and timecode before calling
 * write.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An AMF0 message to the client: type 18 data (the name, then the bodies) or type 20 command
 * (the name, transaction id 0, null, then the bodies).
 */
public class ResponseFunction
{
	protected AMFObj amfObj = null;
	protected String name = null;
	protected int src = 0;
	/**
	 * Defaults to a command; setType(18) makes it a data message without the transaction id and
	 * null.
	 */
	protected int type = 20;
	protected long timecode = 0;
	protected List<AMFDataObj> bodies = new ArrayList<AMFDataObj>();

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.amfObj = amfObj;
	}

	public void createSeekMessage(String name)
	{
		this.name = name;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void addBody(AMFDataObj body)
	{
		bodies.add(body);
	}

	/**
	 * Writes the message on its AMFObj's chunk stream, with a full header when asked. Returns
	 * the bytes written.
	 */
	public int write(OutputStream out, boolean fullHeader, int chunkSize)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		try
		{
			new AMFDataItem(name).serialize(data);
			if (type == 20)
			{
				// Transaction id 0 as an AMF0 number, then an AMF0 null where a command object
				// would go.
				new AMFDataItem(0).serialize(data);
				new AMFDataItem((String) null).serialize(data);
			}
			for (AMFDataObj body : bodies)
				body.serialize(data);
		}
		catch (IOException e)
		{
			// a ByteArrayOutputStream does not throw
		}
		AMFPacket packet = new AMFPacket(type, src, 0);
		packet.addData(bytes.toByteArray(), 0, bytes.size());
		// Forcing isNew makes messageOutput write a type 0 header; false leaves the choice to
		// messageOutput.
		if (fullHeader)
			amfObj.setNew(true);
		// Each write gets a fresh work buffer of one chunk; the result is 0 when the stream fails.
		return StreamUtils.messageOutput(out, src, packet, timecode, amfObj, new byte[chunkSize], chunkSize);
	}
}
