// Stand-in for Google Play games services: the signed-in player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;

public final class Players {

	public Player getCurrentPlayer(GoogleApiClient client) {
		client.service(API_GAMES);
		return client.getPlayer();
	}

	public String getCurrentPlayerId(GoogleApiClient client) {
		return getCurrentPlayer(client).getPlayerId();
	}
}
