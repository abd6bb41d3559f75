/*
 * Tests the Google Play turn-based multiplayer backend by recording its listener calls as text
 * lines and comparing them in order. setUp builds a Robolectric activity host, registers a
 * recording listener with MultiplayerManager, makes ann the machine's account, builds the backend
 * by reflection under module "mp" and signs in bob on a second device. Tests drive the backend,
 * answer the Play Games screens through host.answer, and act as bob through
 * Games.TurnBasedMultiplayer on his client. Each idles the main looper before reading events so
 * queued results arrive. tearDown disposes the backend and undoes setUp's listener registration.
 */
package com.hg.framework;

import static com.hg.framework.PlayGamesHost.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.games.GameHelper;
import com.hg.framework.listener.IMultiplayerBackendListener;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.MultiplayerParticipantResult;
import com.hg.framework.manager.MultiplayerTypes.MultiplayerMatchResult;
import com.hg.framework.manager.MultiplayerTypes.MultiplayerParticipantState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerBackendGooglePlayTest {

	private PlayGamesHost host;
	private IMultiplayerBackendListener listener;
	private MultiplayerBackendGooglePlay backend;
	private GameHelper bob;

	@Before
	public void setUp() throws Exception {
		// print is false, so events are only recorded; the host constructor also makes AsyncTasks
		// run inline on the calling thread.
		host = new PlayGamesHost(Robolectric.buildActivity(LibraryExample.Host.class).setup().get(), false);
		listener = host.listener(IMultiplayerBackendListener.class);
		MultiplayerManager.registerBackendListener(listener);
		// Ann becomes the only Google account before the backend is built and initialised.
		host.account("ann@example.com");
		// The trailing strings are key/value pairs that create puts into the backend's HashMap.
		backend = PlayGamesHost.create("com.hg.framework.MultiplayerBackendGooglePlay", "mp", "googleplay.request.game.api", "true");
		// device signs bob in on his own GameHelper, then restores ann as the machine's account.
		bob = host.device("bob@example.com");
		// Drops the events of setup and sign-in, so each test sees only the events of its own
		// calls.
		host.take();
	}

	@After
	public void tearDown() {
		backend.dispose();
		MultiplayerManager.unregisterBackendListener(listener);
	}

	/** @return the events other than the participants' */
	private List<String> events() {
		// Participant events repeat for every match update, so they are filtered out of most
		// assertions, though take still clears them.
		final List<String> events = new ArrayList<String>();
		for (String event : host.take()) {
			if (!event.startsWith("onCreateMultiplayerParticipant")) events.add(event);
		}
		return events;
	}

	/** Starts a match in which ann picks bob in the select-opponents screen. */
	private String startWithBob() {
		backend.startTurnBasedGame(false, 1, 1, 0, 0);
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<String>(Arrays.asList("bob@example.com"))));
		// The event's arguments are (module, match id), so index 1 is the new match's id.
		return (String) host.last("onStartTurnbasedGameSuccess")[1];
	}

	/** @return the match as a device's player sees it on his turn */
	private static TurnBasedMatch onTurn(GameHelper device, String match) {
		// Only matches on bob's turn are loaded, so a match that is not his turn yields null and
		// the caller's dereference fails the test.
		final TurnBasedMatchBuffer matches = Games.TurnBasedMultiplayer.loadMatchesByStatus(device.getApiClient(),
				new int[] {TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN}).await().getMatches().getMyTurnMatches();
		for (int i = 0; i < matches.getCount(); i++) {
			if (matches.get(i).getMatchId().equals(match)) return matches.get(i);
		}
		return null;
	}

	@Test
	public void aMatchStartsWithThePlayersChosenInTheScreen() {
		backend.startTurnBasedGame(false, 1, 1, 0, 0);
		// A cancelled screen reports failure with true; an OK without chosen players reports
		// failure with false.
		host.answer(host.screen(), Activity.RESULT_CANCELED, null);
		backend.startTurnBasedGame(false, 1, 1, 0, 0);
		host.answer(host.screen(), Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("onStartTurnbasedGameFailure(mp, true)", "onStartTurnbasedGameFailure(mp, false)"), events());

		final String match = startWithBob();
		assertEquals(Arrays.asList("onCreateMultiplayerParticipant(mp, " + match + ", ann@example.com, p_1, ann, content://com.google.android.gms.games/images/player/ann%40example.com)",
				"onCreateMultiplayerParticipant(mp, " + match + ", bob@example.com, p_2, bob, content://com.google.android.gms.games/images/player/bob%40example.com)",
				"onCreateTurnbasedMatch(mp, " + match + ", [p_1, p_2], 0, MATCH_STATUS_MY_TURN, null, false)", "onStartTurnbasedGameSuccess(mp, " + match + ")"), host.take());
		// The status lookup takes the participant id prefixed with the match id; bob is not yet
		// invited because ann has not taken her first turn, and an unknown id gives UNKNOWN.
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET, backend.getParticipantStatus(match, match + "p_2"));
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN, backend.getParticipantStatus(match, "p_9"));

		backend.logout();
		// After logout the start fails at once and no screen is opened, as the assertNull below
		// checks.
		backend.startTurnBasedGame(true, 1, 1, 0, 0);
		assertEquals(Arrays.asList("onLogoutSuccess(mp)", "onLogoutSuccess(mp)", "onStartTurnbasedGameFailure(mp, false)"), events());
		assertNull(host.screen());
	}

	@Test
	public void aPickerThatStartsNoMatchLeavesNoVariantForTheNextMatch() {
		// Bob opens an automatch with variant 2 and takes his turn, so it waits for a second
		// player.
		final String waiting = Games.TurnBasedMultiplayer.createMatch(bob.getApiClient(), TurnBasedMatchConfig.builder()
				.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0)).setVariant(2).build()).await().getMatch().getMatchId();
		Games.TurnBasedMultiplayer.takeTurn(bob.getApiClient(), waiting, bytes("bob 1"), null);
		// The picker opened with last argument 2 is cancelled; the later automatch started with 0
		// must not join bob's waiting match.
		backend.startTurnBasedGame(true, 1, 1, 0, 2);
		host.answer(host.screen(), Activity.RESULT_CANCELED, null);
		backend.startTurnBasedGame(true, 1, 1, 0, 0);
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1).putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 1));
		assertNotEquals(waiting, host.last("onStartTurnbasedGameSuccess")[1]);
	}

	@Test
	public void turnDataGoesToTheNextParticipantAndBackFromTheOtherDevice() {
		final String match = startWithBob();
		host.take();
		// An empty participant passes the turn to the next participant: the update shows turn 1,
		// THEIR_TURN and "ann 1".
		backend.sendTurnData(match, "", bytes("ann 1"));
		PlayGamesHost.idle();
		backend.sendTurnData(match, "", bytes("ann 2"));
		// The unknown match fails synchronously, so its failure is recorded before that of the
		// real match's second send, which fails after idling because it is no longer ann's turn.
		backend.sendTurnData("match-9", "", bytes("ann 3"));
		PlayGamesHost.idle();
		assertEquals(Arrays.asList("onCreateTurnbasedMatch(mp, " + match + ", [p_1, p_2], 1, MATCH_STATUS_THEIR_TURN, \"ann 1\", false)",
				"onSendTurndataSuccess(mp, " + match + ")", "onSendTurndataFailure(mp, match-9)", "onSendTurndataFailure(mp, " + match + ")"), events());

		// Bob passes the turn back to p_1; idling delivers it as a match update followed by
		// onMatchReceived.
		Games.TurnBasedMultiplayer.takeTurn(bob.getApiClient(), match, bytes("bob 1"), "p_1");
		PlayGamesHost.idle();
		// Here the next participant is named explicitly, with the match-prefixed id.
		backend.sendTurnData(match, match + "p_2", bytes("ann 2"));
		assertEquals(Arrays.asList("onCreateTurnbasedMatch(mp, " + match + ", [p_1, p_2], 0, MATCH_STATUS_MY_TURN, \"bob 1\", false)",
				"onMatchReceived(mp, " + match + ")", "onCreateTurnbasedMatch(mp, " + match + ", [p_1, p_2], 1, MATCH_STATUS_THEIR_TURN, \"ann 2\", false)",
				"onSendTurndataSuccess(mp, " + match + ")"), events());
	}

	@Test
	public void resumableMatchesCountInvitationsAndMatchesOnThePlayersTurn() {
		PlayGamesHost.invite(bob, "bob 1");
		final String mine = startWithBob();
		startWithBob();
		// Ann takes her turn on the second match, so only the invitation and the first match
		// remain resumable.
		backend.sendTurnData(host.last("onStartTurnbasedGameSuccess")[1].toString(), null, bytes("ann 1"));
		PlayGamesHost.idle();
		host.take();

		backend.requestResumableMatches();
		// The count 2 covers bob's invitation and the match on ann's turn, but only the match
		// produces an onCreateTurnbasedMatch.
		assertEquals(Arrays.asList("onCreateTurnbasedMatch(mp, " + mine + ", [p_1, p_2], 0, MATCH_STATUS_MY_TURN, null, false)",
				"onRequestResumableMatchesSuccess(mp, 2)"), events());
		backend.logout();
		PlayGamesHost.idle();
		backend.requestResumableMatches();
		// Index 2 skips the events that the logout produced.
		assertEquals("onRequestResumableMatchesFailure(mp)", host.take().get(2));
	}

	@Test
	public void anInvitationFromTheOtherDeviceReachesTheListener() {
		final String match = Games.TurnBasedMultiplayer.createMatch(bob.getApiClient(), TurnBasedMatchConfig.builder()
				.addInvitedPlayers(new ArrayList<String>(Arrays.asList("ann@example.com"))).build()).await().getMatch().getMatchId();
		// While bob has not taken a turn, ann receives nothing.
		PlayGamesHost.idle();
		assertEquals(0, host.events.size());
		Games.TurnBasedMultiplayer.takeTurn(bob.getApiClient(), match, bytes("bob 1"), "p_2");
		// The inviter's participant comes with an empty match id, and the invitation is reported
		// by the inviter's id.
		assertEquals(Arrays.asList("onCreateMultiplayerParticipant(mp, , bob@example.com, p_1, bob, content://com.google.android.gms.games/images/player/bob%40example.com)",
				"onInvitationReceived(mp, bob@example.com)"), host.take());
	}

	@Test
	public void anInvitationAcceptedInTheInboxIsPlayedAndOneDeclinedOrCancelledGoesAway() {
		final String accepted = PlayGamesHost.invite(bob, "bob 1");
		final String declined = PlayGamesHost.invite(bob, "bob 1");
		final String cancelled = PlayGamesHost.invite(bob, "bob 1");
		// A second device of ann's account accepts the invitation to get a match object that the
		// inbox answer can carry.
		final GameHelper inbox = host.device("ann@example.com");
		host.take();

		backend.checkGames();
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH,
				Games.TurnBasedMultiplayer.acceptInvitation(inbox.getApiClient(), accepted).await().getMatch()));
		backend.sendTurnData(accepted, "", bytes("ann 1"));
		Games.TurnBasedMultiplayer.declineInvitation(inbox.getApiClient(), declined);
		Games.TurnBasedMultiplayer.cancelMatch(bob.getApiClient(), cancelled);
		// After the inbox pick and the turn, bob's declined-by-ann and cancelled-by-bob
		// invitations are removed; the accepted match is on bob's turn, so nothing is resumable.
		backend.requestResumableMatches();
		assertEquals(Arrays.asList("onCreateTurnbasedMatch(mp, " + accepted + ", [p_1, p_2], 1, MATCH_STATUS_MY_TURN, \"bob 1\", false)",
				"onResumeMatchSuccess(mp, " + accepted + ")", "onInvitationRemoved(mp, " + accepted + ")",
				"onCreateTurnbasedMatch(mp, " + accepted + ", [p_1, p_2], 1, MATCH_STATUS_MY_TURN, \"bob 1\", false)", "onMatchReceived(mp, " + accepted + ")",
				"onCreateTurnbasedMatch(mp, " + accepted + ", [p_1, p_2], 0, MATCH_STATUS_THEIR_TURN, \"ann 1\", false)", "onSendTurndataSuccess(mp, " + accepted + ")",
				"onInvitationRemoved(mp, " + declined + ")", "onInvitationRemoved(mp, " + cancelled + ")", "onRequestResumableMatchesSuccess(mp, 0)"), events());
		assertEquals("ann 1", new String(onTurn(bob, accepted).getData(), StandardCharsets.UTF_8));
	}

	@Test
	public void finishingCompletesAMatchThatBothJoinedAndCancelsOneNobodyElseJoined() {
		final String alone = startWithBob();
		final String both = startWithBob();
		// Only this match gets bob's turn back, so the match named alone has never been joined by
		// him.
		backend.sendTurnData(both, "", bytes("ann 1"));
		PlayGamesHost.idle();
		Games.TurnBasedMultiplayer.takeTurn(bob.getApiClient(), both, bytes("bob 1"), "p_1");
		backend.requestResumableMatches();
		PlayGamesHost.idle();
		host.take();

		final ArrayList<MultiplayerParticipantResult> results = new ArrayList<MultiplayerParticipantResult>();
		// Participant ids are given both with and without the match prefix, and the finish
		// succeeds with either.
		results.add(new MultiplayerParticipantResult(both + "p_1", MultiplayerMatchResult.MATCH_RESULT_WIN, 1));
		results.add(new MultiplayerParticipantResult("p_2", MultiplayerMatchResult.MATCH_RESULT_LOSS, 2));
		backend.finishTurnBasedGame(both, bytes("ann wins"), results);
		backend.finishTurnBasedGame(alone, null, null);
		// An unknown or empty match id fails synchronously, before the two successes that arrive
		// through the looper.
		backend.finishTurnBasedGame("match-9", null, null);
		backend.finishTurnBasedGame("", null, null);
		assertEquals(Arrays.asList("onFinishMatchFailure(mp, match-9)", "onFinishMatchFailure(mp, )", "onCreateTurnbasedMatch(mp, " + both + ", [p_1, p_2], 0, MATCH_STATUS_COMPLETE, \"ann wins\", false)",
				"onFinishMatchSuccess(mp, " + both + ")", "onFinishMatchSuccess(mp, " + alone + ")"), events());
		assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, onTurn(bob, both).getStatus());
		// The match named alone is already ended by the finish, so cancelling it fails.
		backend.cancelTurnBasedGame(alone);
		assertEquals(Arrays.asList("onCancelMatchFailure(mp, " + alone + ")"), events());
	}

	@Test
	public void leavingOnThePlayersTurnPassesTheTurnOnAndTheInvitersLeaveEndsTheInvitation() {
		final String match = startWithBob();
		backend.sendTurnData(match, "", bytes("ann 1"));
		PlayGamesHost.idle();
		Games.TurnBasedMultiplayer.takeTurn(bob.getApiClient(), match, bytes("bob 1"), "p_1");
		final String invited = startWithBob();
		backend.sendTurnData(invited, "", bytes("ann 1"));
		host.take();
		// The first leave comes on ann's turn and succeeds; the second fails after idling, and
		// null fails synchronously, so its failure is listed first.
		backend.leaveTurnBasedGame(match);
		PlayGamesHost.idle();
		backend.leaveTurnBasedGame(match);
		backend.leaveTurnBasedGame(null);
		// The invitation is left from ann's other device; the backend then reports the match as
		// removed, and bob's invitations are empty.
		Games.TurnBasedMultiplayer.leaveMatch(host.device("ann@example.com").getApiClient(), invited);
		assertEquals(Arrays.asList("onLeaveMatchSuccess(mp, " + match + ")", "onLeaveMatchFailure(mp, null)", "onLeaveMatchFailure(mp, " + match + ")",
				"onMatchRemoved(mp, " + invited + ")"), events());
		// Leaving passes the turn to bob, and the data stays his last turn's "bob 1".
		assertEquals("bob 1", new String(onTurn(bob, match).getData(), StandardCharsets.UTF_8));
		assertEquals(0, Games.TurnBasedMultiplayer.loadMatchesByStatus(bob.getApiClient(), new int[] {TurnBasedMatch.MATCH_TURN_STATUS_INVITED})
				.await().getMatches().getInvitations().getCount());
	}

	@Test
	public void aPlayerWhoSentHisTurnCanLeaveWhileWaiting() {
		final String match = startWithBob();
		backend.sendTurnData(match, "", bytes("ann 1"));
		PlayGamesHost.idle();
		host.take();
		// Ann left after sending her turn, so the match is on bob's turn, yet leaving succeeds.
		backend.leaveTurnBasedGame(match);
		assertEquals(Arrays.asList("onLeaveMatchSuccess(mp, " + match + ")"), events());
	}

	@Test
	public void aCompleteMatchCanBeRematchedOnceWithItsDataAsPreviousData() {
		final String match = startWithBob();
		// This rematch comes before the match is complete; its events are discarded by the take
		// below.
		backend.requestRematch(match);
		PlayGamesHost.idle();
		backend.sendTurnData(match, "", bytes("ann 1"));
		PlayGamesHost.idle();
		Games.TurnBasedMultiplayer.finishMatch(bob.getApiClient(), match, bytes("bob wins"));
		PlayGamesHost.idle();
		host.take();

		// The first rematch of the completed match succeeds and carries its final data "bob wins"
		// with the flag true; the second fails.
		backend.requestRematch(match);
		PlayGamesHost.idle();
		backend.requestRematch(match);
		PlayGamesHost.idle();
		final String rematch = (String) host.last("onRequestRematchSuccess")[1];
		backend.cancelTurnBasedGame(rematch);
		assertEquals(Arrays.asList("onCreateTurnbasedMatch(mp, " + rematch + ", [p_1, p_2], 0, MATCH_STATUS_MY_TURN, \"bob wins\", true)",
				"onRequestRematchSuccess(mp, " + rematch + ")", "onRequestRematchFailure(mp, " + match + ")", "onCancelMatchSuccess(mp, " + rematch + ")"), events());
	}

	private void choose(Intent result) {
		backend.checkGames();
		// A null result stands for closing the inbox with RESULT_CANCELED, otherwise the intent is
		// returned with RESULT_OK.
		host.answer(host.screen(), result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
	}

	@Test
	public void theMatchChosenInTheInboxIsResumedOrRematched() {
		final String match = startWithBob();
		backend.sendTurnData(match, "", bytes("ann 1"));
		PlayGamesHost.idle();
		// Bob finishes without data, so the match keeps "ann 1".
		Games.TurnBasedMultiplayer.finishMatch(bob.getApiClient(), match, null);
		final GameHelper ann = host.device("ann@example.com");
		host.take();

		choose(new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, onTurn(ann, match)));
		assertTrue(backend.canRematch(match));
		// The rematch is made from ann's other device, so the backend learns of it only when it is
		// picked in the inbox.
		final String rematch = Games.TurnBasedMultiplayer.rematch(ann.getApiClient(), match).await().getMatch().getMatchId();
		choose(new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, onTurn(ann, rematch)));
		// Cancelling reports failure with true, and an OK without a match reports failure with
		// false.
		choose(null);
		choose(new Intent());
		backend.checkGames();
		// RESULT_RECONNECT_REQUIRED ends in onLogoutSuccess.
		host.answer(host.screen(), GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertEquals(Arrays.asList("onCreateTurnbasedMatch(mp, " + match + ", [p_1, p_2], 0, MATCH_STATUS_MY_TURN, \"ann 1\", false)",
				"onResumeMatchSuccess(mp, " + match + ")", "onCreateTurnbasedMatch(mp, " + rematch + ", [p_1, p_2], 0, MATCH_STATUS_MY_TURN, \"ann 1\", true)",
				"onRequestRematchSuccess(mp, " + rematch + ")", "onResumeMatchFailure(mp, true)", "onResumeMatchFailure(mp, false)", "onLogoutSuccess(mp)"), events());
		// An unknown match cannot be rematched.
		assertFalse(backend.canRematch("match-9"));
	}
}
