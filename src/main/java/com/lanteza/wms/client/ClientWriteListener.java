/*
 * Keeps closed writes in byte order. Each acknowledgement total sets how much of each was received
 * and drops the wholly received ones.
 */
package com.lanteza.wms.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the client's writes against its acknowledgements. The connection calls onWrite with
 * the bytes of each round written and onAcknowledge with the total bytes the client reports
 * received (RTMP Acknowledgement).
 */
public class ClientWriteListener
{
	protected ClientResponseTracker pendingTracker = new ClientResponseTracker();
	protected ClientResponseTracker lastTracker = null;
	protected List<ClientResponseTracker> writtenTrackers = new ArrayList<ClientResponseTracker>();
	protected long totalWritten = 0;

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * The pending tracker closes with size bytes, and a new one is pending.
	 */
	public synchronized void onWrite(long size)
	{
		// Writes lie end to end: after writes of 100 and 50, the second starts at 100.
		pendingTracker.start = totalWritten;
		pendingTracker.size = size;
		totalWritten += size;
		writtenTrackers.add(pendingTracker);
		pendingTracker = new ClientResponseTracker();
	}

	/**
	 * The newest written tracker that the total reaches becomes the last tracker; trackers
	 * wholly acknowledged before it are dropped.
	 */
	public synchronized void onAcknowledge(long totalReceived)
	{
		for (ClientResponseTracker tracker : writtenTrackers)
		{
			if (tracker.start >= totalReceived)
				break;
			// With those writes and a total of 120, the first gets sent 100 and the second gets 20
			// and becomes the last tracker.
			tracker.sent = Math.min(tracker.size, totalReceived - tracker.start);
			lastTracker = tracker;
		}
		// The last tracker is kept even when wholly received; in that example the first is
		// removed.
		writtenTrackers.removeIf(tracker -> tracker != lastTracker && tracker.start + tracker.size <= totalReceived);
	}
}
