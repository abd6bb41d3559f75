// Stand-in for Google Play games services: loaded quests.
package com.google.android.gms.games.quest;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class QuestBuffer extends DataBuffer<Quest> {

	QuestBuffer(List<Quest> items) {
		super(items);
	}
}
