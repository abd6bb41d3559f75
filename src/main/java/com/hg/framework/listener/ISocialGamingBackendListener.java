/*
 * Callbacks through which social gaming modules report player login and logout, loaded images,
 * achievements, leaderboard scores, requests between players, and quests. Each callback is tagged
 * with the module identifier. Most operations come in success and failure pairs, and the failure
 * repeats the identifier or score it was for.
 */
package com.hg.framework.listener;

import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingManager.ImageRequestType;
import com.hg.framework.manager.SocialGamingRequest;
import com.hg.framework.manager.SocialGamingScore;

import java.util.ArrayList;

/** Events of the {@link com.hg.framework.manager.SocialGamingManager} modules */
public interface ISocialGamingBackendListener {

	void onCreatePlayer(String moduleIdentifier, String playerIdentifier, String playerName, String avatarUrl);

	void onLogin(String moduleIdentifier, String playerIdentifier);

	void onLoginFailed(String moduleIdentifier);

	void onLogout(String moduleIdentifier);

	void onSocialGamingUIClosed(String moduleIdentifier);

	/**
	 * objectIdentifier names what the image belongs to and requestType which kind was asked for.
	 * width, height and pngData describe the image.
	 */
	void onImageLoaded(String moduleIdentifier, String objectIdentifier, ImageRequestType requestType, int width, int height, byte[] pngData);

	void onAchievementSubmitted(String moduleIdentifier, String achievementIdentifier);

	void onAchievementUnlocked(String moduleIdentifier, String achievementIdentifier);

	void onFailedToSubmitAchievement(String moduleIdentifier, String achievementIdentifier);

	/**
	 * Delivers the whole list in one call, not one call per achievement.
	 */
	void onAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements);

	void onFailedToReceiveAchievements(String moduleIdentifier);

	void onScoreSubmitted(String moduleIdentifier, String leaderboardIdentifier, long score);

	void onFailedToSubmitScore(String moduleIdentifier, String leaderboardIdentifier, long score);

	/**
	 * Scores arrive as one list for the named leaderboard.
	 */
	void onScoresReceived(String moduleIdentifier, String leaderboardIdentifier, ArrayList<SocialGamingScore> scores);

	void onFailedToReceiveScores(String moduleIdentifier, String leaderboardIdentifier);

	void onRequestSent(String moduleIdentifier);

	/**
	 * cancelled tells a cancel by the user apart from other failures.
	 */
	void onFailedToSendRequest(String moduleIdentifier, boolean cancelled);

	/**
	 * incoming picks between the two request lists. The same flag comes back with the failure.
	 */
	void onReceivedRequests(String moduleIdentifier, boolean incoming, ArrayList<SocialGamingRequest> requests);

	void onFailedToReceiveRequests(String moduleIdentifier, boolean incoming);

	void onRequestAccepted(String moduleIdentifier, String requestIdentifier);

	void onFailedToAcceptRequest(String moduleIdentifier, String requestIdentifier);

	void onRequestDismissed(String moduleIdentifier, String requestIdentifier);

	void onFailedToDismissRequest(String moduleIdentifier, String requestIdentifier);

	void onRequestReceived(String moduleIdentifier, SocialGamingRequest request);

	void onRequestRemoved(String moduleIdentifier, String requestIdentifier);

	/**
	 * silent is passed through together with the selected requests.
	 */
	void onRequestsSelected(String moduleIdentifier, ArrayList<SocialGamingRequest> requests, boolean silent);

	/**
	 * Progress is currentProgress out of targetProgress for the given milestone. The two
	 * timestamps give the quest's start and end, state is an int code, and rewardData holds raw
	 * bytes.
	 */
	void onQuestReceived(String moduleIdentifier, String questIdentifier, String name, String description, String milestoneIdentifier, long currentProgress, long targetProgress, String iconUrl, String bannerUrl, long startTimestamp, long endTimestamp, int state, byte[] rewardData);

	void onQuestsLoaded(String moduleIdentifier);

	void onFailedToLoadQuests(String moduleIdentifier);

	void onQuestAccepted(String moduleIdentifier, String questIdentifier);

	void onFailedToAcceptQuest(String moduleIdentifier, String questIdentifier);

	/**
	 * Carries the completed milestone, just as onFailedToClaimQuest() carries the one whose claim
	 * failed.
	 */
	void onQuestCompleted(String moduleIdentifier, String questIdentifier, String milestoneIdentifier);

	void onQuestClaimed(String moduleIdentifier, String questIdentifier);

	void onFailedToClaimQuest(String moduleIdentifier, String questIdentifier, String milestoneIdentifier);
}
