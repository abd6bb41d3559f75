/*
 * Keeps turn-based multiplayer modules by identifier and passes their events to registered
 * listeners. Besides create, init and dispose it has no calls that reach backend operations. Every
 * other method loops over a snapshot of the copy-on-write listener list and hands the same
 * arguments to one listener method, in registration order. The create methods lack the fire prefix
 * but work the same way. No event method checks the module identifier against the registry, and a
 * listener that throws stops delivery to the listeners after it.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.IMultiplayerBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Turn-based multiplayer modules */
public class MultiplayerManager {

	private static final ModuleRegistry<MultiplayerBackend> sModules = new ModuleRegistry<MultiplayerBackend>("MultiplayerManager", MultiplayerBackend.class);
	/**
	 * Delivery iterates a snapshot, so a listener may unregister itself inside a callback without
	 * ConcurrentModificationException. A listener added during delivery first hears the next
	 * event.
	 */
	private static final CopyOnWriteArrayList<IMultiplayerBackendListener> sListeners = new CopyOnWriteArrayList<IMultiplayerBackendListener>();

	public static void configure(int callbackIndex) {
		sModules.configure(callbackIndex);
	}

	public static void create(String moduleIdentifier, String backendClassName, HashMap<String, String> backendData) {
		sModules.create(moduleIdentifier, backendClassName, backendData);
	}

	public static void init(String moduleIdentifier) {
		sModules.init(moduleIdentifier);
	}

	public static void dispose(String moduleIdentifier) {
		sModules.dispose(moduleIdentifier);
	}

	public static void registerBackendListener(IMultiplayerBackendListener listener) {
		// Registering a listener that is equal to one already present leaves a single entry, so
		// one unregister call removes it.
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(IMultiplayerBackendListener listener) {
		sListeners.remove(listener);
	}

	/**
	 * playerIdentifier is passed through as given; no state about the logged-in player is kept
	 * here.
	 */
	public static void fireOnLoginSuccess(String moduleIdentifier, String playerIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onLoginSuccess(moduleIdentifier, playerIdentifier);
	}

	public static void fireOnLoginFailure(String moduleIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onLoginFailure(moduleIdentifier);
	}

	public static void fireOnLogoutSuccess(String moduleIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onLogoutSuccess(moduleIdentifier);
	}

	public static void fireOnCloseUI(String moduleIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onCloseUI(moduleIdentifier);
	}

	/**
	 * Participants go out one call at a time, keyed by match and participant identifier.
	 * createTurnbasedMatch names participants only by identifier, the same kind passed here as
	 * participantIdentifier.
	 */
	public static void createMultiplayerParticipant(String moduleIdentifier, String matchIdentifier, String playerIdentifier, String participantIdentifier, String playerName, String avatarUrl) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onCreateMultiplayerParticipant(moduleIdentifier, matchIdentifier, playerIdentifier, participantIdentifier, playerName, avatarUrl);
	}

	/**
	 * activeParticipantIndex goes out unchecked against the length of participantIdentifiers. The
	 * array and data are the caller's references and are shared by every listener.
	 */
	public static void createTurnbasedMatch(String moduleIdentifier, String matchIdentifier, String[] participantIdentifiers, int activeParticipantIndex, MultiplayerTypes.MultiplayerMatchStatus status, byte[] data, boolean isRematch) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onCreateTurnbasedMatch(moduleIdentifier, matchIdentifier, participantIdentifiers, activeParticipantIndex, status, data, isRematch);
	}

	/**
	 * pngData is handed to each listener as the same array, so a listener that changes it changes
	 * what later listeners see.
	 */
	public static void createAvatar(String moduleIdentifier, String playerIdentifier, byte[] pngData) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onCreateAvatar(moduleIdentifier, playerIdentifier, pngData);
	}

	public static void fireOnStartTurnbasedGameSuccess(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onStartTurnbasedGameSuccess(moduleIdentifier, matchIdentifier);
	}

	/**
	 * cancelled is passed through unchanged and is the only detail of the failure.
	 */
	public static void fireOnStartTurnbasedGameFailure(String moduleIdentifier, boolean cancelled) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onStartTurnbasedGameFailure(moduleIdentifier, cancelled);
	}

	public static void fireOnResumeMatchSuccess(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onResumeMatchSuccess(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnResumeMatchFailure(String moduleIdentifier, boolean cancelled) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onResumeMatchFailure(moduleIdentifier, cancelled);
	}

	/**
	 * count is passed through as given. Zero still arrives as a success, separate from
	 * fireOnRequestResumableMatchesFailure.
	 */
	public static void fireOnRequestResumableMatchesSuccess(String moduleIdentifier, int count) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onRequestResumableMatchesSuccess(moduleIdentifier, count);
	}

	public static void fireOnRequestResumableMatchesFailure(String moduleIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onRequestResumableMatchesFailure(moduleIdentifier);
	}

	/**
	 * Each success and failure pair from here down carries only the match identifier, so listeners
	 * get no further detail on why a call failed.
	 */
	public static void fireOnSendTurndataSuccess(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onSendTurndataSuccess(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnSendTurndataFailure(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onSendTurndataFailure(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnFinishMatchSuccess(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onFinishMatchSuccess(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnFinishMatchFailure(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onFinishMatchFailure(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnLeaveMatchSuccess(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onLeaveMatchSuccess(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnLeaveMatchFailure(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onLeaveMatchFailure(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnCancelMatchSuccess(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onCancelMatchSuccess(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnCancelMatchFailure(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onCancelMatchFailure(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnRequestRematchSuccess(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onRequestRematchSuccess(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnRequestRematchFailure(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onRequestRematchFailure(moduleIdentifier, matchIdentifier);
	}

	/**
	 * Match events name only the match. Nothing here records which matches exist, so repeated or
	 * unknown identifiers go through unchanged.
	 */
	public static void fireOnMatchReceived(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onMatchReceived(moduleIdentifier, matchIdentifier);
	}

	public static void fireOnMatchRemoved(String moduleIdentifier, String matchIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onMatchRemoved(moduleIdentifier, matchIdentifier);
	}

	/**
	 * The parameter is named playerIdentifier here but invitationIdentifier in
	 * fireOnInvitationRemoved; both go through unchanged.
	 */
	public static void fireOnInvitationReceived(String moduleIdentifier, String playerIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onInvitationReceived(moduleIdentifier, playerIdentifier);
	}

	public static void fireOnInvitationRemoved(String moduleIdentifier, String invitationIdentifier) {
		for (IMultiplayerBackendListener listener : sListeners) listener.onInvitationRemoved(moduleIdentifier, invitationIdentifier);
	}
}
