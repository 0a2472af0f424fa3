// Stand-in for Google Play services (see README): the in-memory service answers at once, so the
// result is known when the call returns; callbacks still arrive on the main thread.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		// Never blocks, unlike Play services' await.
		return mResult;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		GoogleApiClient.onMainThread(() -> callback.onResult(mResult));
	}
}
