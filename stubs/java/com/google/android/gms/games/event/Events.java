// Stand-in for Google Play services (see README): each player's event counts, in memory.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Events {
	/** Keyed "playerId/eventId". */
	public final Map<String, Long> counts = new ConcurrentHashMap<>();

	/** A client that is not connected reaches no service, so nothing is counted. */
	public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
		if (client.isConnected()) {
			counts.merge(client.playerId + "/" + eventId, (long) incrementAmount, Long::sum);
		}
	}
}
