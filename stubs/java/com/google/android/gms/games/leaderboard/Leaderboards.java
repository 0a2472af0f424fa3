// Stand-in for Google Play services (see README): each player's best score per leaderboard, in memory.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Leaderboards {
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";

	/** Keyed "playerId/leaderboardId". */
	public final Map<String, Long> bestScores = new ConcurrentHashMap<>();

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_SHOW).putExtra("leaderboard", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW);
	}

	/**
	 * Always keeps the higher score, unlike Play Games, whose leaderboards may rank lower scores
	 * as better.
	 */
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		bestScores.merge(client.playerId + "/" + leaderboardId, score, Math::max);
	}
}
