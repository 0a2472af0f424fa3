// Stand-in for Google Play services (see README): an invitation to a room; its id is the room's.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No CREATOR, so unlike Play services' invitations it cannot be unparceled.
 */
public class Invitation implements Parcelable {
	private final String mInvitationId;
	private final Participant mInviter;

	public Invitation(String invitationId, Participant inviter) {
		mInvitationId = invitationId;
		mInviter = inviter;
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	public Participant getInviter() {
		return mInviter;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mInvitationId);
	}
}
