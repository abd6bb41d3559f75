/*
 * Static front for social gaming modules. Lifecycle calls are forwarded to one shared
 * ModuleRegistry of SocialGamingBackend instances, and each fireOn method relays a backend event
 * to every registered ISocialGamingBackendListener. No backend operation is called from here; the
 * class only handles the module lifecycle and the fan-out of events. Each event is delivered
 * synchronously on the calling thread, one listener after another in registration order.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.ISocialGamingBackendListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Social gaming modules: player, achievements, leaderboards, requests and quests */
public class SocialGamingManager {

	/**
	 * One registry for the whole process, created at class load with a name and the backend
	 * interface; configure, create, init and dispose below pass their arguments to it unchanged.
	 */
	private static final ModuleRegistry<SocialGamingBackend> sModules = new ModuleRegistry<SocialGamingBackend>("SocialGamingManager", SocialGamingBackend.class);
	/**
	 * Copy-on-write: each for-each loop below iterates a snapshot, so a listener that registers or
	 * unregisters during delivery does not disturb the current loop and raises no
	 * ConcurrentModificationException; the change applies from the next event.
	 */
	private static final CopyOnWriteArrayList<ISocialGamingBackendListener> sListeners = new CopyOnWriteArrayList<ISocialGamingBackendListener>();

	/**
	 * The callback index goes straight to the registry; what it selects is decided there.
	 */
	public static void configure(int callbackIndex) {
		sModules.configure(callbackIndex);
	}

	/**
	 * backendClassName and backendData reach the registry unchanged, and the manager itself keeps
	 * no per-module state.
	 */
	public static void create(String moduleIdentifier, String backendClassName, HashMap<String, String> backendData) {
		sModules.create(moduleIdentifier, backendClassName, backendData);
	}

	public static void init(String moduleIdentifier) {
		sModules.init(moduleIdentifier);
	}

	public static void dispose(String moduleIdentifier) {
		sModules.dispose(moduleIdentifier);
	}

	public static void registerBackendListener(ISocialGamingBackendListener listener) {
		// addIfAbsent compares with equals, so registering the same listener twice still gives one
		// delivery per event.
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(ISocialGamingBackendListener listener) {
		// Removing a listener that was never registered changes nothing; the boolean result of
		// remove is ignored.
		sListeners.remove(listener);
	}

	/** What an image is requested for */
	public enum ImageRequestType {
		/** the picture of a player */
		AVATAR
	}

	/**
	 * Like every fireOn method, this loops over the listeners in registration order. If one
	 * listener throws, the exception leaves this method and the listeners after it miss the event.
	 */
	public static void fireOnCreatePlayer(String moduleIdentifier, String playerIdentifier, String playerName, String avatarUrl) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onCreatePlayer(moduleIdentifier, playerIdentifier, playerName, avatarUrl);
	}

	public static void fireOnLogin(String moduleIdentifier, String playerIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onLogin(moduleIdentifier, playerIdentifier);
	}

	public static void fireOnLoginFailed(String moduleIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onLoginFailed(moduleIdentifier);
	}

	public static void fireOnLogout(String moduleIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onLogout(moduleIdentifier);
	}

	public static void fireOnSocialGamingUIClosed(String moduleIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onSocialGamingUIClosed(moduleIdentifier);
	}

