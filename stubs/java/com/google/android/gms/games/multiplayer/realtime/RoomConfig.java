// Stand-in for Google Play services (see README).
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig {
	final RoomUpdateListener roomUpdateListener;
	RoomStatusUpdateListener roomStatusUpdateListener;
	RealTimeMessageReceivedListener messageReceivedListener;
	String invitationId;
	final ArrayList<String> invitedPlayerIds = new ArrayList<>();
	Bundle autoMatchCriteria;

	private RoomConfig(RoomUpdateListener listener) {
		roomUpdateListener = listener;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(new RoomConfig(listener));
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static class Builder {
		private final RoomConfig mConfig;

		Builder(RoomConfig config) {
			mConfig = config;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			mConfig.messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			mConfig.roomStatusUpdateListener = listener;
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			mConfig.invitationId = invitationId;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			mConfig.invitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			mConfig.autoMatchCriteria = autoMatchCriteria;
			return this;
		}

		/**
		 * Returns the builder's own config each time, so later setter calls still change it; Play
		 * Games builds a new config object.
		 */
		public RoomConfig build() {
			return mConfig;
		}
	}
}
