// Stand-in for Google Play games services: turn-based matches between the players of this machine, kept in memory.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;
import static com.google.android.gms.games.GamesStatusCodes.*;
import static com.google.android.gms.games.multiplayer.Participant.*;
import static com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch.*;

/**
 * The creator of a match takes the first turn; after a turn the invited players get their
 * invitations. A turn passed to no one goes to an open auto-match slot: the match then waits
 * (AUTO_MATCHING) until a player whose criteria fit creates a match, joins it and takes the turn.
 * An invited player accepts (joins) or declines; a declined invitation ends the match, as does a
 * leave that takes the last joined participant. The other clients of the joined participants are
 * told of each change, invited players of invitations that go away, and a player who left of the
 * match that is gone from his list.
 */
public final class TurnBasedMultiplayer {

	public static class MatchResult extends Result {
		private final TurnBasedMatch mMatch;

		MatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode);
			mMatch = statusCode == STATUS_OK ? match : null;
		}

		public TurnBasedMatch getMatch() {
			return mMatch;
		}
	}

	public static final class InitiateMatchResult extends MatchResult {
		InitiateMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode, match);
		}
	}

	public static final class UpdateMatchResult extends MatchResult {
		UpdateMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode, match);
		}
	}

	public static final class LeaveMatchResult extends MatchResult {
		LeaveMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode, match);
		}
	}

	public static final class CancelMatchResult extends Result {
		private final String mMatchId;

		CancelMatchResult(int statusCode, String matchId) {
			super(statusCode);
			mMatchId = matchId;
		}

		public String getMatchId() {
			return mMatchId;
		}
	}

	public static final class LoadMatchesResult extends Result {
		private final LoadMatchesResponse mMatches;

		LoadMatchesResult(LoadMatchesResponse matches) {
			super(STATUS_OK);
			mMatches = matches;
		}

		public LoadMatchesResponse getMatches() {
			return mMatches;
		}
	}

	private static final class Part {
		final String id;
		final Player player;
		int status;

		Part(String id, Player player, int status) {
			this.id = id;
			this.player = player;
			this.status = status;
		}
	}

	private static final class Match {
		final String id;
		final int variant;
		final long exclusiveMask;
		final ArrayList<Part> parts = new ArrayList<>();
		Part inviter;
		int status = MATCH_STATUS_ACTIVE;
		String pending;
		int slots;
		byte[] data;
		byte[] previousData;
		boolean rematched;

		Match(String id, int variant, long exclusiveMask) {
			this.id = id;
			this.variant = variant;
			this.exclusiveMask = exclusiveMask;
		}

		Part add(Player player, int status) {
			Part part = new Part("p_" + (parts.size() + 1), player, status);
			parts.add(part);
			return part;
		}

		/** @return the participant of a player, or with an id */
		Part of(String id) {
			for (Part part : parts) {
				if (part.player.getPlayerId().equals(id) || part.id.equals(id)) return part;
			}
			return null;
		}

		boolean running() {
			return status == MATCH_STATUS_ACTIVE || status == MATCH_STATUS_AUTO_MATCHING;
		}

		boolean onTurn(Part part) {
			return part != null && status == MATCH_STATUS_ACTIVE && part.id.equals(pending);
		}

		/** A turn can go to a participant still in the match, or to an open auto-match slot (null). */
		boolean canPassTo(String participantId) {
			Part next = participantId == null ? null : of(participantId);
			return participantId == null ? slots > 0 : next != null && next.status <= STATUS_JOINED;
		}
	}

	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS").putExtra("min_players", minPlayers)
				.putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
	}

	public Intent getInboxIntent(GoogleApiClient client) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX");
	}

	/** Joins a match that waits for an auto-matched player when the criteria fit, else creates one. */
	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		GamesService service = client.service(API_GAMES);
		Player me = client.getPlayer();
		Bundle criteria = config.autoMatchCriteria == null ? new Bundle() : config.autoMatchCriteria;
		int slots = criteria.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS);
		long mask = criteria.getLong(Multiplayer.EXTRA_EXCLUSIVE_BIT_MASK);
		synchronized (service) {
			for (Match match : matches(service).values()) {
				if (slots > 0 && config.invitedPlayers.isEmpty() && match.status == MATCH_STATUS_AUTO_MATCHING && match.variant == config.variant
						&& (match.exclusiveMask & mask) == 0 && match.of(me.getPlayerId()) == null) {
					match.pending = match.add(me, STATUS_JOINED).id;
					match.slots--;
					match.status = MATCH_STATUS_ACTIVE;
					update(client, match);
					return new PendingResult<>(new InitiateMatchResult(STATUS_OK, view(match, me.getPlayerId())));
				}
			}
			Match match = new Match(service.newId("match-"), config.variant, mask);
			match.inviter = match.add(me, STATUS_JOINED);
			for (String playerId : config.invitedPlayers) match.add(service.player(playerId), STATUS_NOT_INVITED_YET);
			match.slots = slots;
			match.pending = match.inviter.id;
			matches(service).put(match.id, match);
			return new PendingResult<>(new InitiateMatchResult(STATUS_OK, view(match, me.getPlayerId())));
		}
	}

	/** @param pendingParticipantId who takes the next turn, or null for an open auto-match slot */
	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match match = matches(service).get(matchId);
			Part part = match == null ? null : match.of(me);
			int status = check(match, match != null && match.onTurn(part), pendingParticipantId, true);
			if (status == STATUS_OK) {
				if (part.status == STATUS_INVITED) part.status = STATUS_JOINED;
				match.data = matchData;
				passTurn(client, match, pendingParticipantId);
			}
			return new PendingResult<>(new UpdateMatchResult(status, view(match, me)));
		}
	}

	/** On the player's turn, or when another participant finished the match before; the match is then complete. */
	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData, ParticipantResult... results) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match match = matches(service).get(matchId);
			Part part = match == null ? null : match.of(me);
			int status = check(match, match != null && (match.onTurn(part)
					|| part != null && match.status == MATCH_STATUS_COMPLETE && part.status == STATUS_JOINED), null, false);
			for (int i = 0; status == STATUS_OK && results != null && i < results.length; i++) {
				if (match.of(results[i].getParticipantId()) == null) status = STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS;
			}
			if (status == STATUS_OK) {
				if (matchData != null) match.data = matchData;
				match.status = MATCH_STATUS_COMPLETE;
				match.pending = null;
				part.status = STATUS_FINISHED;
				update(client, match);
			}
			return new PendingResult<>(new UpdateMatchResult(status, view(match, me)));
		}
	}

	/** The invited player joins the match; the invitation goes away on the player's other clients. */
	public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match match = matches(service).get(invitationId);
			Part part = match == null ? null : match.of(me);
			int status = check(match, part != null && part.status == STATUS_INVITED && match.running(), null, false);
			if (status == STATUS_OK) {
				part.status = STATUS_JOINED;
				invitationRemoved(client, me, invitationId);
				update(client, match);
			}
			return new PendingResult<>(new InitiateMatchResult(status, view(match, me)));
		}
	}

	/** Declines an invitation, which ends its match; the invitation goes away on the player's other clients. */
	public void declineInvitation(GoogleApiClient client, String invitationId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match match = matches(service).get(invitationId);
			Part part = match == null ? null : match.of(me);
			if (part != null && part.status == STATUS_INVITED && match.running()) {
				part.status = STATUS_DECLINED;
				invitationRemoved(client, me, invitationId);
				cancel(client, match);
			}
		}
	}

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match match = matches(service).get(matchId);
			Part part = match == null ? null : match.of(me);
			int status = check(match, part != null && part.status == STATUS_JOINED && match.running(), null, false);
			if (status == STATUS_OK) cancel(client, match);
			return new PendingResult<>(new CancelMatchResult(status, matchId));
		}
	}

	/** Leaves a running match while it is another participant's turn. */
	public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match match = matches(service).get(matchId);
			Part part = match == null ? null : match.of(me);
			int status = check(match, part != null && part.status == STATUS_JOINED && match.running() && !part.id.equals(match.pending), null, false);
			if (status == STATUS_OK) leave(client, match, part, null);
			return new PendingResult<>(new LeaveMatchResult(status, view(match, me)));
		}
	}

	/** Leaves a match on the player's turn, passing the turn on as {@link #takeTurn} does. */
	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match match = matches(service).get(matchId);
			Part part = match == null ? null : match.of(me);
			int status = check(match, match != null && match.onTurn(part), pendingParticipantId, true);
			if (status == STATUS_OK) leave(client, match, part, pendingParticipantId);
			return new PendingResult<>(new LeaveMatchResult(status, view(match, me)));
		}
	}

	/** A new match with the same players and the data of a complete one as previous data; the caller takes the first turn. */
	public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		synchronized (service) {
			Match old = matches(service).get(matchId);
			int status = check(old, old != null && old.of(me) != null && old.status == MATCH_STATUS_COMPLETE && !old.rematched, null, false);
			if (status != STATUS_OK) return new PendingResult<>(new InitiateMatchResult(status, null));
			Match match = new Match(service.newId("match-"), old.variant, old.exclusiveMask);
			for (Part part : old.parts) {
				boolean mine = part.player.getPlayerId().equals(me);
				Part added = match.add(part.player, mine ? STATUS_JOINED : STATUS_NOT_INVITED_YET);
				if (mine) match.inviter = added;
			}
			match.pending = match.inviter.id;
			match.previousData = old.data;
			old.rematched = true;
			matches(service).put(match.id, match);
			return new PendingResult<>(new InitiateMatchResult(STATUS_OK, view(match, me)));
		}
	}

	/** @param matchTurnStatuses which invitations (MATCH_TURN_STATUS_INVITED) and matches (MATCH_TURN_STATUS_MY_TURN) to load */
	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] matchTurnStatuses) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		ArrayList<Invitation> invitations = new ArrayList<>();
		ArrayList<TurnBasedMatch> myTurn = new ArrayList<>();
		synchronized (service) {
			for (Match match : matches(service).values()) {
				TurnBasedMatch view = match.of(me) == null ? null : view(match, me);
				for (int turnStatus : matchTurnStatuses) {
					if (view != null && turnStatus == view.getTurnStatus() && turnStatus == MATCH_TURN_STATUS_INVITED) invitations.add(invitation(match));
					if (view != null && turnStatus == view.getTurnStatus() && turnStatus == MATCH_TURN_STATUS_MY_TURN) myTurn.add(view);
				}
			}
		}
		return new PendingResult<>(new LoadMatchesResult(new LoadMatchesResponse(new InvitationBuffer(invitations), new TurnBasedMatchBuffer(myTurn))));
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		client.service(API_GAMES);
		client.setListener(OnTurnBasedMatchUpdateReceivedListener.class, listener);
	}

	public void unregisterMatchUpdateListener(GoogleApiClient client) {
		client.setListener(OnTurnBasedMatchUpdateReceivedListener.class, null);
	}

	/** @return the status of a call that is allowed or not, and that may pass the turn to a participant */
	private static int check(Match match, boolean allowed, String nextParticipantId, boolean passesTurn) {
		if (match == null) return STATUS_MATCH_NOT_FOUND;
		if (!allowed) return STATUS_MATCH_ERROR_INVALID_MATCH_STATE;
		return !passesTurn || match.canPassTo(nextParticipantId) ? STATUS_OK : STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE;
	}

	private static void passTurn(GoogleApiClient client, Match match, String pendingParticipantId) {
		match.pending = pendingParticipantId;
		match.status = pendingParticipantId == null ? MATCH_STATUS_AUTO_MATCHING : MATCH_STATUS_ACTIVE;
		for (Part part : match.parts) {
			if (part.status == STATUS_NOT_INVITED_YET) {
				part.status = STATUS_INVITED;
				Invitation invitation = invitation(match);
				client.getService().tell(part.player.getPlayerId(), null, OnInvitationReceivedListener.class, listener -> listener.onInvitationReceived(invitation));
			}
		}
		update(client, match);
	}

	/** A match that no joined participant is left in is cancelled. */
	private static void leave(GoogleApiClient client, Match match, Part part, String pendingParticipantId) {
		part.status = STATUS_LEFT;
		client.getService().tell(part.player.getPlayerId(), client, OnTurnBasedMatchUpdateReceivedListener.class, listener -> listener.onTurnBasedMatchRemoved(match.id));
		boolean joined = false;
		for (Part other : match.parts) joined |= other.status == STATUS_JOINED;
		if (!joined) cancel(client, match);
		else if (part.id.equals(match.pending)) passTurn(client, match, pendingParticipantId);
		else update(client, match);
	}

	/** The invitations to a cancelled match go away. */
	private static void cancel(GoogleApiClient client, Match match) {
		match.status = MATCH_STATUS_CANCELED;
		match.pending = null;
		for (Part part : match.parts) {
			if (part.status == STATUS_INVITED) invitationRemoved(client, part.player.getPlayerId(), match.id);
		}
		update(client, match);
	}

	/** Tells the player's clients, but the one that caused it, that an invitation went away. */
	private static void invitationRemoved(GoogleApiClient client, String playerId, String invitationId) {
		client.getService().tell(playerId, client, OnInvitationReceivedListener.class, listener -> listener.onInvitationRemoved(invitationId));
	}

	/** Tells the other clients of the joined participants of the change. */
	private static void update(GoogleApiClient client, Match match) {
		for (Part part : match.parts) {
			if (part.status == STATUS_JOINED || part.status == STATUS_FINISHED) {
				TurnBasedMatch view = view(match, part.player.getPlayerId());
				client.getService().tell(part.player.getPlayerId(), client, OnTurnBasedMatchUpdateReceivedListener.class, listener -> listener.onTurnBasedMatchReceived(view));
			}
		}
	}

	private static Invitation invitation(Match match) {
		return new Invitation(match.id, new Participant(match.inviter.id, match.inviter.player, match.inviter.status));
	}

	/** The match as a player sees it: a participant who has not finished a complete match still has a turn to finish it. */
	private static TurnBasedMatch view(Match match, String playerId) {
		if (match == null) return null;
		Part me = match.of(playerId);
		int turnStatus;
		if (match.status == MATCH_STATUS_COMPLETE && me != null && me.status == STATUS_JOINED) {
			turnStatus = MATCH_TURN_STATUS_MY_TURN;
		} else if (!match.running()) {
			turnStatus = MATCH_TURN_STATUS_COMPLETE;
		} else if (me != null && me.status == STATUS_INVITED) {
			turnStatus = MATCH_TURN_STATUS_INVITED;
		} else {
			turnStatus = me != null && me.id.equals(match.pending) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
		}
		ArrayList<Participant> participants = new ArrayList<>();
		for (Part part : match.parts) participants.add(new Participant(part.id, part.player, part.status));
		return new TurnBasedMatch(match.id, match.status, turnStatus, match.data, match.previousData, participants, match.pending, match.slots,
				match.status == MATCH_STATUS_COMPLETE && !match.rematched);
	}

	private static LinkedHashMap<String, Match> matches(GamesService service) {
		return service.area(TurnBasedMultiplayer.class, new LinkedHashMap<String, Match>());
	}
}
