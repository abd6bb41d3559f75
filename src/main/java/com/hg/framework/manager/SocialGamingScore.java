package com.hg.framework.manager;

/** One entry of a leaderboard */
public class SocialGamingScore {

	/** Whose scores a leaderboard request covers */
	public enum Context {
		Global,
		Friends,
		UserOnly
	}

	/** The time span a leaderboard request covers */
	public enum Timescope {
		Day,
		Week,
		AllTime
	}

	public final String playerIdentifier;
	public final String playerName;
	public final long score;

	public SocialGamingScore(String playerIdentifier, String playerName, long score) {
		this.playerIdentifier = playerIdentifier;
		this.playerName = playerName;
		this.score = score;
	}
}
