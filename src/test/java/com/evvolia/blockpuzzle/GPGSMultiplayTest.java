/*
 * Plays two-player matches inside one Robolectric run. Alice is the launched BlockPuzzle driven by
 * native messages, and Bob is a second GPGSMultiplay whose methods the test calls directly. Both
 * players' native calls go into the same calls list, so many checks count entries or look for each
 * player's name. The tests cover quick match and invitations, cancelling and leaving, in-match
 * packets and rematch. They also cover the SYNCHRO handshake, where version, mode and roll decide
 * whether a game starts and whose map level is used.
 */
package com.evvolia.blockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evvolia.blockpuzzle.BlockPuzzle.MESSAGE;
import com.evvolia.utils.GPGSMultiplay;
import com.evvolia.utils.JNIManager;
import com.evvolia.utils.ShadowJNIManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.example.games.basegameutils_mine.GameHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Alice plays on BlockPuzzle; Bob is a GPGSMultiplay on its own GameHelper, driven as the routing would. */
public class GPGSMultiplayTest extends AppRun {
	private Activity bobActivity;
	private GameHelper bobHelper;
	private GPGSMultiplay bob;

	private void bobSignsIn() {
		bobActivity = Robolectric.setupActivity(Activity.class);
		bobHelper = new GameHelper(bobActivity, 15);
		bobHelper.setup(new GameHelper.GameHelperListener() {
			@Override
			public void onSignInSucceeded() {
				bob.onSigninSuccess();
			}

			@Override
			public void onSignInFailed() {
			}
		});
		bob = new GPGSMultiplay(bobActivity, bobHelper);
		// Bob takes the user-initiated path, so his sign-in opens screen 9001. The test signs that
		// screen in as Bob and answers OK.
		bobHelper.beginUserInitiatedSignIn();
		idle();
		GoogleApiClient.signInOnScreen(screen(9001), "Bob");
		// Passed straight to bobHelper, since no activity forwards Bob's results.
		bobHelper.onActivityResult(9001, Activity.RESULT_OK, null);
		idle();
	}

	private String alice() {
		return app._googlePlay._gameHelper.getApiClient().playerId;
	}

