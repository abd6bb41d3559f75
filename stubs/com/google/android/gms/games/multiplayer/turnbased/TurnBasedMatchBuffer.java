// Stand-in for Google Play games services: loaded matches.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class TurnBasedMatchBuffer extends DataBuffer<TurnBasedMatch> {

	TurnBasedMatchBuffer(List<TurnBasedMatch> items) {
		super(items);
	}
}
