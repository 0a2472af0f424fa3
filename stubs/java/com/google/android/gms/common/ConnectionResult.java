// Stand-in for Google Play services (see README): why a connection failed, and the screen that fixes it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;
	private final Intent mResolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/** Opens the screen that resolves the failure; its answer comes back to the activity. */
	public void startResolutionForResult(Activity activity, int requestCode) {
		// Starts an Intent; Play services sends a PendingIntent instead.
		activity.startActivityForResult(mResolution, requestCode);
	}
}
