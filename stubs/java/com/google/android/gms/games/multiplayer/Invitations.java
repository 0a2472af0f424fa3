// Stand-in for Google Play services (see README): each player's pending invitations, in memory.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Invitations {
	private final Map<String, List<Invitation>> mPending = new ConcurrentHashMap<>();
	private final Map<String, OnInvitationReceivedListener> mListeners = new ConcurrentHashMap<>();

	/** The inbox screen; it offers the player's pending invitations (extra "invitations"). */
	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS")
				.putParcelableArrayListExtra("invitations", new ArrayList<>(pending(client.playerId)));
	}

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		mListeners.put(client.playerId, listener);
	}

	/** The service's side: the invitation waits for the player, and reaches them now if signed in. */
	public void send(String playerId, final Invitation invitation) {
		pending(playerId).add(invitation);
		final OnInvitationReceivedListener listener = mListeners.get(playerId);
		GoogleApiClient invitee = GoogleApiClient.PLAYERS.get(playerId);
		if (listener != null && invitee != null && invitee.isConnected()) {
			GoogleApiClient.onMainThread(() -> listener.onInvitationReceived(invitation));
		}
	}

	/** The service's side: the player answered the invitation. */
	public void remove(String playerId, String invitationId) {
		pending(playerId).removeIf(invitation -> invitation.getInvitationId().equals(invitationId));
	}

	/** The invitation the player got last, or null. */
	public Invitation latest(String playerId) {
		List<Invitation> invitations = pending(playerId);
		return invitations.isEmpty() ? null : invitations.get(invitations.size() - 1);
	}

	private List<Invitation> pending(String playerId) {
		return mPending.computeIfAbsent(playerId, id -> new CopyOnWriteArrayList<>());
	}
}
