// Stand-in for Google Play games services: an invitation to a match; its id is the match id.
package com.google.android.gms.games.multiplayer;

public final class Invitation {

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
}
