/*
 * Compares a client's Flash Player version, which Client parses from flashVer.
 */
package com.lanteza.wms.client;

public interface IClient
{
	/**
	 * Compares the client's Flash Player version with version, part by part: negative when
	 * older, 0 when equal, positive when newer.
	 */
	public int testFlashVersion(int[] version);
}
