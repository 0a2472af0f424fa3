// Stand-in for Google Play services (see README): a room of the in-memory service. A player's
// participant id is "p_" and the player id.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Room {
	private final String mRoomId;
	final Map<String, Participant> participants = new ConcurrentHashMap<>();
	/** The room configs of the participants in the room, by participant id. */
	final Map<String, RoomConfig> configs = new ConcurrentHashMap<>();
	/** Players still to come: open auto-match slots and invitations not yet accepted. */
	int awaited = 0;
	int openAutoMatchSlots = 0;

	Room(String roomId) {
		mRoomId = roomId;
	}

	public String getRoomId() {
		return mRoomId;
	}

	public ArrayList<String> getParticipantIds() {
		return new ArrayList<>(participants.keySet());
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<>(participants.values());
	}

	public Participant getParticipant(String participantId) {
		return participants.get(participantId);
	}

	public String getParticipantId(String playerId) {
		return participants.containsKey("p_" + playerId) ? "p_" + playerId : null;
	}
}
