/*
 * Checks each single-player Play Games request native can make after signing in: achievements,
 * steps, leaderboards, events, quests and saved games. It also checks the request codes their
 * screens use and what native is told back. Scores and event counts are read from the Games
 * stores, keyed by player id and name. The last test signs out and checks that every request then
 * does nothing.
 */
package com.evvolia.blockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvolia.blockpuzzle.BlockPuzzle.MESSAGE;
import com.evvolia.utils.JNIManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GooglePlayServiceTest extends AppRun {
	private String player() {
		return app._googlePlay._gameHelper.getApiClient().playerId;
	}

	@Test
	public void achievementsShowAndUnlock() {
		signIn("Alice");
		send(MESSAGE.SHOW_ACHIEVEMENT);
		// 1 is the achievements screen's request code.
		screen(1);
		calls.clear();
		// Status 0 the first time, 3003 once unlocked: native hears both.
		JNIManager.sendData(MESSAGE.SEND_ACHIEVEMENT.ordinal(), "first_clear", 7);
		idle();
		// A second unlock of the same achievement still calls back with the same id 7.
		JNIManager.sendData(MESSAGE.SEND_ACHIEVEMENT.ordinal(), "first_clear", 7);
		idle();
		assertEquals(Arrays.asList("callbackAchievement 7", "callbackAchievement 7"), calls);
	}

	@Test
	public void achievementStepsCallBackOnlyOn3003AndNeverSendZero() {
		signIn("Alice");
		// This achievement completes at 5 steps.
		Games.Achievements.totalSteps.put("lines", 5);
		calls.clear();
		for (int step : new int[] {3, 5, 0, -1}) {
			JNIManager.sendData(MESSAGE.SEND_ACHIEVEMENT_STEP.ordinal(), "lines", 4, step);
			idle();
		}
		// 3 answers 0, 5 answers 3003; 0 and -1 would be answered 3003 too, had they been sent.
		assertEquals(Collections.singletonList("callbackAchievement 4"), calls);
	}

	@Test
	public void leaderboardsShowSubmitAndReconnectRequired() {
		signIn("Alice");
		JNIManager.sendData(MESSAGE.SHOW_LEADERBOARD.ordinal(), "best");
		idle();
		// 2 is the single-leaderboard screen, and the leaderboard id travels in its leaderboard
		// extra.
		assertEquals("best", screen(2).getStringExtra("leaderboard"));
		JNIManager.sendData(MESSAGE.SEND_LEADERBOARD.ordinal(), "best", 120);
		JNIManager.sendData(MESSAGE.SEND_LEADERBOARD.ordinal(), "best", 80);
		idle();
		// Only the best score is kept: submitting 80 after 120 leaves 120.
		assertEquals(Long.valueOf(120), Games.Leaderboards.bestScores.get(player() + "/best"));

		send(MESSAGE.SHOW_LEADERBOARDS);
		Intent all = screen(3);
		calls.clear();
		// 10001 from the leaderboards screen signs the player out, and native hears GPLUS_SIGNOUT.
		answer(app, all, 10001, null);
		assertEquals(Collections.singletonList("receiveData GPLUS_SIGNOUT"), calls);
		assertFalse(app._googlePlay._gameHelper.getApiClient().isConnected());
	}

	@Test
	public void eventsCountAndQuestsShow() {
		signIn("Alice");
		JNIManager.sendData(MESSAGE.SUBMIT_EVENT.ordinal(), "lines", 2);
		JNIManager.sendData(MESSAGE.SUBMIT_EVENT.ordinal(), "lines", 3);
		send(MESSAGE.SHOW_QUEST);
		// Submissions add up, 2 + 3 = 5. The quest screen uses request code 8.
		assertEquals(Long.valueOf(5), Games.Events.counts.get(player() + "/lines"));
		screen(8);
	}

	@Test
	public void savedGameSavesAndLoadsBack() {
		signIn("Alice");
		save("level=7");
		// Saving null leaves the earlier save in place, so level=7 loads.
		save(null);
		calls.clear();
		send(MESSAGE.LOAD_SAVEDGAME);
		assertEquals(Collections.singletonList("receiveDataString LOAD_SAVEDGAME level=7"), calls);
	}

	@Test
	public void savingResolvesAConflict() {
		signIn("Alice");
		// Both saves open the same copy before either is written: the second commit conflicts.
		JNIManager.sendData(MESSAGE.SAVE_SAVEDGAME.ordinal(), "a");
		save("b");
		save("c");
		calls.clear();
		send(MESSAGE.LOAD_SAVEDGAME);
		// The load returns c, the last value saved.
		assertEquals(Collections.singletonList("receiveDataString LOAD_SAVEDGAME c"), calls);
	}

	@Test
	public void savedGamesScreenPicksTheSaveSlot() {
		signIn("Alice");
		save("old");
		send(MESSAGE.SHOW_SAVEDGAME);
		// Answering with EXTRA_SNAPSHOT_NEW sends later saves to a new slot, so new does not
		// overwrite old.
		answer(app, screen(4), Activity.RESULT_OK, new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_NEW, true));
		save("new");

		send(MESSAGE.SHOW_SAVEDGAME);
		Intent savedGames = screen(4);
		List<String> names = new ArrayList<>();
		for (SnapshotMetadata save : savedGames.<SnapshotMetadata>getParcelableArrayListExtra("snapshots")) {
			names.add(save.getUniqueName());
		}
		Collections.sort(names);
		// Sorting puts the plain name first and the new slot's suffixed name second.
		assertEquals("snapshotTemp", names.get(0));
		assertTrue(names.get(1), names.get(1).matches("snapshotTemp-[0-9a-c]{1,76}"));
		// Picking snapshotTemp switches back to that slot, so the load returns old.
		answer(app, savedGames, Activity.RESULT_OK, new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("snapshotTemp")));
		calls.clear();
		send(MESSAGE.LOAD_SAVEDGAME);
		assertEquals(Collections.singletonList("receiveDataString LOAD_SAVEDGAME old"), calls);
	}

	@Test
	public void signOutThenNothingIsDone() {
		signIn("Alice");
		calls.clear();
		send(MESSAGE.GPLUS_SIGNOUT);
		assertEquals(Collections.singletonList("receiveData GPLUS_SIGNOUT"), calls);
		assertFalse(app._googlePlay._gameHelper.getApiClient().isConnected());

		calls.clear();
		for (MESSAGE screen : new MESSAGE[] {MESSAGE.SHOW_ACHIEVEMENT, MESSAGE.SHOW_LEADERBOARDS, MESSAGE.SHOW_QUEST,
				MESSAGE.SHOW_SAVEDGAME, MESSAGE.LOAD_SAVEDGAME}) {
			send(screen);
		}
		JNIManager.sendData(MESSAGE.SHOW_LEADERBOARD.ordinal(), "best");
		JNIManager.sendData(MESSAGE.SEND_ACHIEVEMENT.ordinal(), "first_clear", 7);
		JNIManager.sendData(MESSAGE.SEND_ACHIEVEMENT_STEP.ordinal(), "lines", 4, 5);
		JNIManager.sendData(MESSAGE.SEND_LEADERBOARD.ordinal(), "best", 120);
		JNIManager.sendData(MESSAGE.SUBMIT_EVENT.ordinal(), "lines", 2);
		save("level=7");
		// No screen opened, native heard nothing, and no score or event count was stored.
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		assertEquals(Collections.emptyList(), calls);
		assertNull(Games.Leaderboards.bestScores.get(player() + "/best"));
		assertNull(Games.Events.counts.get(player() + "/lines"));
	}

	private void save(String data) {
		JNIManager.sendData(MESSAGE.SAVE_SAVEDGAME.ordinal(), data);
		idle();
	}
}
