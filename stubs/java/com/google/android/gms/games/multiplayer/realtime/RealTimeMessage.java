// Stand-in for Google Play services (see README).
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
	private final byte[] mMessageData;

	RealTimeMessage(byte[] messageData) {
		mMessageData = messageData;
	}

	public byte[] getMessageData() {
		return mMessageData;
	}
}
