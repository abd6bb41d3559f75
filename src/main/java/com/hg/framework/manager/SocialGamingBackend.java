/*
 * Declares the operations each social gaming backend must offer: login and logout, avatar image
 * loading, achievements, scores and leaderboards, player requests and quests. Every method returns
 * void, so a caller gets no result from the call itself. Because the interface extends
 * ModuleBackend, SocialGamingManager's registry can hold these backends as modules.
 */
package com.hg.framework.manager;

/** Backend of a {@link SocialGamingManager} module */
public interface SocialGamingBackend extends ModuleBackend {

	void login();

	void logout();

	void requestImage(String objectIdentifier, SocialGamingManager.ImageRequestType requestType, String imageURL);

	void unlockAchievement(String identifier, boolean sendNow);

	void setAchievementProgress(String identifier, int steps, boolean sendNow);

	void showAchievements();

	void requestAchievements();

	void sendScore(String identifier, long score);

	/**
	 * context and timescope choose the slice of the leaderboard using SocialGamingScore's enums.
	 */
	void requestScores(String identifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope, boolean includePlayerScoreOnly);

	void showLeaderboard(String identifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope);

	void showRequests();

	void sendRequest(SocialGamingRequest.RequestType type, byte[] content, byte[] iconData, String description);

	void getRequests(boolean incomingOnly);

	void acceptRequest(String identifier);

	void dismissRequest(String identifier);

	/** @param identifier a quest, or null or empty for all quests */
	void showQuests(String identifier);

	void loadQuests();

	void acceptQuest(String identifier);

	void claimQuest(String identifier, String rewardDescriptor);

	void sendQuestEvent(String identifier, int increment);
}