	private static Intent picked(String playerId) {
		// An invite-screen result that lists one picked player under the players extra.
		return new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList(playerId)));
	}

	/** Both ask for a quick match; returns Alice's waiting room. */
	private Intent quickMatchRoom() {
		signIn("Alice");
		bobSignsIn();
		send(MESSAGE.QUICK_GAME);
		bob.startQuickGame();
		idle();
		// 5 is the waiting room's request code. Only Alice's screen is taken here; Bob's result is
		// fed in by hand later.
		return screen(5);
	}

	private void bothStart(Intent aliceWaitingRoom) throws InterruptedException {
		answer(app, aliceWaitingRoom, Activity.RESULT_OK, null);
		bob.onActivityResult(5, Activity.RESULT_OK, null);
		// Each side records gameStart once, so a count of two means both handshakes finished.
		waitFor("gameStart", 2);
	}

	private void aliceInvitesBob() {
		signIn("Alice");
		bobSignsIn();
		send(MESSAGE.SHOW_INVITE);
		answer(app, screen(6), Activity.RESULT_OK, picked(bobHelper.getApiClient().playerId));
	}

	@Test
	public void quickMatchHandshakeStartsBothGames() throws InterruptedException {
		Intent aliceWaitingRoom = quickMatchRoom();
		assertCalled("receiveDataString ENEMY_NAME Bob", "receiveDataString ENEMY_NAME Alice");
		bothStart(aliceWaitingRoom);
		// Both players run under the same default locale and the same ShadowJNIManager counts.
		// Each reports US, 4 wins and 2 losses, so every value appears twice.
		assertEquals(2, Collections.frequency(calls, "receiveDataString ENEMY_NATIONAL US"));
		assertEquals(2, Collections.frequency(calls, "receiveDataII ENEMY_WINCOUNT 4 0"));
		assertEquals(2, Collections.frequency(calls, "receiveDataII ENEMY_LOSECOUNT 2 0"));
	}

	@Test
	public void waitingRoomCancelledOrLeft() {
		Intent aliceWaitingRoom = quickMatchRoom();
		calls.clear();
		answer(app, aliceWaitingRoom, Activity.RESULT_CANCELED, null);
		// Cancelling makes Alice give up and leave, and native also hears that the opponent left.
		assertCalled("receiveData GIVEUP", "receiveData TOUCH_RESTORE", "receiveData ENEMY_LEFT");
		assertTrue(ShadowToast.showedToast("USER_CANCEL") && ShadowToast.showedToast("DISCONNECTED"));

		// 10005 from Bob's waiting room makes him leave too. Once both are out, the room no longer
		// exists.
		bob.onActivityResult(5, 10005, null);
		idle();
		assertTrue(ShadowToast.showedToast("EXIT_WAITING_ROOM"));
		assertNull(Games.RealTimeMultiplayer.rooms.get(aliceWaitingRoom.getStringExtra("room")));
	}

	@Test
	public void invitationAcceptedStartsTheMatch() throws InterruptedException {
		aliceInvitesBob();
		assertCalled("receiveDataString RECEIVED_INVITE Alice");
		bob.acceptInvite();
		idle();
		// Bob's accept opens his waiting room, which is the next screen started.
		bothStart(screen(5));
	}

	@Test
	public void invitationGoneWhenAcceptedRestoresTouch() {
		aliceInvitesBob();
		// Alice leaves before Bob accepts, so the room is gone. Bob's side only restores touch,
		// and the latest dialog is no longer showing.
		answer(app, screen(5), Activity.RESULT_CANCELED, null);
		calls.clear();
		bob.acceptInvite();
		idle();
		assertEquals(Collections.singletonList("receiveData TOUCH_RESTORE"), calls);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void invitationFromTheInboxIsJoined() {
		aliceInvitesBob();
		bob.showInviteInbox();
		// 7 is the inbox screen. Its invitations extra holds Alice's invitation, which Bob returns
		// as his choice.
		Invitation invitation = screen(7).<Invitation>getParcelableArrayListExtra("invitations").get(0);
		bob.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("invitation", invitation));
		idle();
		screen(5);
		assertCalled("receiveDataString ENEMY_NAME Alice", "receiveDataString ENEMY_NAME Bob");
	}

	@Test
	public void inviteScreensNotOkRestoreTouch() {
		signIn("Alice");
		send(MESSAGE.SHOW_INVITE);
		calls.clear();
		answer(app, screen(6), Activity.RESULT_CANCELED, null);
		assertEquals(Collections.singletonList("receiveData TOUCH_RESTORE"), calls);

		send(MESSAGE.SHOW_INVITE_INBOX);
		calls.clear();
		// 10001 also signs the player out before touch is restored, as the order of the calls
		// shows.
		answer(app, screen(7), 10001, null);
		assertEquals(Arrays.asList("receiveData GPLUS_SIGNOUT", "receiveData TOUCH_RESTORE"), calls);
		assertFalse(app._googlePlay._gameHelper.getApiClient().isConnected());
	}

	@Test
	public void invitationPendingAtSignInIsJoined() {
		bobSignsIn();
		// Bob invites Alice before she signs in. Her connection hint then carries the invitation,
		// so signing in takes her straight to the waiting room.
		bob.showInvite();
		bob.onActivityResult(6, Activity.RESULT_OK, picked(alice()));
		idle();
		signIn("Alice");
		screen(5);
		assertCalled("receiveDataString ENEMY_NAME Bob");
	}

	@Test
	public void whilePlayingAnInvitationIsOnlyAToast() throws InterruptedException {
		bothStart(quickMatchRoom());
		calls.clear();
		bob.showInvite();
		// Alice is already in a game, so the invitation only shows a toast and native gets no
		// RECEIVED_INVITE.
		bob.onActivityResult(6, Activity.RESULT_OK, picked(alice()));
		idle();
		assertTrue(ShadowToast.showedToast("INVITED_FRIEND"));
		Room bobsRoom = Games.RealTimeMultiplayer.rooms.get(screen(5).getStringExtra("room"));
		send(MESSAGE.ACCEPT_INVITE);
		// ACCEPT_INVITE during play does not put Alice into Bob's new room.
		assertNull(bobsRoom.getParticipantId(alice()));
		assertFalse(calls.toString(), calls.toString().contains("RECEIVED_INVITE"));
	}

	@Test
	public void inMatchMessagesReachThePeer() throws InterruptedException {
		bothStart(quickMatchRoom());
		calls.clear();
		// Alice's messages go through routing and reach Bob's native side, where they are recorded
		// in the order sent.
		JNIManager.sendData(MESSAGE.STATUS.ordinal(), new byte[] {1, 2, 3, 4});
		JNIManager.sendData(MESSAGE.NEXT_STEP.ordinal(), 5, 0);
		for (MESSAGE message : new MESSAGE[] {MESSAGE.GAMECLEAR, MESSAGE.GAMEOVER, MESSAGE.READY_FOR_START, MESSAGE.GIVEUP}) {
			JNIManager.sendData(message.ordinal());
		}
		idle();
		// 200 arrives as -56, that is 200 - 256, so the step travels as one signed byte. Of Bob's
		// five status bytes, only the first four arrive.
		bob.sendNextStep(200);
		bob.sendStatus(new byte[] {9, 8, 7, 6, 5});
		idle();
		assertEquals(Arrays.asList("receiveDataByteArray STATUS [1, 2, 3, 4]", "receiveDataII NEXT_STEP 5 0", "receiveData GAMECLEAR",
				"receiveData GAMEOVER", "receiveData READY_FOR_START", "receiveData GIVEUP",
				"receiveDataII NEXT_STEP -56 0", "receiveDataByteArray STATUS [9, 8, 7, 6]"), calls);
	}

	@Test
	public void rematchStartsASecondGame() throws InterruptedException {
		bothStart(quickMatchRoom());
		// Both players must ask for a rematch. The first to ask sees WAIT_RESPONSE, and two more
		// gameStart calls follow.
		send(MESSAGE.REMATCH);
		bob.sendRematch();
		waitFor("gameStart", 4);
		assertTrue(ShadowToast.showedToast("WAIT_RESPONSE"));
	}

	@Test
	public void leavingGivesUpAndTellsThePeer() throws InterruptedException {
		bothStart(quickMatchRoom());
		calls.clear();
		send(MESSAGE.LEFT_GAME);
		// Leaving counts as giving up. The peer hears ENEMY_LEFT, and a DISCONNECTED toast is
		// shown.
		assertCalled("receiveData GIVEUP", "receiveData ENEMY_LEFT");
		assertTrue(ShadowToast.showedToast("DISCONNECTED"));
	}

	@Test
	public void differentNetworkVersionsLeaveWithoutStarting() throws InterruptedException {
		signIn("Alice");
		bobSignsIn();
		send(MESSAGE.QUICK_GAME);
		// Set before Bob joins, so his side reports version 2 against Alice's 1. Both players are
		// expected to leave.
		ShadowJNIManager.networkVersion = 2;
		bob.startQuickGame();
		idle();
		answer(app, screen(5), Activity.RESULT_OK, null);
		bob.onActivityResult(5, Activity.RESULT_OK, null);
		assertLeftWithoutStarting(2);
	}

	// Bob's side below is the test's: it sends handmade SYNCHRO packets, mode and roll of its choosing.

	@Test
	public void differentModeLeavesWithoutStarting() throws InterruptedException {
		String roomId = aliceSendsHerInfo();
		// Mode 1 differs from Alice's mode. Only Alice's side is running, so one player leaves.
		bobSends(roomId, synchro(0, 1, 3));
		assertLeftWithoutStarting(1);
	}

	@Test
	public void lowerRollsSettingsAreTakenAndShortSynchroIgnored() throws Exception {
		String roomId = aliceSendsHerInfo();
		// Only 17 of the 18 bytes, so Alice ignores the packet and the 300 wins never reach
		// native.
		bobSends(roomId, Arrays.copyOf(synchro(-1, 0, 9), 17));
		assertFalse(calls.contains("receiveDataII ENEMY_WINCOUNT 300 0"));

		// Bob's roll is lower than any of Alice's: she takes his map level.
		bobSends(roomId, synchro(-1, 0, 9));
		waitFor("gameStart", 1);
		assertCalled("receiveDataString ENEMY_NATIONAL KR", "receiveDataII ENEMY_WINCOUNT 300 0");
		// Alice's map level was 3 at launch, and Bob's 9 replaced it.
		assertEquals(9, myMapLevel());

		// In the rematch Bob's roll is higher: she keeps her own.
		send(MESSAGE.REMATCH);
		// Bob answers the rematch with a one-byte REMATCH packet before sending his new SYNCHRO.
		bobSends(roomId, new byte[] {(byte) MESSAGE.REMATCH.ordinal()});
		// 127 is the highest signed byte, so Alice's roll cannot be above it. She keeps 9, her
		// level after the first game.
		bobSends(roomId, synchro(127, 0, 5));
		waitFor("gameStart", 2);
		assertEquals(9, myMapLevel());
	}

	/** That many players left the room, told INCORRECT_VERSION (again on each check until the leave lands), and no game started. */
	private void assertLeftWithoutStarting(int players) throws InterruptedException {
		// Waits for one DISCONNECTED string per player who leaves.
		waitFor("getStr DISCONNECTED", players);
		assertTrue(Collections.frequency(calls, "getStr INCORRECT_VERSION") >= players);
		assertFalse(calls.contains("gameStart"));
	}

	/** A quick match in which only Alice answers her waiting room; returns the room id. */
	private String aliceSendsHerInfo() {
		Intent aliceWaitingRoom = quickMatchRoom();
		answer(app, aliceWaitingRoom, Activity.RESULT_OK, null);
		return aliceWaitingRoom.getStringExtra("room");
	}

	/** Version 1, a roll of four equal bytes, nation KR, 300 wins. */
	private static byte[] synchro(int roll, int mode, int mapLevel) {
		// As filled here, the packet holds the id, the version, four roll bytes, the mode, the map
		// level and two nation letters. The 1 and 44 give 300 as 1*256 + 44, and all other bytes
		// stay zero.
		byte[] data = new byte[18];
		data[0] = (byte) MESSAGE.SYNCHRO.ordinal();
		data[1] = 1;
		Arrays.fill(data, 2, 6, (byte) roll);
		data[6] = (byte) mode;
		data[7] = (byte) mapLevel;
		data[8] = 'K';
		data[9] = 'R';
		data[12] = 1;
		data[13] = 44;
		return data;
	}

	private void bobSends(String roomId, byte[] data) {
		Room room = Games.RealTimeMultiplayer.rooms.get(roomId);
		// Sent with Bob's client and addressed to Alice's participant id in the room, so it
		// arrives as a packet from her peer.
		Games.RealTimeMultiplayer.sendReliableMessage(bobHelper.getApiClient(), null, data, roomId, room.getParticipantId(alice()));
		idle();
	}

	private byte myMapLevel() throws Exception {
		// Read by reflection, since the field is private to GPGSMultiplay.
		Field field = GPGSMultiplay.class.getDeclaredField("_myMapLevel");
		field.setAccessible(true);
		return field.getByte(app._gpgsMulti);
	}
}
