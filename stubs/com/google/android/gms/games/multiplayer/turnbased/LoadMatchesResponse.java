// Stand-in for Google Play games services: the invitations and matches of the signed-in player.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

public final class LoadMatchesResponse {

	private final InvitationBuffer mInvitations;
	private final TurnBasedMatchBuffer mMyTurnMatches;

	LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurnMatches) {
		mInvitations = invitations;
		mMyTurnMatches = myTurnMatches;
	}

	public InvitationBuffer getInvitations() {
		return mInvitations;
	}

	public TurnBasedMatchBuffer getMyTurnMatches() {
		return mMyTurnMatches;
	}
}
