// Stand-in for Google Play services (see README): each client is one player of an in-memory Play
// Games service. It connects only once that player has signed in on the sign-in screen.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleApiClient {
	/**
	 * Lacks onConnectionSuspended(int), which Play services also declares here.
	 */
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			// The client is made here, so every build() returns this one; Play services builds a
			// new client each call.
			mClient = new GoogleApiClient(callbacks, failedListener);
		}

		/**
		 * Needs no addApi call, unlike Play services, whose build() refuses a builder with no API
		 * added.
		 */
		public GoogleApiClient build() {
			return mClient;
		}
	}

	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
	/** Every client by its player id. */
	public static final Map<String, GoogleApiClient> PLAYERS = new ConcurrentHashMap<>();
	private static int sPlayerCount = 0;

	public final String playerId;
	/** Set while the player is signed in, null once signed out. */
	public volatile String displayName = null;
	private volatile boolean mConnected = false;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;

	GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		playerId = "player" + (++sPlayerCount);
		mCallbacks = callbacks;
		mFailedListener = failedListener;
		PLAYERS.put(playerId, this);
	}

	/** The player's part on the sign-in screen that a failed connect opened: signing in as displayName. */
	public static void signInOnScreen(Intent signInScreen, String displayName) {
		PLAYERS.get(signInScreen.getStringExtra("player")).displayName = displayName;
	}

	/** Delivers a service callback on the main thread, as Play services does. */
	public static void onMainThread(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	/**
	 * Connects a signed-in player; the hint carries an invitation waiting for them. Otherwise the
	 * failure's resolution is the sign-in screen.
	 */
	public void connect() {
		onMainThread(() -> {
			if (displayName == null) {
				Intent signIn = new Intent(ACTION_SIGN_IN).putExtra("player", playerId);
				mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
				return;
			}
			mConnected = true;
			Bundle hint = new Bundle();
			hint.putParcelable("invitation", Games.Invitations.latest(playerId));
			mCallbacks.onConnected(hint);
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
