// Stand-in for Google Play games services: a player of the games service.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {

	private final String mPlayerId;
	private final String mDisplayName;
	private final Uri mIconImageUri;

	Player(String playerId, String displayName, Uri iconImageUri) {
		mPlayerId = playerId;
		mDisplayName = displayName;
		mIconImageUri = iconImageUri;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public Uri getIconImageUri() {
		return mIconImageUri;
	}
}
