// Stand-in for Google Play games services: a player's place in a match.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public final class Participant {

	public static final int STATUS_NOT_INVITED_YET = 0;
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_JOINED = 2;
	public static final int STATUS_DECLINED = 3;
	public static final int STATUS_LEFT = 4;
	public static final int STATUS_FINISHED = 5;
	public static final int STATUS_UNRESPONSIVE = 6;

	private final String mParticipantId;
	private final Player mPlayer;
	private final int mStatus;

	public Participant(String participantId, Player player, int status) {
		mParticipantId = participantId;
		mPlayer = player;
		mStatus = status;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Throws on a null player here, unlike Play games services, where anonymous participants still
	 * have names.
	 */
	public String getDisplayName() {
		return mPlayer.getDisplayName();
	}

	public Uri getIconImageUri() {
		return mPlayer.getIconImageUri();
	}
}
