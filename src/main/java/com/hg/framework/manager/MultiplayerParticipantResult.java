/*
 * Holds one participant's outcome of a finished match: a participant id, a MultiplayerTypes result
 * value and an int rank. All three are fixed by the constructor in final fields and are only read
 * back through the getters.
 */
package com.hg.framework.manager;

/** The outcome of a finished match for one participant */
public class MultiplayerParticipantResult {

	private final String mParticipantId;
	private final MultiplayerTypes.MultiplayerMatchResult mResult;
	private final int mRank;

	public MultiplayerParticipantResult(String participantId, MultiplayerTypes.MultiplayerMatchResult result, int rank) {
		mParticipantId = participantId;
		mResult = result;
		mRank = rank;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public MultiplayerTypes.MultiplayerMatchResult getResult() {
		return mResult;
	}

	public int getRank() {
		return mRank;
	}
}
