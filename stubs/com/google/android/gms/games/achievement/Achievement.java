// Stand-in for Google Play games services: an achievement with the signed-in player's progress.
package com.google.android.gms.games.achievement;

public final class Achievement {

	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String mAchievementId;
	private final String mName;
	private final int mType;
	private final int mState;
	private final int mTotalSteps;
	private final int mCurrentSteps;

	Achievement(String achievementId, String name, int type, int state, int totalSteps, int currentSteps) {
		mAchievementId = achievementId;
		mName = name;
		mType = type;
		mState = state;
		mTotalSteps = totalSteps;
		mCurrentSteps = currentSteps;
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public int getState() {
		return mState;
	}

	/**
	 * These step getters also answer for standard achievements, where the real ones apply only to
	 * incremental achievements.
	 */
	public int getTotalSteps() {
		return mTotalSteps;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}
}
