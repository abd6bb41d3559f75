// Stand-in for Google Play games services: leaderboards kept in memory; higher scores rank first.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;

/**
 * A leaderboard exists once a score was submitted to it. The stand-in knows no friends list, so
 * the social collection holds the same players as the public one.
 */
public final class Leaderboards {

	private static final long DAY = 24L * 60 * 60 * 1000;

	public static final class LoadScoresResult extends Result {
		private final LeaderboardScoreBuffer mScores;

		LoadScoresResult(LeaderboardScoreBuffer scores) {
			// The status is always STATUS_OK, even while the service is marked offline, whereas
			// the real service can answer with network errors.
			super(GamesStatusCodes.STATUS_OK);
			mScores = scores;
		}

		public LeaderboardScoreBuffer getScores() {
			return mScores;
		}
	}

	private static final class Submission {
		final String playerId;
		final long score;
		final long time = System.currentTimeMillis();

		Submission(String playerId, long score) {
			this.playerId = playerId;
			this.score = score;
		}
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		ArrayList<Submission> board = board(client.service(API_GAMES), leaderboardId);
		synchronized (board) {
			board.add(new Submission(client.getPlayer().getPlayerId(), score));
		}
	}

	/** Loads up to maxResults of the players' best scores in the time span, with the signed-in player in the middle. */
	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults) {
		GamesService service = client.service(API_GAMES);
		// Daily and weekly spans are rolling windows of 24 hours and 7 days back from now, whereas
		// the real service resets them at fixed times.
		long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY
				: span == LeaderboardVariant.TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
		HashMap<String, Long> best = new HashMap<>();
		ArrayList<Submission> board = board(service, leaderboardId);
		synchronized (board) {
			for (Submission submission : board) {
				Long old = best.get(submission.playerId);
				if (submission.time >= since && (old == null || old < submission.score)) best.put(submission.playerId, submission.score);
			}
		}
		ArrayList<Map.Entry<String, Long>> ranked = new ArrayList<>(best.entrySet());
		Collections.sort(ranked, new Comparator<Map.Entry<String, Long>>() {
			@Override
			public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		int me = 0;
		while (me < ranked.size() && !ranked.get(me).getKey().equals(client.getPlayer().getPlayerId())) me++;
		int from = me == ranked.size() ? 0 : Math.max(0, Math.min(me - maxResults / 2, ranked.size() - maxResults));
		ArrayList<LeaderboardScore> scores = new ArrayList<>();
		for (Map.Entry<String, Long> entry : ranked.subList(from, Math.min(ranked.size(), from + maxResults))) {
			scores.add(new LeaderboardScore(service.player(entry.getKey()), entry.getValue()));
		}
		return new PendingResult<>(new LoadScoresResult(new LeaderboardScoreBuffer(scores)));
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	private static ArrayList<Submission> board(GamesService service, String leaderboardId) {
		HashMap<String, ArrayList<Submission>> boards = service.area(Leaderboards.class, new HashMap<>());
		synchronized (boards) {
			if (!boards.containsKey(leaderboardId)) boards.put(leaderboardId, new ArrayList<>());
			return boards.get(leaderboardId);
		}
	}
}
