/*
 * Starts the native game library, creates the Play Games sign-in and multiplayer helpers, and
 * forwards the activity lifecycle and screen results to them. What native code hands to
 * JNIManager.sendData arrives as a Message on sendHandler. The handler runs route on the main
 * thread, which turns the message id into a MESSAGE and calls the matching GooglePlayService or
 * GPGSMultiplay method with values read from the Bundle. Instance and sendHandler are static, so
 * callers without an activity reference can reach them once onCreate has run.
 */
package com.evvolia.blockpuzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evvolia.utils.GPGSMultiplay;
import com.evvolia.utils.GooglePlayService;
import com.evvolia.utils.JNIManager;

import java.util.Locale;

/**
 * The launcher activity. It loads the native game, joins the Play Games parts, and carries out on
 * the main thread what native code asks for through JNIManager.sendData.
 */
public class BlockPuzzle extends Activity {
	private static final String TAG = "BlockPuzzle";

	/** Native code shares these ordinals, as message ids and as the first byte of match packets. */
	public enum MESSAGE {
		/**
		 * The order is the contract with native code. Inserting, removing or reordering a constant
		 * shifts every later ordinal, so messages and packets would be misrouted.
		 */
		TOUCH_RESTORE, GPLUS_SIGNIN, GPLUS_SIGNOUT, SHOW_ACHIEVEMENT, SEND_ACHIEVEMENT,
		SEND_ACHIEVEMENT_STEP, SHOW_LEADERBOARD, SHOW_LEADERBOARDS, SEND_LEADERBOARD, SHOW_QUEST,
		SUBMIT_EVENT, SEND_EVENT, SHOW_SAVEDGAME, SAVE_SAVEDGAME, LOAD_SAVEDGAME, QUICK_GAME, SHOW_INVITE,
		SHOW_INVITE_INBOX, ACCEPT_INVITE, RECEIVED_INVITE, LEFT_GAME, SYNCHRO, READY_FOR_START, STATUS,
		NEXT_STEP, GAMECLEAR, GAMEOVER, GIVEUP, REMATCH, ENEMY_NAME, ENEMY_NATIONAL, ENEMY_WINCOUNT,
		ENEMY_LOSECOUNT, ENEMY_LEFT
	}

	/**
	 * Set in onCreate and never cleared here, so it points at the most recently created activity.
	 */
	public static BlockPuzzle Instance = null;
	/**
	 * Bound to the main looper, so messages posted from any thread are routed on the UI thread.
	 */
	public static Handler sendHandler = null;
	public GooglePlayService _googlePlay = null;
	public GPGSMultiplay _gpgsMulti = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before any helper is created. If the library is absent this throws
		// UnsatisfiedLinkError and the activity does not start.
		System.loadLibrary("game");
		Instance = this;
		sendHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				route(msg.what, msg.getData());
			}
		};
		_googlePlay = new GooglePlayService(this);
		// Must come after _googlePlay is built, because it shares that object's GameHelper. Both
		// helpers therefore see one API client and one sign-in state.
		_gpgsMulti = new GPGSMultiplay(this, _googlePlay._gameHelper);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_googlePlay.onStart(this);
	}

	@Override
	protected void onStop() {
		// Disconnects before the superclass stop, the reverse of the order in onStart.
		_googlePlay.onStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to all three receivers, and each must ignore request codes it did not
		// start. GameHelper does this for any code other than RC_RESOLVE.
		_googlePlay.onActivityResult(requestCode, resultCode, data);
		_gpgsMulti.onActivityResult(requestCode, resultCode, data);
		JNIManager.onActivityResult(requestCode, resultCode, data);
	}

	/** Reads the Bundle keys that JNIManager.sendData writes. */
	private void route(int what, Bundle data) {
		// what must be a valid ordinal, or values() throws ArrayIndexOutOfBoundsException. A
		// missing key reads as 0 from getInt and null from getString, so a message sent without
		// its extra values still reaches its method.
		switch (MESSAGE.values()[what]) {
		case GPLUS_SIGNIN: _googlePlay.signIn(); break;
		case GPLUS_SIGNOUT: _googlePlay.signOut(); break;
		case SHOW_ACHIEVEMENT: _googlePlay.showAchievement(); break;
		case SEND_ACHIEVEMENT: _googlePlay.sendAchievement(data.getInt("int0"), data.getString("str0")); break;
		case SEND_ACHIEVEMENT_STEP:
			_googlePlay.sendAchievementStep(data.getInt("int0"), data.getString("str0"), data.getInt("int1"));
			break;
		case SHOW_LEADERBOARD: _googlePlay.showLeaderboard(data.getString("str0")); break;
		case SHOW_LEADERBOARDS: _googlePlay.showLeaderboards(); break;
		case SEND_LEADERBOARD: _googlePlay.sendLeaderboard(data.getString("str0"), data.getInt("int0")); break;
		case SHOW_QUEST: _googlePlay.showQuest(); break;
		case SUBMIT_EVENT: _googlePlay.submitEvent(data.getString("str0"), data.getInt("int0")); break;
		case SEND_EVENT: sendEvent(data.getString("str0"), data.getString("str1"), data.getString("str2")); break;
		case SHOW_SAVEDGAME: _googlePlay.showSavedGames(); break;
		case SAVE_SAVEDGAME: _googlePlay.saveSnapshot(data.getString("str0")); break;
		case LOAD_SAVEDGAME: _googlePlay.loadFromSnapsot(); break;
		case QUICK_GAME: _gpgsMulti.startQuickGame(); break;
		case SHOW_INVITE: _gpgsMulti.showInvite(); break;
		case SHOW_INVITE_INBOX: _gpgsMulti.showInviteInbox(); break;
		case ACCEPT_INVITE: _gpgsMulti.acceptInvite(); break;
		case LEFT_GAME: _gpgsMulti.leftGame(); break;
		case READY_FOR_START: _gpgsMulti.sendReadyForStart(); break;
		case STATUS: _gpgsMulti.sendStatus(data.getByteArray("byteArray0")); break;
		case NEXT_STEP: _gpgsMulti.sendNextStep(data.getInt("int0")); break;
		case GAMECLEAR: _gpgsMulti.sendGameclear(); break;
		case GAMEOVER: _gpgsMulti.sendGameover(); break;
		case GIVEUP: _gpgsMulti.giveup(); break;
		case REMATCH: _gpgsMulti.sendRematch(); break;
		// Ids that only flow from Java to native end up here and are only logged; these include
		// TOUCH_RESTORE, SYNCHRO, RECEIVED_INVITE and the ENEMY_ ids.
		default: Log.w(TAG, "not routed: " + MESSAGE.values()[what]);
		}
	}

	/** No analytics service is named, so the event is logged. */
	public void sendEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	/** The default locale's two-letter country, sent to the opponent. */
	public static String getNationalCode() {
		// Under the default en_US locale this is "US", which the multiplayer test expects from
		// both players.
		return Locale.getDefault().getCountry();
	}
}
