package com.hg.framework.manager;

import java.util.ArrayList;

/** Backend of a {@link MultiplayerManager} module */
public interface MultiplayerBackend extends ModuleBackend {

	void login();

	void logout();

	void startTurnBasedGame(boolean allowAutoMatch, int minOpponents, int maxOpponents, long exclusiveMask, int variantMask);

	/** shows the matches and invitations of the player */
	void checkGames();

	void requestResumableMatches();

	/** @param participantId the participant to take the next turn, or null or empty to choose it */
	void sendTurnData(String matchId, String participantId, byte[] data);

	void finishTurnBasedGame(String matchId, byte[] data, ArrayList<MultiplayerParticipantResult> resultList);

	void leaveTurnBasedGame(String matchId);

	void cancelTurnBasedGame(String matchId);

	void requestAvatar(String playerIdentifier, String imageUrl, boolean loadFallbackAvatar);

	boolean canRematch(String matchIdentifier);

	void requestRematch(String matchIdentifier);

	MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId);

	/** @return the match that the player chose before the game started, or null */
	String getPendingMatch();
}
