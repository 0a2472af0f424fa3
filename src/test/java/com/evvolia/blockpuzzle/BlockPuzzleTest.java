/*
 * Checks the activity's own behaviour. This covers the quiet sign-in at launch and what native
 * hears when the sign-in screen is cancelled or fails. It also covers placing, showing and hiding
 * the plus-one button, the click that opens its screen and logs an event, and native events
 * reaching the log.
 */
package com.evvolia.blockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evvolia.blockpuzzle.BlockPuzzle.MESSAGE;
import com.evvolia.utils.JNIManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

public class BlockPuzzleTest extends AppRun {
	@Test
	public void startsWithQuietSignInAndSignsInOnRequest() {
		// Launch connects quietly: not being signed in makes native hear sign-out. No screen
		// opens, because the attempt was not user-initiated.
		assertEquals(Arrays.asList("receiveData TOUCH_RESTORE", "receiveData GPLUS_SIGNOUT"), calls);
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		calls.clear();

		signIn("Alice");

		assertEquals(Arrays.asList("receiveData TOUCH_RESTORE", "receiveData GPLUS_SIGNIN", "receiveDataString LOAD_SAVEDGAME "), calls);
		assertTrue(app._googlePlay._gameHelper.getApiClient().isConnected());
	}

	@Test
	public void signInCancelledOrFailedTellsNativeSignedOut() {
		send(MESSAGE.GPLUS_SIGNIN);
		calls.clear();
		answer(app, screen(9001), Activity.RESULT_CANCELED, null);
		// Cancel reports sign-out without an error dialog.
		assertEquals(Arrays.asList("receiveData TOUCH_RESTORE", "receiveData GPLUS_SIGNOUT"), calls);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		send(MESSAGE.GPLUS_SIGNIN);
		calls.clear();
		// 10002 is neither OK nor cancel, so GameHelper also shows its error dialog.
		answer(app, screen(9001), 10002, null);
		assertEquals(Arrays.asList("receiveData TOUCH_RESTORE", "receiveData GPLUS_SIGNOUT"), calls);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(app._googlePlay._gameHelper.getApiClient().isConnected());
	}

	@Test
	public void plusButtonIsPlacedShownAndHidden() {
		signIn("Alice");
		FrameLayout button = JNIManager.plusoneBtn;
		assertSame(app.findViewById(android.R.id.content), button.getParent());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) button.getLayoutParams()).gravity);
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertFalse(button.isClickable());

		// Not yet measured: the standard icon, 24 pixels high, stands for its height.
		JNIManager.plusBtn_pos(10, 20, 30, 200, 1, 1);
		JNIManager.plusBtn_visible(true, true);
		idle();
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) button.getLayoutParams();
		// 188 is the 200 given, less half of that 24-pixel height.
		assertEquals(Arrays.asList(10, 20, 30, 188), Arrays.asList(place.leftMargin, place.topMargin, place.rightMargin, place.bottomMargin));
		assertEquals(View.VISIBLE, button.getVisibility());
		// Both the frame and its first child become clickable.
		assertTrue(button.isClickable() && button.getChildAt(0).isClickable());

		JNIManager.plusBtn_visible(false, true);
		idle();
		// Hiding uses GONE, not the INVISIBLE state the button starts in.
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void plusButtonClickLogsTheEventAndShowsTheBubble() {
		signIn("Alice");
		JNIManager.plusBtn_visible(true, true);
		idle();
		FrameLayout button = JNIManager.plusoneBtn;
		View bubble = button.getChildAt(1);
		assertEquals(View.GONE, bubble.getVisibility());

		button.getChildAt(0).performClick();
		// 191911 is the request code the plus-one screen starts with. Its data is GPLUS_ONE_URL
		// followed by the package name.
		Intent plusOneScreen = screen(191911);
		assertEquals(JNIManager.GPLUS_ONE_URL + "com.evvolia.blockpuzzle", plusOneScreen.getDataString());
		answer(app, plusOneScreen, Activity.RESULT_OK, null);

		assertLogged("event MAINMENU / SELECT / GOOGLEPLUS");
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// After 3000 ms on the looper's clock the bubble is hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.GONE, bubble.getVisibility());
	}

	@Test
	public void nativeEventIsLogged() {
		// The three strings become str0, str1 and str2, which route passes on to sendEvent.
		JNIManager.sendData(MESSAGE.SEND_EVENT.ordinal(), "GAME", "CLEAR", "STAGE1");
		idle();
		assertLogged("event GAME / CLEAR / STAGE1");
	}

	private static void assertLogged(String message) {
		// Searches Robolectric's captured log under the BlockPuzzle tag. It fails with the
		// expected text if no entry matches exactly.
		assertNotNull(message, ShadowLog.getLogsForTag("BlockPuzzle").stream().filter(item -> item.msg.equals(message)).findAny().orElse(null));
	}
}
