// Stand-in for Google Play games services: told of invitations to the signed-in player.
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {

	void onInvitationReceived(Invitation invitation);

	/** the invitation was accepted or declined on another client, or its match was cancelled */
	void onInvitationRemoved(String invitationId);
}