	/**
	 * pngData is handed to every listener as the same array, not a copy, so a listener that
	 * changes its bytes changes them for the listeners after it.
	 */
	public static void fireOnImageLoaded(String moduleIdentifier, String objectIdentifier, ImageRequestType requestType, int width, int height, byte[] pngData) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onImageLoaded(moduleIdentifier, objectIdentifier, requestType, width, height, pngData);
	}

	public static void fireOnAchievementSubmitted(String moduleIdentifier, String achievementIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onAchievementSubmitted(moduleIdentifier, achievementIdentifier);
	}

	public static void fireOnAchievementUnlocked(String moduleIdentifier, String achievementIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onAchievementUnlocked(moduleIdentifier, achievementIdentifier);
	}

	public static void fireOnFailedToSubmitAchievement(String moduleIdentifier, String achievementIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToSubmitAchievement(moduleIdentifier, achievementIdentifier);
	}

	/**
	 * The same ArrayList instance reaches each listener, neither copied nor wrapped, so a change
	 * made by one listener is seen by the later ones.
	 */
	public static void fireOnAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onAchievementsReceived(moduleIdentifier, achievements);
	}

	public static void fireOnFailedToReceiveAchievements(String moduleIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToReceiveAchievements(moduleIdentifier);
	}

	public static void fireOnScoreSubmitted(String moduleIdentifier, String leaderboardIdentifier, long score) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onScoreSubmitted(moduleIdentifier, leaderboardIdentifier, score);
	}

	/**
	 * Carries the failed score together with the leaderboard identifier, just as
	 * fireOnScoreSubmitted does for a success.
	 */
	public static void fireOnFailedToSubmitScore(String moduleIdentifier, String leaderboardIdentifier, long score) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToSubmitScore(moduleIdentifier, leaderboardIdentifier, score);
	}

	public static void fireOnScoresReceived(String moduleIdentifier, String leaderboardIdentifier, ArrayList<SocialGamingScore> scores) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onScoresReceived(moduleIdentifier, leaderboardIdentifier, scores);
	}

	public static void fireOnFailedToReceiveScores(String moduleIdentifier, String leaderboardIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToReceiveScores(moduleIdentifier, leaderboardIdentifier);
	}

	public static void fireOnRequestSent(String moduleIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onRequestSent(moduleIdentifier);
	}

	/**
	 * cancelled is forwarded exactly as the backend sets it; this method does not interpret it.
	 */
	public static void fireOnFailedToSendRequest(String moduleIdentifier, boolean cancelled) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToSendRequest(moduleIdentifier, cancelled);
	}

	/**
	 * incoming is forwarded alongside the list, and as in the other list events, all listeners
	 * share that one list object.
	 */
	public static void fireOnReceivedRequests(String moduleIdentifier, boolean incoming, ArrayList<SocialGamingRequest> requests) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onReceivedRequests(moduleIdentifier, incoming, requests);
	}

	public static void fireOnFailedToReceiveRequests(String moduleIdentifier, boolean incoming) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToReceiveRequests(moduleIdentifier, incoming);
	}

	public static void fireOnRequestAccepted(String moduleIdentifier, String requestIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onRequestAccepted(moduleIdentifier, requestIdentifier);
	}

	public static void fireOnFailedToAcceptRequest(String moduleIdentifier, String requestIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToAcceptRequest(moduleIdentifier, requestIdentifier);
	}

	public static void fireOnRequestDismissed(String moduleIdentifier, String requestIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onRequestDismissed(moduleIdentifier, requestIdentifier);
	}

	public static void fireOnFailedToDismissRequest(String moduleIdentifier, String requestIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToDismissRequest(moduleIdentifier, requestIdentifier);
	}

	public static void fireOnRequestReceived(String moduleIdentifier, SocialGamingRequest request) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onRequestReceived(moduleIdentifier, request);
	}

	public static void fireOnRequestRemoved(String moduleIdentifier, String requestIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onRequestRemoved(moduleIdentifier, requestIdentifier);
	}

	/**
	 * silent is forwarded unchanged together with the shared list of selected requests.
	 */
	public static void fireOnRequestsSelected(String moduleIdentifier, ArrayList<SocialGamingRequest> requests, boolean silent) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onRequestsSelected(moduleIdentifier, requests, silent);
	}

	/**
	 * Relays every quest field one to one; state stays a raw int and rewardData stays raw bytes,
	 * both passed through without conversion or copying.
	 */
	public static void fireOnQuestReceived(String moduleIdentifier, String questIdentifier, String name, String description, String milestoneIdentifier, long currentProgress, long targetProgress, String iconUrl, String bannerUrl, long startTimestamp, long endTimestamp, int state, byte[] rewardData) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onQuestReceived(moduleIdentifier, questIdentifier, name, description, milestoneIdentifier, currentProgress, targetProgress, iconUrl, bannerUrl, startTimestamp, endTimestamp, state, rewardData);
	}

	/**
	 * Carries only the module identifier with no quest data, and this method imposes no order
	 * relative to fireOnQuestReceived.
	 */
	public static void fireOnQuestsLoaded(String moduleIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onQuestsLoaded(moduleIdentifier);
	}

	public static void fireOnFailedToLoadQuests(String moduleIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToLoadQuests(moduleIdentifier);
	}

	public static void fireOnQuestAccepted(String moduleIdentifier, String questIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onQuestAccepted(moduleIdentifier, questIdentifier);
	}

	public static void fireOnFailedToAcceptQuest(String moduleIdentifier, String questIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToAcceptQuest(moduleIdentifier, questIdentifier);
	}

	public static void fireOnQuestCompleted(String moduleIdentifier, String questIdentifier, String milestoneIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onQuestCompleted(moduleIdentifier, questIdentifier, milestoneIdentifier);
	}

	public static void fireOnQuestClaimed(String moduleIdentifier, String questIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onQuestClaimed(moduleIdentifier, questIdentifier);
	}

	/**
	 * Unlike fireOnQuestClaimed, the failure also carries the milestone identifier.
	 */
	public static void fireOnFailedToClaimQuest(String moduleIdentifier, String questIdentifier, String milestoneIdentifier) {
		for (ISocialGamingBackendListener listener : sListeners) listener.onFailedToClaimQuest(moduleIdentifier, questIdentifier, milestoneIdentifier);
	}
}
