// Stand-in for Google Play games services: a match as one player saw it when it was read.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public final class TurnBasedMatch implements Parcelable {

	public static final int MATCH_STATUS_AUTO_MATCHING = 0;
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_EXPIRED = 3;
	public static final int MATCH_STATUS_CANCELED = 4;
	public static final int MATCH_TURN_STATUS_INVITED = 0;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	private final String mMatchId;
	private final int mStatus;
	private final int mTurnStatus;
	private final byte[] mData;
	private final byte[] mPreviousData;
	private final ArrayList<Participant> mParticipants;
	private final String mPendingParticipantId;
	private final int mAutoMatchSlots;
	private final boolean mCanRematch;

	TurnBasedMatch(String matchId, int status, int turnStatus, byte[] data, byte[] previousData, ArrayList<Participant> participants,
			String pendingParticipantId, int autoMatchSlots, boolean canRematch) {
		mMatchId = matchId;
		mStatus = status;
		mTurnStatus = turnStatus;
		mData = data;
		mPreviousData = previousData;
		mParticipants = participants;
		mPendingParticipantId = pendingParticipantId;
		mAutoMatchSlots = autoMatchSlots;
		mCanRematch = canRematch;
	}

	/** @return this: the match as read never changes */
	public TurnBasedMatch freeze() {
		return this;
	}

	public String getMatchId() {
		return mMatchId;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getTurnStatus() {
		return mTurnStatus;
	}

	public byte[] getData() {
		return mData;
	}

	public byte[] getPreviousMatchData() {
		return mPreviousData;
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<>(mParticipants);
	}

	/** @return the participant ids in turn order */
	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<>();
		for (Participant participant : mParticipants) ids.add(participant.getParticipantId());
		return ids;
	}

	/** @return the participant, or null if there is none with that id */
	public Participant getParticipant(String participantId) {
		for (Participant participant : mParticipants) {
			if (participant.getParticipantId().equals(participantId)) return participant;
		}
		return null;
	}

	/** @return whose turn it is, or null while the turn waits for an auto-matched player or the match is over */
	public String getPendingParticipantId() {
		return mPendingParticipantId;
	}

	public int getAvailableAutoMatchSlots() {
		return mAutoMatchSlots;
	}

	public boolean canRematch() {
		return mCanRematch;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMatchId);
	}
}
