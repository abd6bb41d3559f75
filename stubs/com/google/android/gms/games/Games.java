// Stand-in for Google Play games services: entry points of the games APIs.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshots;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;

public final class Games {

	/** The ids of the players chosen in the select-opponents screen */
	public static final String EXTRA_PLAYER_IDS = "players";

	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Requests Requests = new Requests();
	public static final Quests Quests = new Quests();
	public static final Events Events = new Events();
	public static final Snapshots Snapshots = new Snapshots();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
	public static final Invitations Invitations = new Invitations();

	/** The stand-in shows no pop-ups; the call only needs a connected client. */
	public static void setGravityForPopups(GoogleApiClient client, int gravity) {
		client.service(API_GAMES);
	}
}
