// Stand-in for Google Play games services: a participant's outcome of a finished match.
package com.google.android.gms.games.multiplayer;

/** The service checks that the participant is in the match; it keeps no outcomes. */
public final class ParticipantResult {

	public static final int MATCH_RESULT_WIN = 0;
	public static final int MATCH_RESULT_LOSS = 1;
	public static final int MATCH_RESULT_TIE = 2;
	public static final int MATCH_RESULT_NONE = 3;

	private final String mParticipantId;

	public ParticipantResult(String participantId, int result, int placing) {
		mParticipantId = participantId;
	}

	public String getParticipantId() {
		return mParticipantId;
	}
}
