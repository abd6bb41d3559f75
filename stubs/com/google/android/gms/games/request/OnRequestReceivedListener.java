// Stand-in for Google Play games services: told of requests sent to the signed-in player.
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {

	void onRequestReceived(GameRequest request);

	/** the request was accepted or dismissed on another client of the player */
	void onRequestRemoved(String requestId);
}
