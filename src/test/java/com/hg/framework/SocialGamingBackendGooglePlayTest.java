/*
 * Drives the Google Play social-gaming backend against a simulated Play Games host and checks what
 * the backend reports back, as an ordered list of listener-call strings. setUp builds the host
 * activity, registers the host's recording listener with SocialGamingManager, and signs an account
 * in. It then creates the backend from key/value configuration that maps game achievement and
 * leaderboard ids to store ids. tearDown disposes the backend and unregisters the listener, so
 * later tests see no stray callbacks. Each test calls backend methods, answers through the host
 * any screen the backend starts, and compares the drained events; steps reads achievement state
 * straight from the simulated store to confirm what was written.
 */
package com.hg.framework;

import static com.hg.framework.PlayGamesHost.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.request.GameRequest;
import com.google.games.GameHelper;
import com.hg.framework.listener.ISocialGamingBackendListener;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingRequest;
import com.hg.framework.manager.SocialGamingScore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialGamingBackendGooglePlayTest {

	/**
	 * Simulated Play Games environment; it also records each listener call as a string in events
	 * and that call's arguments in values.
	 */
	private PlayGamesHost host;
	private ISocialGamingBackendListener listener;
	/**
	 * Recreated by one test and set to null by another after it disposes it, so tearDown checks
	 * for null.
	 */
	private SocialGamingBackendGooglePlay backend;

	@Before
	public void setUp() throws Exception {
		host = new PlayGamesHost(Robolectric.buildActivity(LibraryExample.Host.class).setup().get(), false);
		listener = host.listener(ISocialGamingBackendListener.class);
		SocialGamingManager.registerBackendListener(listener);
		// An account is signed in before creation, so the backend starts logged in; tests that
		// need it logged out call logout first.
		host.account("ann@example.com");
		// Entry 2 reuses FIRST_WIN's store id with the type "standard", which the tests expect to
		// come out as a null achievementType whose unlock is refused.
		backend = PlayGamesHost.create("com.hg.framework.SocialGamingBackendGooglePlay", "sg", "googleplay.request.game.api", "true",
				"googleplay.achievement.0.gameId", "FIRST_WIN", "googleplay.achievement.0.storeId", "ach_first_win", "googleplay.achievement.0.type", "default",
				"googleplay.achievement.1.gameId", "VETERAN", "googleplay.achievement.1.storeId", "ach_veteran", "googleplay.achievement.1.type", "incremental",
				"googleplay.achievement.1.steps", "10",
				"googleplay.achievement.2.gameId", "TYPO", "googleplay.achievement.2.storeId", "ach_first_win", "googleplay.achievement.2.type", "standard",
				"googleplay.leaderboard.0.gameId", "HIGHSCORE", "googleplay.leaderboard.0.storeId", "lb_highscore");
		// Drains the events of creation and login, so each test's first events() call sees only
		// its own calls.
		host.take();
	}

	@After
	public void tearDown() {
		if (backend != null) backend.dispose();
		SocialGamingManager.unregisterBackendListener(listener);
	}

	/**
	 * Returns the recorded events and clears them; the empty host.events checked after setUp
	 * relies on this clearing.
	 */
	private List<String> events() {
		return host.take();
	}

	/**
	 * Force-reloads the store's achievements for that device and formats the matching one as its
	 * step count, adding " unlocked" when its state is 0, the Play Games unlocked state; for
	 * example "50 unlocked". Returns null if no achievement has that store id.
	 */
	private static String steps(GameHelper device, String storeId) {
		final AchievementBuffer achievements = Games.Achievements.load(device.getApiClient(), true).await().getAchievements();
		for (int i = 0; i < achievements.getCount(); i++) {
			if (achievements.get(i).getAchievementId().equals(storeId)) {
				return achievements.get(i).getCurrentSteps() + (achievements.get(i).getState() == 0 ? " unlocked" : "");
			}
		}
		return null;
	}

	@Test
	public void loginFailsWithoutAnAccountAndCreatesThePlayerBeforeTheLoginEvent() {
		// logout reports one onLogout; with no account, login reports a second onLogout before
		// onLoginFailed.
		backend.logout();
		host.account(null);
		backend.login();
		assertEquals(Arrays.asList("onLogout(sg)", "onLogout(sg)", "onLoginFailed(sg)"), events());

		// With an account, onCreatePlayer comes before onLogin, carrying the account id, its local
		// part as the name, and an avatar URI with '@' percent-encoded as %40.
		host.account("ann@example.com");
		backend.login();
		assertEquals(Arrays.asList("onCreatePlayer(sg, ann@example.com, ann, content://com.google.android.gms.games/images/player/ann%40example.com)",
				"onLogin(sg, ann@example.com)"), events());
	}

	@Test
	public void whileLoggedOutAchievementsAndScoresAreRefusedAndTheOtherCallsDoNothing() {
		backend.logout();
		// Drops the logout event so the list holds only the refusals.
		events();
		backend.unlockAchievement("FIRST_WIN", true);
		backend.setAchievementProgress("VETERAN", 3, true);
		backend.requestAchievements();
		backend.sendScore("HIGHSCORE", 12);
		backend.requestScores("HIGHSCORE", SocialGamingScore.Context.Global, SocialGamingScore.Timescope.AllTime, true);
		backend.showAchievements();
		backend.getRequests(true);
		backend.acceptRequest("request-1");
		backend.loadQuests();
		backend.acceptQuest("quest_hunter");
		// Only the achievement and score calls report failures; the request, quest and screen
		// calls stay silent, and no screen is started.
		assertEquals(Arrays.asList("onFailedToSubmitAchievement(sg, FIRST_WIN)", "onFailedToSubmitAchievement(sg, VETERAN)",
				"onFailedToReceiveAchievements(sg)", "onFailedToSubmitScore(sg, HIGHSCORE, 12)", "onFailedToReceiveScores(sg, HIGHSCORE)"), events());
		assertNull(host.screen());
	}

	@Test
	public void achievementCallsWaitForTheStoreStateAndAreReplayedInOrder() {
		// Right after setUp the store's achievement state is still loading, so these calls are
		// held and nothing has been reported yet.
		backend.unlockAchievement("FIRST_WIN", true);
		backend.setAchievementProgress("VETERAN", 4, true);
		backend.requestAchievements();
		assertEquals(0, host.events.size());

		// Once the load completes, the held calls run in call order. VETERAN's local 4 of 10
		// becomes remote 4 × 50 / 10 = 20 of 50. TYPO shares FIRST_WIN's store id but stays locked
		// locally with a null type.
		assertEquals(Arrays.asList("onAchievementSubmitted(sg, FIRST_WIN)", "onAchievementUnlocked(sg, FIRST_WIN)", "onAchievementSubmitted(sg, VETERAN)",
				"onAchievementsReceived(sg, [{localIdentifier=FIRST_WIN remoteIdentifier=ach_first_win achievementType=DEFAULT totalProgress=1 isUnlocked=true"
						+ " currentProgress=0 remoteProgress=0 remoteTotalProgress=1}, {localIdentifier=VETERAN remoteIdentifier=ach_veteran"
						+ " achievementType=INCREMENTAL totalProgress=10 isUnlocked=false currentProgress=4 remoteProgress=20 remoteTotalProgress=50},"
						+ " {localIdentifier=TYPO remoteIdentifier=ach_first_win achievementType=null totalProgress=1 isUnlocked=false currentProgress=0"
						+ " remoteProgress=0 remoteTotalProgress=1}])"), events());
		final GameHelper device = host.device("ann@example.com");
		assertEquals("1 unlocked", steps(device, "ach_first_win"));
		assertEquals("20", steps(device, "ach_veteran"));

		// FIRST_WIN is already unlocked, so only onAchievementSubmitted follows; TYPO and the
		// unmapped UNKNOWN are refused.
		backend.unlockAchievement("FIRST_WIN", true);
		backend.unlockAchievement("TYPO", true);
		backend.unlockAchievement("UNKNOWN", true);
		assertEquals(Arrays.asList("onAchievementSubmitted(sg, FIRST_WIN)", "onFailedToSubmitAchievement(sg, TYPO)", "onFailedToSubmitAchievement(sg, UNKNOWN)"), events());
	}

	@Test
	public void aFailedStoreLoadFailsTheWaitingCallsAndTheNextCallLoadsAgain() {
		final GamesService service = GamesService.of(RuntimeEnvironment.getApplication());
		// An offline service makes the achievement load fail, so both held calls fail together.
		service.offline = true;
		backend.unlockAchievement("FIRST_WIN", true);
		backend.requestAchievements();
		assertEquals(Arrays.asList("onFailedToSubmitAchievement(sg, FIRST_WIN)", "onFailedToReceiveAchievements(sg)"), events());

		// The failed load is not kept: the next call loads again and succeeds.
		service.offline = false;
		backend.unlockAchievement("FIRST_WIN", true);
		assertEquals(Arrays.asList("onAchievementSubmitted(sg, FIRST_WIN)", "onAchievementUnlocked(sg, FIRST_WIN)"), events());
	}

	@Test
	public void incrementalProgressIsRescaledOnlyRaisedAndUnlocksAtTheGoal() {
		final GameHelper device = host.device("ann@example.com");
		Games.Achievements.setSteps(device.getApiClient(), "ach_veteran", 30);
		backend.requestAchievements();
		PlayGamesHost.idle();
		// Remote 30 of 50 rescales to local 30 × 10 / 50 = 6, the second entry of the received
		// list.
		assertEquals(6, ((List<com.hg.framework.manager.SocialGamingAchievement>) host.last("onAchievementsReceived")[1]).get(1).currentProgress);
		events();

		// Local 5 maps to remote 25, below the stored 30, so the store keeps 30 while a submission
		// is still reported.
		backend.setAchievementProgress("VETERAN", 5, true);
		assertEquals("30", steps(device, "ach_veteran"));
		// Local 7 maps to 35, which does raise the store.
		backend.setAchievementProgress("VETERAN", 7, true);
		assertEquals("35", steps(device, "ach_veteran"));
		// Reaching the goal of 10 writes 50 and unlocks, adding onAchievementUnlocked after the
		// third submission.
		backend.setAchievementProgress("VETERAN", 10, true);
		assertEquals(Arrays.asList("onAchievementSubmitted(sg, VETERAN)", "onAchievementSubmitted(sg, VETERAN)", "onAchievementSubmitted(sg, VETERAN)",
				"onAchievementUnlocked(sg, VETERAN)"), events());
		assertEquals("50 unlocked", steps(device, "ach_veteran"));
	}

	@Test
	public void scoresGoToTheMappedLeaderboardAndTheLocalPlayerIsIncludedOnRequest() {
		// A second player's entries make the boards non-empty; lb_weekly has no mapping in the
		// configuration.
		final GameHelper bob = host.device("bob@example.com");
		Games.Leaderboards.submitScore(bob.getApiClient(), "lb_highscore", 1500);
		Games.Leaderboards.submitScore(bob.getApiClient(), "lb_weekly", 70);
		backend.sendScore("HIGHSCORE", 900);
		assertEquals(Arrays.asList("onScoreSubmitted(sg, HIGHSCORE, 900)"), events());

		// Friends/all-time with the local player, global/week without, and the raw store id
		// lb_weekly for user-only/day with the local player.
		backend.requestScores("HIGHSCORE", SocialGamingScore.Context.Friends, SocialGamingScore.Timescope.AllTime, true);
		backend.requestScores("HIGHSCORE", SocialGamingScore.Context.Global, SocialGamingScore.Timescope.Week, false);
		backend.requestScores("lb_weekly", SocialGamingScore.Context.UserOnly, SocialGamingScore.Timescope.Day, true);
		final List<String> scores = new ArrayList<String>();
		for (String event : events()) {
			if (event.startsWith("onScoresReceived")) scores.add(event);
		}
		// When asked for, the local player is appended after the loaded entries, with score 0 on
		// lb_weekly where they never submitted; without the flag only the other player is listed.
		assertEquals(Arrays.asList(
				"onScoresReceived(sg, HIGHSCORE, [{playerIdentifier=bob@example.com playerName=bob score=1500}, {playerIdentifier=ann@example.com playerName=ann score=900}])",
				"onScoresReceived(sg, HIGHSCORE, [{playerIdentifier=bob@example.com playerName=bob score=1500}])",
				"onScoresReceived(sg, lb_weekly, [{playerIdentifier=bob@example.com playerName=bob score=70}, {playerIdentifier=ann@example.com playerName=ann score=0}])"),
				scores);
	}

	@Test
	public void sentRequestsAreReportedFromTheSendScreenResult() {
		// A 5000-byte payload is refused before any screen starts, with the flag false.
		backend.sendRequest(SocialGamingRequest.RequestType.WISH, new byte[5000], null, "too big");
		assertEquals(Arrays.asList("onFailedToSendRequest(sg, false)"), events());
		assertNull(host.screen());

		backend.sendRequest(SocialGamingRequest.RequestType.GIFT, bytes("5 coins"), null, "A gift");
		ShadowActivity.IntentForResult screen = host.screen();
		// A cancelled send screen reports the UI closed, then a failure with the flag true.
		host.answer(screen, Activity.RESULT_CANCELED, null);
		backend.sendRequest(SocialGamingRequest.RequestType.GIFT, bytes("5 coins"), null, "A gift");
		// The send-failed result code reports the failure with the flag false.
		host.answer(host.screen(), GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED, null);
		backend.sendRequest(SocialGamingRequest.RequestType.WISH, null, null, "A wish");
		screen = host.screen();
		// Delivering the intent to the second player before answering OK makes the request exist,
		// and onRequestSent follows the close.
		Games.Requests.send(host.activity, screen.intent, "bob@example.com");
		host.answer(screen, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("onSocialGamingUIClosed(sg)", "onFailedToSendRequest(sg, true)", "onSocialGamingUIClosed(sg)",
				"onFailedToSendRequest(sg, false)", "onSocialGamingUIClosed(sg)", "onRequestSent(sg)"), events());

		// The sent wish is listed with empty data, because its payload was null, and one pending,
		// unconsumed recipient.
		backend.getRequests(false);
		assertTrue(events().contains("onReceivedRequests(sg, false, [{moduleIdentifier=sg requestIdentifier=request-1 senderIdentifier=ann@example.com type=WISH"
				+ " data=\"\" recipients=[{playerIdentifier=bob@example.com status=RECIPIENT_STATUS_PENDING consumed=false}]}])"));
	}

	@Test
	public void incomingRequestsAreAcceptedOrDismissedOnce() {
		final GameHelper bob = host.device("bob@example.com");
		// The gift and then the wish become request-1 and request-2; the last onRequestReceived is
		// the wish.
		Games.Requests.send(host.activity, Games.Requests.getSendIntent(bob.getApiClient(), GameRequest.TYPE_GIFT, bytes("1 tank"), -1, null, "Tank"), "ann@example.com");
		Games.Requests.send(host.activity, Games.Requests.getSendIntent(bob.getApiClient(), GameRequest.TYPE_WISH, bytes("2 coins"), -1, null, "Coins"), "ann@example.com");
		PlayGamesHost.idle();
		assertEquals("request-2", ((SocialGamingRequest) host.last("onRequestReceived")[1]).requestIdentifier);
		events();

		// Blank and null ids are refused; host.events is read directly here, so the following
		// events() call is what clears them.
		backend.acceptRequest("  ");
		backend.dismissRequest(null);
		assertEquals(Arrays.asList("onFailedToAcceptRequest(sg,   )", "onFailedToDismissRequest(sg, null)"), host.events);
		events();
		// Each request can be handled once: after request-1 is accepted and request-2 dismissed,
		// the crossed attempts fail and the inbox comes back empty.
		backend.acceptRequest("request-1");
		backend.dismissRequest("request-2");
		PlayGamesHost.idle();
		backend.acceptRequest("request-2");
		backend.dismissRequest("request-1");
		backend.getRequests(true);
		assertEquals(Arrays.asList("onRequestAccepted(sg, request-1)", "onRequestDismissed(sg, request-2)", "onFailedToAcceptRequest(sg, request-2)",
				"onFailedToDismissRequest(sg, request-1)", "onReceivedRequests(sg, true, [])"), events());
	}

	@Test
	public void requestsSelectedInTheInboxAreHandedOnAsNotSilent() {
		final GameHelper bob = host.device("bob@example.com");
		Games.Requests.send(host.activity, Games.Requests.getSendIntent(bob.getApiClient(), GameRequest.TYPE_GIFT, bytes("1 tank"), -1, null, "Tank"), "ann@example.com");
		final GameHelper ann = host.device("ann@example.com");
		final ArrayList<GameRequest> selected = new ArrayList<GameRequest>();
		// Loads the gift as the signed-in player, to hand it back as the inbox's selection.
		selected.add(Games.Requests.loadRequests(ann.getApiClient(), 0, GameRequest.TYPE_ALL, 1).await().getRequests(GameRequest.TYPE_GIFT).get(0));
		events();

		backend.showRequests();
		// The selection is returned in the "requests" parcelable extra.
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("requests", selected));
		final List<String> events = events();
		// The close is reported first and the selection last, with its flag false.
		assertEquals("onSocialGamingUIClosed(sg)", events.get(0));
		assertEquals("onRequestsSelected(sg, [{moduleIdentifier=sg requestIdentifier=request-1 senderIdentifier=bob@example.com type=GIFT data=\"1 tank\""
				+ " recipients=[{playerIdentifier=ann@example.com status=RECIPIENT_STATUS_PENDING consumed=false}]}], false)", events.get(events.size() - 1));
	}

	@Test
	public void aQuestIsAcceptedCompletedByItsEventAndClaimedOnce() {
		// An empty quest or milestone id fails, and a claim before the quest is accepted and
		// completed fails too.
		backend.acceptQuest("");
		backend.claimQuest("quest_hunter", "");
		backend.claimQuest("quest_hunter", "quest_hunter-m1");
		backend.acceptQuest("quest_hunter");
		// 3 + 2 = 5 events complete the milestone quest_hunter-m1.
		backend.sendQuestEvent("ev_tank_destroyed", 3);
		backend.sendQuestEvent("ev_tank_destroyed", 2);
		PlayGamesHost.idle();
		// The first claim succeeds; the repeat fails because the milestone is already claimed.
		backend.claimQuest("quest_hunter", "quest_hunter-m1");
		PlayGamesHost.idle();
		backend.claimQuest("quest_hunter", "quest_hunter-m1");
		PlayGamesHost.idle();
		final Object[] claimed = host.last("onQuestReceived");
		final List<String> events = new ArrayList<String>();
		for (String event : events()) {
			if (!event.startsWith("onQuestReceived")) events.add(event);
		}
		assertEquals(Arrays.asList("onFailedToAcceptQuest(sg, )", "onFailedToClaimQuest(sg, quest_hunter, )", "onFailedToClaimQuest(sg, quest_hunter, quest_hunter-m1)",
				"onQuestAccepted(sg, quest_hunter)", "onQuestCompleted(sg, quest_hunter, quest_hunter-m1)", "onQuestClaimed(sg, quest_hunter)",
				"onFailedToClaimQuest(sg, quest_hunter, quest_hunter-m1)"), events);
		// The last quest report carries 5, the two event counts added, at argument index 11.
		assertEquals(5, claimed[11]);
	}

	@Test
	public void aBackendCreatedAgainHearsEachQuestCompletionOnce() throws Exception {
		// A backend disposed and created again must not leave the first one listening, or the
		// completion would be reported twice.
		backend.dispose();
		backend = PlayGamesHost.create("com.hg.framework.SocialGamingBackendGooglePlay", "sg", "googleplay.request.game.api", "true");
		host.take();
		backend.acceptQuest("quest_hunter");
		backend.sendQuestEvent("ev_tank_destroyed", 5);
		PlayGamesHost.idle();
		final List<String> completed = new ArrayList<String>();
		for (String event : events()) {
			if (event.startsWith("onQuestCompleted")) completed.add(event);
		}
		assertEquals(Arrays.asList("onQuestCompleted(sg, quest_hunter, quest_hunter-m1)"), completed);
	}

	@Test
	public void theAvatarArrivesAsAPicture() {
		// One valid player image URI and one that points at no image.
		backend.requestImage("ann@example.com", SocialGamingManager.ImageRequestType.AVATAR, "content://com.google.android.gms.games/images/player/ann%40example.com");
		backend.requestImage("bob@example.com", SocialGamingManager.ImageRequestType.AVATAR, "content://com.google.android.gms.games/images/none");
		PlayGamesHost.idle();
		// Each values entry holds the call's arguments with the module first; the avatar arrives
		// as 32 × 32 with non-empty picture bytes.
		assertEquals(Arrays.asList("ann@example.com", SocialGamingManager.ImageRequestType.AVATAR, 32, 32), Arrays.asList(host.values.get(0)).subList(1, 5));
		assertTrue(((byte[]) host.values.get(0)[5]).length > 0);
		// The image-less URI reports -1 width and height and null data.
		assertEquals("onImageLoaded(sg, bob@example.com, AVATAR, -1, -1, null)", host.events.get(1));
	}

	@Test
	public void resultsOfTheRegisteredRequestCodesStopAfterDispose() {
		// Opens the inbox, quest and achievement screens, keeping each started intent so results
		// can be answered later and out of order.
		backend.showRequests();
		final ShadowActivity.IntentForResult inbox = host.screen();
		backend.showQuests(null);
		final ShadowActivity.IntentForResult quests = host.screen();
		backend.showAchievements();
		host.answer(host.screen(), Activity.RESULT_CANCELED, null);
		// RESULT_RECONNECT_REQUIRED closes the UI and also logs the player out.
		host.answer(quests, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertEquals(Arrays.asList("onSocialGamingUIClosed(sg)", "onSocialGamingUIClosed(sg)", "onLogout(sg)"), events());

		// After dispose, the pending inbox result reports nothing and login fails.
		backend.dispose();
		host.answer(inbox, Activity.RESULT_CANCELED, null);
		backend.login();
		assertEquals(Arrays.asList("onLoginFailed(sg)"), events());
		// Already disposed, so tearDown skips it.
		backend = null;
	}
}
