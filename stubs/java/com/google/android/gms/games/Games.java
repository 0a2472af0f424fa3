// Stand-in for Google Play services (see README): the in-memory Play Games service's entry points.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Events Events = new Events();
	public static final Quests Quests = new Quests();
	public static final Snapshots Snapshots = new Snapshots();
	public static final Players Players = new Players();
	public static final Invitations Invitations = new Invitations();
	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

	/** Signs the player out: the client connects again only after the sign-in screen. */
	public static void signOut(GoogleApiClient client) {
		// Takes effect at once and returns nothing; Play services' signOut returns a
		// PendingResult<Status>.
		client.displayName = null;
	}
}
