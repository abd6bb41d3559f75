// Stand-in for Google Play games services: told when the signed-in player completes a quest.
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {

	void onQuestCompleted(Quest quest);
}
