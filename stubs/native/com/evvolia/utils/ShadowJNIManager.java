// Stand-in for the native game (see README): a Robolectric shadow of JNIManager's natives. It
// records every call it gets, in order ("receiveData GPLUS_SIGNIN", "gameStart", ...), and answers
// the getters from fields that a run sets; getStr(name) answers name.
package com.evvolia.utils;

import com.evvolia.blockpuzzle.BlockPuzzle.MESSAGE;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(JNIManager.class)
public class ShadowJNIManager {
	public static final List<String> calls = new CopyOnWriteArrayList<>();
	public static volatile int mode, mapLevel, winCount, loseCount, networkVersion;

	private static int record(String call, int answer) {
		calls.add(call);
		return answer;
	}

	@Implementation
	protected static int getMode() {
		return record("getMode", mode);
	}

	@Implementation
	protected static int getMapLevel() {
		return record("getMapLevel", mapLevel);
	}

	@Implementation
	protected static int getWinCount() {
		return record("getWinCount", winCount);
	}

	@Implementation
	protected static int getLoseCount() {
		return record("getLoseCount", loseCount);
	}

	@Implementation
	protected static int getNetworkVersion() {
		return record("getNetworkVersion", networkVersion);
	}

	@Implementation
	protected static String getStr(String name) {
		calls.add("getStr " + name);
		return name;
	}

	@Implementation
	protected static void receiveData(int what) {
		calls.add("receiveData " + MESSAGE.values()[what]);
	}

	@Implementation
	protected static void receiveDataByteArray(int what, byte[] val) {
		calls.add("receiveDataByteArray " + MESSAGE.values()[what] + " " + Arrays.toString(val));
	}

	@Implementation
	protected static void receiveDataII(int what, int val0, int val1) {
		calls.add("receiveDataII " + MESSAGE.values()[what] + " " + val0 + " " + val1);
	}

	@Implementation
	protected static void receiveDataString(int what, String val) {
		calls.add("receiveDataString " + MESSAGE.values()[what] + " " + val);
	}

	@Implementation
	protected static void gameStart() {
		calls.add("gameStart");
	}

	@Implementation
	protected static void callbackAchievement(int val) {
		calls.add("callbackAchievement " + val);
	}
}
