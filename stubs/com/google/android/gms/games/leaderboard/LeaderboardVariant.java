// Stand-in for Google Play games services: collections and time spans of leaderboards.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {

	public static final int COLLECTION_PUBLIC = 0;
	public static final int COLLECTION_SOCIAL = 1;
	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int TIME_SPAN_ALL_TIME = 2;
}
