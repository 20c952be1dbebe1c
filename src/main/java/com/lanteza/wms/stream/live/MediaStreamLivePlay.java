/*
 * Wraps a client's play stream so a LivePlayer can be built from it; getParent returns the stream
 * given to the constructor.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

/**
 * The live play side of a client's play stream; a LivePlayer is created with it.
 */
public class MediaStreamLivePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;

	public MediaStreamLivePlay(IMediaStream parent)
	{
		this.parent = parent;
	}

	public IMediaStream getParent()
	{
		return parent;
	}
}
