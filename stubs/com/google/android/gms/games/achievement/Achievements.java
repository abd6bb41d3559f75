// Stand-in for Google Play games services: the achievements of the console file, with each player's steps kept in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;

/**
 * Console entries: achievement.ID.name, and achievement.ID.steps for an incremental one. A
 * standard achievement counts as one step. Calls for an unknown achievement change nothing.
 */
public final class Achievements {

	public static final class LoadAchievementsResult extends Result {
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(int statusCode, AchievementBuffer achievements) {
			super(statusCode);
			mAchievements = achievements;
		}

		public AchievementBuffer getAchievements() {
			return mAchievements;
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public void unlock(GoogleApiClient client, String id) {
		record(client, id, totalSteps(client.service(API_GAMES), id));
	}

	/** Sets the steps of an incremental achievement; they never go down. */
	public void setSteps(GoogleApiClient client, String id, int numSteps) {
		GamesService service = client.service(API_GAMES);
		if (service.console("achievement." + id + ".steps") != null) {
			record(client, id, Math.min(numSteps, totalSteps(service, id)));
		}
	}

	/**
	 * forceReload is ignored: each load builds the list again from the console entries and the
	 * steps held in memory.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		GamesService service = client.service(API_GAMES);
		HashMap<String, Integer> steps = steps(service);
		ArrayList<Achievement> list = new ArrayList<>();
		if (service.offline) {
			return new PendingResult<>(new LoadAchievementsResult(GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA, new AchievementBuffer(list)));
		}
		for (String id : service.consoleIds("achievement")) {
			Integer done = steps.get(client.getPlayer().getPlayerId() + "/" + id);
			int total = totalSteps(service, id);
			int current = done == null ? 0 : done;
			// Each console entry comes out either revealed or unlocked, so this stub never reports
			// a hidden achievement as the real service can.
			list.add(new Achievement(id, service.console("achievement." + id + ".name"),
					service.console("achievement." + id + ".steps") != null ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
					current >= total ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, total, current));
		}
		return new PendingResult<>(new LoadAchievementsResult(GamesStatusCodes.STATUS_OK, new AchievementBuffer(list)));
	}

	/** @return the steps to unlock, 1 for a standard achievement, 0 for an unknown one */
	private static int totalSteps(GamesService service, String id) {
		if (service.console("achievement." + id + ".name") == null) return 0;
		String steps = service.console("achievement." + id + ".steps");
		return steps == null ? 1 : Integer.parseInt(steps.trim());
	}

	private static HashMap<String, Integer> steps(GamesService service) {
		return service.area(Achievements.class, new HashMap<>());
	}

	private static void record(GoogleApiClient client, String id, int numSteps) {
		HashMap<String, Integer> steps = steps(client.getService());
		String key = client.getPlayer().getPlayerId() + "/" + id;
		synchronized (steps) {
			Integer old = steps.get(key);
			if (numSteps > 0 && (old == null || old < numSteps)) steps.put(key, numSteps);
		}
	}
}
