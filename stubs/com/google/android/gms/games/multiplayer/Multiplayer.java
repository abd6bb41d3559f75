// Stand-in for Google Play games services: the extras of the multiplayer screens and of auto-match criteria.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {

	public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
	public static final String EXTRA_EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";
	/** the match chosen in the inbox screen */
	public static final String EXTRA_TURN_BASED_MATCH = "turn_based_match";
}
