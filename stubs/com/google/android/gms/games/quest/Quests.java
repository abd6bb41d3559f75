// Stand-in for Google Play games services: the quests of the console file, with each player's progress kept in memory.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.GamesStatusCodes;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;

/**
 * Console entries: quest.ID.name, .description, .event (the event it counts), .target (the count
 * to reach), .reward (the reward data) and .days (how long it runs from the start of the service,
 * 7 if not given; it does not expire). Only the events counted after the player accepted the quest go towards it.
 */
public final class Quests {

	private static final long DAY = 24L * 60 * 60 * 1000;

	public static final class AcceptQuestResult extends Result {
		private final Quest mQuest;

		AcceptQuestResult(int statusCode, Quest quest) {
			super(statusCode);
			mQuest = quest;
		}

		public Quest getQuest() {
			return mQuest;
		}
	}

	public static final class ClaimMilestoneResult extends Result {
		private final Quest mQuest;

		ClaimMilestoneResult(int statusCode, Quest quest) {
			super(statusCode);
			mQuest = quest;
		}

		public Quest getQuest() {
			return mQuest;
		}

		public Milestone getMilestone() {
			return mQuest == null ? null : mQuest.getCurrentMilestone();
		}
	}

	public static final class LoadQuestsResult extends Result {
		private final QuestBuffer mQuests;

		LoadQuestsResult(QuestBuffer quests) {
			super(GamesStatusCodes.STATUS_OK);
			mQuests = quests;
		}

		public QuestBuffer getQuests() {
			return mQuests;
		}
	}

	/** The players' progress: event counts, the count at which each quest was accepted, claimed quests (keys "player/id") */
	private static final class Progress {
		final long start = System.currentTimeMillis();
		final HashMap<String, Long> events = new HashMap<>();
		final HashMap<String, Long> accepted = new HashMap<>();
		final HashSet<String> claimed = new HashSet<>();
	}

	public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder, boolean forceReload) {
		// The sortOrder and forceReload arguments are ignored: quests come back in console order,
		// while the library sorts them by the given order.
		GamesService service = client.service(API_GAMES);
		ArrayList<Quest> quests = new ArrayList<>();
		synchronized (service) {
			for (String id : service.consoleIds("quest")) {
				Quest quest = quest(service, client.getPlayer().getPlayerId(), id);
				for (int state : questSelectors) {
					if (quest.getState() == state) quests.add(quest);
				}
			}
		}
		return new PendingResult<>(new LoadQuestsResult(new QuestBuffer(quests)));
	}

	public PendingResult<AcceptQuestResult> accept(GoogleApiClient client, String questId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			if (service.console("quest." + questId + ".name") == null || quest(service, me, questId).getState() != Quest.STATE_OPEN) {
				return new PendingResult<>(new AcceptQuestResult(GamesStatusCodes.STATUS_QUEST_NOT_OPEN, null));
			}
			progress(service).accepted.put(me + "/" + questId, count(service, me, service.console("quest." + questId + ".event")));
			return new PendingResult<>(new AcceptQuestResult(GamesStatusCodes.STATUS_OK, quest(service, me, questId)));
		}
	}

	public PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			if (service.console("quest." + questId + ".name") == null
					|| quest(service, me, questId).getCurrentMilestone().getState() != Milestone.STATE_COMPLETED_NOT_CLAIMED
					|| !quest(service, me, questId).getCurrentMilestone().getMilestoneId().equals(milestoneId)) {
				return new PendingResult<>(new ClaimMilestoneResult(GamesStatusCodes.STATUS_MILESTONE_NOT_CLAIMABLE, null));
			}
			progress(service).claimed.add(me + "/" + questId);
			return new PendingResult<>(new ClaimMilestoneResult(GamesStatusCodes.STATUS_OK, quest(service, me, questId)));
		}
	}

	public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("states", questSelectors);
	}

	public Intent getQuestIntent(GoogleApiClient client, String questId) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SHOW_QUEST").putExtra("quest_id", questId);
	}

	public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
		client.service(API_GAMES);
		client.setListener(QuestUpdateListener.class, listener);
	}

	public void unregisterQuestUpdateListener(GoogleApiClient client) {
		client.setListener(QuestUpdateListener.class, null);
	}

	/** Counts an event for the signed-in player and tells the player's clients of the quests it completes. */
	public void countEvent(GoogleApiClient client, String eventId, int amount) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			ArrayList<String> open = new ArrayList<>();
			for (String id : service.consoleIds("quest")) {
				if (eventId.equals(service.console("quest." + id + ".event")) && quest(service, me, id).getState() == Quest.STATE_ACCEPTED) open.add(id);
			}
			progress(service).events.put(me + "/" + eventId, count(service, me, eventId) + amount);
			for (String id : open) {
				Quest quest = quest(service, me, id);
				if (quest.getState() == Quest.STATE_COMPLETED) {
					service.tell(me, null, QuestUpdateListener.class, listener -> listener.onQuestCompleted(quest));
				}
			}
		}
	}

	private static Quest quest(GamesService service, String playerId, String id) {
		Progress progress = progress(service);
		final String key = playerId + "/" + id;
		long target = Long.parseLong(service.console("quest." + id + ".target").trim());
		String days = service.console("quest." + id + ".days");
		long end = progress.start + (days == null ? 7 : Long.parseLong(days.trim())) * DAY;
		Long base = progress.accepted.get(key);
		long done = base == null ? 0 : Math.min(target, count(service, playerId, service.console("quest." + id + ".event")) - base);
		final int state;
		final int milestoneState;
		// Only open, accepted and completed states come out of this stub; the library also reports
		// upcoming, expired and failed quests.
		if (base == null) {
			state = Quest.STATE_OPEN;
			milestoneState = Milestone.STATE_NOT_STARTED;
		} else if (done >= target) {
			state = Quest.STATE_COMPLETED;
			milestoneState = progress.claimed.contains(key) ? Milestone.STATE_CLAIMED : Milestone.STATE_COMPLETED_NOT_CLAIMED;
		} else {
			state = Quest.STATE_ACCEPTED;
			milestoneState = Milestone.STATE_NOT_COMPLETED;
		}
		String reward = service.console("quest." + id + ".reward");
		Milestone milestone = new Milestone(id + "-m1", done, target, reward == null ? null : reward.getBytes(Charset.forName("UTF-8")), milestoneState);
		return new QuestEntity(id, service.console("quest." + id + ".name"), service.console("quest." + id + ".description"), milestone, progress.start, end, state);
	}

	private static long count(GamesService service, String playerId, String eventId) {
		Long count = progress(service).events.get(playerId + "/" + eventId);
		return count == null ? 0 : count;
	}

	private static Progress progress(GamesService service) {
		return service.area(Quests.class, new Progress());
	}
}
