// Stand-in for Google Play games services: a quest as the signed-in player sees it.
package com.google.android.gms.games.quest;

public interface Quest {

	int STATE_UPCOMING = 1;
	int STATE_OPEN = 2;
	int STATE_ACCEPTED = 3;
	int STATE_COMPLETED = 4;
	int STATE_EXPIRED = 5;
	int STATE_FAILED = 6;
	int[] QUEST_STATE_ALL = {STATE_UPCOMING, STATE_OPEN, STATE_ACCEPTED, STATE_COMPLETED, STATE_EXPIRED, STATE_FAILED};

	String getQuestId();

	String getName();

	String getDescription();

	Milestone getCurrentMilestone();

	String getIconImageUrl();

	String getBannerImageUrl();

	long getStartTimestamp();

	long getEndTimestamp();

	int getState();
}
