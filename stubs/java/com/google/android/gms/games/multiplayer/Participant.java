// Stand-in for Google Play services (see README): a player in a room.
package com.google.android.gms.games.multiplayer;

public class Participant {
	private final String mParticipantId;
	private final String mDisplayName;
	/** Set by the room service once the room is full. */
	public volatile boolean connectedToRoom = false;

	public Participant(String participantId, String displayName) {
		mParticipantId = participantId;
		mDisplayName = displayName;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean isConnectedToRoom() {
		return connectedToRoom;
	}
}
