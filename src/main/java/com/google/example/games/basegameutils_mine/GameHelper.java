/*
 * Wraps one GoogleApiClient and decides when a failed connection may open the sign-in screen.
 * onStart connects with mUserInitiated cleared, so a signed-out player only reaches
 * onSignInFailed. beginUserInitiatedSignIn sets the flag, and the first resolvable failure then
 * opens the screen under RC_RESOLVE. The activity must pass that screen's result to
 * onActivityResult, which reconnects on OK. setup must run before onStart or any other call, since
 * it builds the client they all use.
 */
package com.google.example.games.basegameutils_mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvolia.blockpuzzle.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;

/**
 * Signs the player in to Play Games and holds the API client: quietly when the activity starts,
 * through the sign-in screen when the player asks. The listener hears how each attempt ends.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public interface GameHelperListener {
		void onSignInSucceeded();

		void onSignInFailed();
	}

	private static final String TAG = "GameHelper";
	/**
	 * Request code of the sign-in screen. onActivityResult ignores every other code, so several
	 * receivers can share one activity's results.
	 */
	static final int RC_RESOLVE = 9001;

	Activity mActivity;
	GoogleApiClient mGoogleApiClient = null;
	GameHelperListener mListener = null;
	boolean mShowErrorDialogs = true;
	boolean mDebugLog = false;
	// Only a sign-in that the player asked for may open the sign-in screen.
	boolean mUserInitiated = false;
	// The invitation in the last connection hint.
	String mInvitationId = null;

	/** clientsToUse names the Play APIs; the client that setup builds serves them all. */
	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
	}

	public void setShowErrorDialogs(boolean show) {
		mShowErrorDialogs = show;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this).build();
	}

	/** Connects quietly: a player who is not signed in only makes the listener hear a failure. */
	public void onStart(Activity activity) {
		// Kept current so that a later resolution screen opens from the activity that is started
		// now.
		mActivity = activity;
		mUserInitiated = false;
		debugLog("onStart: connecting");
		mGoogleApiClient.connect();
	}

	public void onStop() {
		mGoogleApiClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		// When already signed in, this reports success at once instead of reconnecting.
		if (mGoogleApiClient.isConnected()) {
			mListener.onSignInSucceeded();
			return;
		}
		mUserInitiated = true;
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The hint is null when the connection carries no extra data, so both steps guard against
		// null.
		Invitation invitation = connectionHint == null ? null : connectionHint.getParcelable("invitation");
		// Overwritten on every connection, so an invitation from an earlier connection is dropped
		// once a later connection has none.
		mInvitationId = invitation == null ? null : invitation.getInvitationId();
		debugLog("connected, invitation: " + mInvitationId);
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("connection failed: " + result.getErrorCode());
		if (mUserInitiated && result.hasResolution()) {
			// Cleared before the screen opens, so each request shows at most one screen. If the
			// reconnect after it fails again, the listener hears the failure.
			mUserInitiated = false;
			result.startResolutionForResult(mActivity, RC_RESOLVE);
			return;
		}
		mListener.onSignInFailed();
	}

	/** Takes the sign-in screen's answer: OK connects, cancel fails, any other fails with an error dialog. */
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		debugLog("sign-in screen answered " + responseCode);
		if (responseCode == Activity.RESULT_OK) {
			// Reconnects with mUserInitiated already false, so a further failure goes to
			// onSignInFailed instead of reopening the screen.
			mGoogleApiClient.connect();
			return;
		}
		// Cancel is the player's choice and gets no dialog. Any other code, such as 10002 in the
		// tests, shows one while error dialogs are on.
		if (responseCode != Activity.RESULT_CANCELED && mShowErrorDialogs) {
			new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.gamehelper_sign_in_failed, responseCode))
					.setNeutralButton(android.R.string.ok, null).show();
		}
		mListener.onSignInFailed();
	}

	public void signOut() {
		// Signing out needs a connected client. When not connected this does nothing and tells no
		// listener.
		if (mGoogleApiClient.isConnected()) {
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
