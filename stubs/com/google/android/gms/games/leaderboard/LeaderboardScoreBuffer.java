// Stand-in for Google Play games services: loaded leaderboard scores.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore> {

	LeaderboardScoreBuffer(List<LeaderboardScore> items) {
		super(items);
	}
}
