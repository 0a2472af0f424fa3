// Stand-in for Google Play services (see README): an in-memory real-time room service. Auto-match
// puts a player in a room with an open slot; a room connects once every awaited player is in.
// Every callback arrives on the main thread.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealTimeMultiplayer {
	/** The project passes none. */
	public interface ReliableMessageSentCallback {
	}

	/** Every room that someone is in, by id. */
	public final Map<String, Room> rooms = new ConcurrentHashMap<>();
	private int mRoomCount = 0;
	private int mTokenCount = 0;

	/** The pick-opponents screen; it answers with the picked player ids (extra "players"). */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
				.putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
	}

	public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
		return new Intent("com.google.android.gms.games.SHOW_WAITING_ROOM")
				.putExtra("room", room.getRoomId()).putExtra("min_participants", minParticipantsToStart);
	}

	public synchronized void create(GoogleApiClient client, RoomConfig config) {
		Room room = null;
		// Auto-match takes the last room found with an open slot, ignoring the min player count
		// and exclusive bit mask that Play services also matches on.
		if (config.autoMatchCriteria != null && config.invitedPlayerIds.isEmpty()) {
			for (Room open : rooms.values()) {
				if (open.openAutoMatchSlots > 0) {
					room = open;
				}
			}
		}
		if (room == null) {
			room = new Room("room" + (++mRoomCount));
			rooms.put(room.getRoomId(), room);
			room.openAutoMatchSlots = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt("max_automatch_players");
			room.awaited = room.openAutoMatchSlots + config.invitedPlayerIds.size();
		} else {
			room.openAutoMatchSlots--;
			room.awaited--;
		}
		Participant inviter = enter(client, config, room);
		final Room created = room;
		GoogleApiClient.onMainThread(() -> config.roomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, created));
		for (String playerId : config.invitedPlayerIds) {
			Games.Invitations.send(playerId, new Invitation(room.getRoomId(), inviter));
		}
		connectIfFull(room);
	}

	/** Accepts an invitation: its id is the room's. */
	public synchronized void join(GoogleApiClient client, RoomConfig config) {
		Games.Invitations.remove(client.playerId, config.invitationId);
		final Room room = config.invitationId == null ? null : rooms.get(config.invitationId);
		if (room == null) {
			GoogleApiClient.onMainThread(() -> config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID, null));
			return;
		}
		room.awaited--;
		enter(client, config, room);
		GoogleApiClient.onMainThread(() -> config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room));
		connectIfFull(room);
	}

	public synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
		final String leaving = "p_" + client.playerId;
		final Room room = roomId == null ? null : rooms.get(roomId);
		final boolean wasIn = room != null && room.configs.remove(leaving) != null;
		if (wasIn) {
			room.participants.remove(leaving);
			for (final RoomConfig peer : room.configs.values()) {
				GoogleApiClient.onMainThread(() -> peer.roomStatusUpdateListener.onPeerLeft(room, Collections.singletonList(leaving)));
			}
			if (room.configs.isEmpty()) {
				rooms.remove(roomId);
			}
		}
		GoogleApiClient.onMainThread(() -> listener.onLeftRoom(wasIn ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED, roomId));
	}

	/** Returns the message's token, or -1 when the recipient is not in the room. */
	public synchronized int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
			String roomId, String recipientParticipantId) {
		// The callback is never invoked here, while Play services reports each reliable send
		// through it.
		Room room = rooms.get(roomId);
		final RoomConfig recipient = room == null ? null : room.configs.get(recipientParticipantId);
		if (recipient == null) {
			return -1;
		}
		final RealTimeMessage message = new RealTimeMessage(messageData.clone());
		GoogleApiClient.onMainThread(() -> recipient.messageReceivedListener.onRealTimeMessageReceived(message));
		return ++mTokenCount;
	}

	private static Participant enter(GoogleApiClient client, RoomConfig config, Room room) {
		Participant participant = new Participant("p_" + client.playerId, client.displayName);
		room.participants.put(participant.getParticipantId(), participant);
		room.configs.put(participant.getParticipantId(), config);
		return participant;
	}

	/** Once nobody is awaited, each participant is told of its peers and that the room is connected. */
	private static void connectIfFull(final Room room) {
		if (room.awaited > 0) {
			return;
		}
		for (Participant participant : room.participants.values()) {
			participant.connectedToRoom = true;
		}
		for (Map.Entry<String, RoomConfig> entry : room.configs.entrySet()) {
			final RoomConfig config = entry.getValue();
			final ArrayList<String> peers = room.getParticipantIds();
			peers.remove(entry.getKey());
			GoogleApiClient.onMainThread(() -> {
				config.roomStatusUpdateListener.onPeerJoined(room, peers);
				config.roomStatusUpdateListener.onConnectedToRoom(room);
				config.roomStatusUpdateListener.onPeersConnected(room, peers);
				config.roomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
			});
		}
	}
}
