// Stand-in for Google Play services (see README): a save as the saved-games screen shows it.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike Play services, it has no CREATOR to unparcel it.
 */
public class SnapshotMetadata implements Parcelable {
	private final String mUniqueName;

	public SnapshotMetadata(String uniqueName) {
		mUniqueName = uniqueName;
	}

	public String getUniqueName() {
		return mUniqueName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUniqueName);
	}
}
