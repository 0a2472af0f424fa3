/*
 * Runs one sign-in and save round as a launchable test. It prints the native calls after launch,
 * after sign-in, and after saving level=3 and loading it back, so the flow can be watched without
 * a device.
 */
package com.evvolia.blockpuzzle;

import com.evvolia.blockpuzzle.BlockPuzzle.MESSAGE;
import com.evvolia.utils.JNIManager;

import org.junit.Test;

/**
 * The start command (README): launches BlockPuzzle under Robolectric, lets native ask for sign-in,
 * signs the player in on the sign-in screen, and prints what native code got.
 */
public class Start extends AppRun {
	@Test
	public void start() {
		System.out.println("BlockPuzzle started; native got " + calls);
		calls.clear();
		signIn("Player One");
		System.out.println("Native asked for sign-in, the player signed in; native got " + calls);
		calls.clear();
		JNIManager.sendData(MESSAGE.SAVE_SAVEDGAME.ordinal(), "level=3");
		idle();
		send(MESSAGE.LOAD_SAVEDGAME);
		System.out.println("Native saved \"level=3\" and loaded it; native got " + calls);
	}
}
