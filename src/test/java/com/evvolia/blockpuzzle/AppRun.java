/*
 * Base for the Robolectric tests. Before each test it resets the values native calls are answered
 * with, makes AsyncTasks run inline, launches BlockPuzzle and drains the main looper. Helpers then
 * play native code's side through JNIManager.sendData and the player's side by answering started
 * screens. Each step is followed by idle, so posted messages and results are handled before
 * assertions read calls.
 */
package com.evvolia.blockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvolia.blockpuzzle.BlockPuzzle.MESSAGE;
import com.evvolia.utils.JNIManager;
import com.evvolia.utils.ShadowJNIManager;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;

/** A launched BlockPuzzle, the player's part on the Play Games screens, and the native stand-in's record. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	/**
	 * A static list shared by every test and by both players, so launch clears it first.
	 */
	protected final List<String> calls = ShadowJNIManager.calls;
	protected BlockPuzzle app;

	@Before
	public void launch() {
		calls.clear();
		ShadowJNIManager.networkVersion = 1;
		ShadowJNIManager.mapLevel = 3;
		ShadowJNIManager.winCount = 4;
		ShadowJNIManager.loseCount = 2;
		// Static, so without this reset the button from a previous test would survive.
		JNIManager.plusoneBtn = null;
		// Runs AsyncTasks on the calling thread, so their results are already posted when the next
		// idle runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = Robolectric.setupActivity(BlockPuzzle.class);
		idle();
	}

	protected static void idle() {
		// Runs everything queued on the main looper, which is where sendHandler messages and
		// activity results are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void send(MESSAGE message) {
		JNIManager.sendData(message.ordinal());
		idle();
	}

	/** The screen opened last by any activity of the run (Robolectric keeps one list), checked to be for requestCode. */
	protected Intent screen(int requestCode) {
		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	protected static void answer(Activity activity, Intent screen, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(screen, resultCode, data);
		idle();
	}

	/** Native asks for sign-in, and the player signs in as name on the sign-in screen. */
	protected void signIn(String name) {
		send(MESSAGE.GPLUS_SIGNIN);
		// 9001 is GameHelper.RC_RESOLVE, which shows that the user-initiated sign-in opened its
		// screen.
		Intent signInScreen = screen(9001);
		GoogleApiClient.signInOnScreen(signInScreen, name);
		answer(app, signInScreen, Activity.RESULT_OK, null);
	}

	/** Lets the match threads run until native has got call count times. */
	protected void waitFor(String call, int count) throws InterruptedException {
		// Polls at most 200 times 20 ms, about 4 seconds, because match threads run off the main
		// looper. The assertion then reports the actual count if the expected one never arrives.
		for (int i = 0; i < 200 && Collections.frequency(calls, call) < count; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(call, count, Collections.frequency(calls, call));
	}

	protected void assertCalled(String... expected) {
		for (String call : expected) {
			assertTrue(call + " in " + calls, calls.contains(call));
		}
	}
}
