package com.hg.framework.manager;

/**
 * An achievement of the game with its state at the store. Progress is counted in the game's steps
 * (totalProgress) and in the store's steps (remoteTotalProgress), which may differ.
 */
public class SocialGamingAchievement {

	public enum AchievementType {
		/** unlocked at once */
		DEFAULT,
		/** unlocked when all steps are done */
		INCREMENTAL
	}

	public final String localIdentifier;
	public final String remoteIdentifier;
	public final AchievementType achievementType;
	public final int totalProgress;

	public boolean isUnlocked;
	public int currentProgress;
	public int remoteProgress;
	public int remoteTotalProgress;

	public SocialGamingAchievement(String localIdentifier, String remoteIdentifier, AchievementType achievementType, int totalProgress) {
		this.localIdentifier = localIdentifier;
		this.remoteIdentifier = remoteIdentifier;
		this.achievementType = achievementType;
		this.totalProgress = totalProgress;
		clear();
	}

	/** Forgets the state loaded from the store; the definition stays. */
	public void clear() {
		isUnlocked = false;
		currentProgress = 0;
		remoteProgress = 0;
		remoteTotalProgress = totalProgress;
	}
}
