// Stand-in for Google Play games services: what a new match is created with.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public final class TurnBasedMatchConfig {

	final ArrayList<String> invitedPlayers;
	final Bundle autoMatchCriteria;
	final int variant;

	private TurnBasedMatchConfig(Builder builder) {
		invitedPlayers = builder.mInvitedPlayers;
		autoMatchCriteria = builder.mAutoMatchCriteria;
		variant = builder.mVariant;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private final ArrayList<String> mInvitedPlayers = new ArrayList<>();
		private Bundle mAutoMatchCriteria;
		private int mVariant = -1;

		/** @param playerIds the players to invite; null adds none */
		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			if (playerIds != null) mInvitedPlayers.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			mAutoMatchCriteria = autoMatchCriteria;
			return this;
		}

		/**
		 * Any value is taken here; Play games services accepts only -1 (any variant) or a positive
		 * variant and throws otherwise.
		 */
		public Builder setVariant(int variant) {
			mVariant = variant;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(this);
		}
	}
}
