// Stand-in for Google Play games services: told when another client changed a match of the signed-in player.
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdateReceivedListener {

	void onTurnBasedMatchReceived(TurnBasedMatch match);

	/** the player left the match on another client */
	void onTurnBasedMatchRemoved(String matchId);
}
