// Stand-in for Google Play games services: where a client registers for invitations.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;

public final class Invitations {

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		client.service(API_GAMES);
		client.setListener(OnInvitationReceivedListener.class, listener);
	}

	public void unregisterInvitationListener(GoogleApiClient client) {
		client.setListener(OnInvitationReceivedListener.class, null);
	}
}
