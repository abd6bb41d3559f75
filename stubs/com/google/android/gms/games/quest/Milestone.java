// Stand-in for Google Play games services: the goal of a quest and the player's progress on it.
package com.google.android.gms.games.quest;

/**
 * Holds fixed progress values for one milestone; unlike Play Games, where Milestone is an
 * interface, it is a final class without getEventId.
 */
public final class Milestone {

	public static final int STATE_NOT_STARTED = 1;
	public static final int STATE_NOT_COMPLETED = 2;
	public static final int STATE_COMPLETED_NOT_CLAIMED = 3;
	public static final int STATE_CLAIMED = 4;

	private final String mMilestoneId;
	private final long mCurrentProgress;
	private final long mTargetProgress;
	private final byte[] mRewardData;
	private final int mState;

	Milestone(String milestoneId, long currentProgress, long targetProgress, byte[] rewardData, int state) {
		mMilestoneId = milestoneId;
		mCurrentProgress = currentProgress;
		mTargetProgress = targetProgress;
		mRewardData = rewardData;
		mState = state;
	}

	public String getMilestoneId() {
		return mMilestoneId;
	}

	public long getCurrentProgress() {
		return mCurrentProgress;
	}

	public long getTargetProgress() {
		return mTargetProgress;
	}

	public byte[] getCompletionRewardData() {
		return mRewardData;
	}

	public int getState() {
		return mState;
	}
}
