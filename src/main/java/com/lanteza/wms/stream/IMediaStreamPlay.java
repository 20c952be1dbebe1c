/*
 * Links a play-side object back to its client's play stream.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamPlay
{
	/**
	 * The client's play stream.
	 */
	public IMediaStream getParent();
}
