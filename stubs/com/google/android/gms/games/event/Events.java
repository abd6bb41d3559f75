// Stand-in for Google Play games services: events counted per player; quests follow them.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public final class Events {

	public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
		Games.Quests.countEvent(client, eventId, incrementAmount);
	}
}
