// Stand-in for Google Play services (see README).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
	void onInvitationReceived(Invitation invitation);

	/**
	 * Never called here, unlike Play services.
	 */
	void onInvitationRemoved(String invitationId);
}
