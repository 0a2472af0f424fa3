// Stand-in for Google Play services (see README): each player's achievements, in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Achievements {
	public interface UpdateAchievementResult extends Result {
	}

	/** The steps that unlock each incremental achievement, as the game's console sets them. */
	public final Map<String, Integer> totalSteps = new ConcurrentHashMap<>();
	/** Keyed "playerId/achievementId". */
	private final Map<String, Integer> mSteps = new ConcurrentHashMap<>();
	private final Set<String> mUnlocked = ConcurrentHashMap.newKeySet();

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	/** 0 when this call unlocks it, 3003 when it was unlocked already. */
	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		// Any id unlocks here; Play services answers an unknown id with
		// STATUS_ACHIEVEMENT_UNKNOWN.
		boolean unlocking = mUnlocked.add(client.playerId + "/" + id);
		return result(unlocking ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);
	}

	/** Steps never go down; 3003 once they reach the achievement's total, else 0. */
	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
		String key = client.playerId + "/" + id;
		int steps = mSteps.merge(key, numSteps, Math::max);
		// An id with no total never unlocks and gets 0.
		if (steps < totalSteps.getOrDefault(id, Integer.MAX_VALUE)) {
			return result(GamesStatusCodes.STATUS_OK);
		}
		mUnlocked.add(key);
		return result(GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);
	}

	private static PendingResult<UpdateAchievementResult> result(int statusCode) {
		final Status status = new Status(statusCode);
		return new PendingResult<UpdateAchievementResult>(() -> status);
	}
}
