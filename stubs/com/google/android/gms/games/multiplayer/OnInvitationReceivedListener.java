// Stand-in for Google Play games services: told of invitations to the signed-in player.
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {

	void onInvitationReceived(Invitation invitation);

	/** the match of the invitation was cancelled, or the invitation was accepted on another client */
	void onInvitationRemoved(String invitationId);
}
