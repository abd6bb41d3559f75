/*
 * Callbacks through which multiplayer modules report login and logout and the steps of a
 * turn-based match: start, resume, send turn, finish, leave, cancel and rematch. They also report
 * incoming and removed matches, invitations, and the UI closing. Match, participant and avatar
 * data come through the onCreate... calls. These are keyed by identifiers that the other events
 * then refer to.
 */
package com.hg.framework.listener;

import com.hg.framework.manager.MultiplayerTypes;

/** Events of the {@link com.hg.framework.manager.MultiplayerManager} modules */
public interface IMultiplayerBackendListener {

	void onLoginSuccess(String moduleIdentifier, String playerIdentifier);

	void onLoginFailure(String moduleIdentifier);

	void onLogoutSuccess(String moduleIdentifier);

	void onCloseUI(String moduleIdentifier);

	/**
	 * A participant links a match to a player and carries that player's display name and avatar
	 * url.
	 */
	void onCreateMultiplayerParticipant(String moduleIdentifier, String matchIdentifier, String playerIdentifier, String participantIdentifier, String playerName, String avatarUrl);

	/**
	 * activeParticipantIndex is a position in participantIdentifiers. data holds the match's byte
	 * payload.
	 */
	void onCreateTurnbasedMatch(String moduleIdentifier, String matchIdentifier, String[] participantIdentifiers, int activeParticipantIndex, MultiplayerTypes.MultiplayerMatchStatus status, byte[] data, boolean isRematch);

	void onCreateAvatar(String moduleIdentifier, String playerIdentifier, byte[] pngData);

	void onStartTurnbasedGameSuccess(String moduleIdentifier, String matchIdentifier);

	/**
	 * cancelled tells a cancel by the user apart from other failures.
	 */
	void onStartTurnbasedGameFailure(String moduleIdentifier, boolean cancelled);

	void onResumeMatchSuccess(String moduleIdentifier, String matchIdentifier);

	void onResumeMatchFailure(String moduleIdentifier, boolean cancelled);

	/**
	 * count gives the number of resumable matches.
	 */
	void onRequestResumableMatchesSuccess(String moduleIdentifier, int count);

	void onRequestResumableMatchesFailure(String moduleIdentifier);

	void onSendTurndataSuccess(String moduleIdentifier, String matchIdentifier);

	void onSendTurndataFailure(String moduleIdentifier, String matchIdentifier);

	void onFinishMatchSuccess(String moduleIdentifier, String matchIdentifier);

	void onFinishMatchFailure(String moduleIdentifier, String matchIdentifier);

	void onLeaveMatchSuccess(String moduleIdentifier, String matchIdentifier);

	void onLeaveMatchFailure(String moduleIdentifier, String matchIdentifier);

	void onCancelMatchSuccess(String moduleIdentifier, String matchIdentifier);

	void onCancelMatchFailure(String moduleIdentifier, String matchIdentifier);

	void onRequestRematchSuccess(String moduleIdentifier, String matchIdentifier);

	void onRequestRematchFailure(String moduleIdentifier, String matchIdentifier);

	void onMatchReceived(String moduleIdentifier, String matchIdentifier);

	void onMatchRemoved(String moduleIdentifier, String matchIdentifier);

	void onInvitationReceived(String moduleIdentifier, String playerIdentifier);

	void onInvitationRemoved(String moduleIdentifier, String invitationIdentifier);
}
