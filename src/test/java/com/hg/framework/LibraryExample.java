/*
 * Prints what each library module of the framework does when it is driven step by step, with no
 * assertions. Each test builds a fresh Host activity, registers a recording listener with the
 * module's manager, creates the backend from its class name and configuration pairs, and then
 * walks scripted steps, calling PlayGamesHost.idle() wherever the next step needs earlier results.
 * Extra devices from host.device() play another player or another device of the same account. The
 * managers keep their listeners statically, so each test ends by disposing its backend and
 * unregistering its listeners.
 */
package com.hg.framework;

import static com.hg.framework.PlayGamesHost.bytes;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.listener.ICloudStorageBackendListener;
import com.hg.framework.listener.IDialogBackendListener;
import com.hg.framework.listener.IMultiplayerBackendListener;
import com.hg.framework.listener.ISocialGamingBackendListener;
import com.hg.framework.listener.IVirtualCurrencyBackendListener;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.CloudStorageBackend;
import com.hg.framework.manager.CloudStorageManager;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;
import com.hg.framework.manager.MultiplayerBackend;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.MultiplayerParticipantResult;
import com.hg.framework.manager.MultiplayerTypes.MultiplayerMatchResult;
import com.hg.framework.manager.SocialGamingBackend;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingRequest;
import com.hg.framework.manager.SocialGamingScore;
import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.hg.gunsandglory2.hapticlayer.HapticLayer;
import com.hg.gunsandglory2.hapticlayer.HapticLayerPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The host's part for the library modules of the framework that this app does not configure: each
 * part creates the backend the way the managers do, calls its operations and prints every event
 * that comes back through the managers' listeners. Run with mvn -q test -Dtest=LibraryExample;
 * it is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

	/** The game activity's part, without the game */
	public static class Host extends Application {
	}

	/**
	 * Passes true where the asserting cloud-storage test passes false.
	 */
	private static PlayGamesHost start(String title) {
		System.out.println("\n== " + title);
		return new PlayGamesHost(Robolectric.buildActivity(Host.class).setup().get(), true);
	}

	/**
	 * Marks each stage in the output.
	 */
	private static void step(String what) {
		System.out.println("> " + what);
	}

	/** Player, achievements, scores, requests, quests and avatar of the Google Play backend */
	@Test
	public void socialGaming() throws Exception {
		final PlayGamesHost host = start("Social gaming (SocialGamingBackendGooglePlay on the Google Play games stand-in)");
		// One recording proxy, registered with the manager, prints the module's events.
		final ISocialGamingBackendListener listener = host.listener(ISocialGamingBackendListener.class);
		SocialGamingManager.registerBackendListener(listener);

		step("create and init the module; the machine has no Google account yet");
		// Achievements and leaderboards are configured by index: gameId is the name the game uses,
		// storeId the id on the store; VETERAN is incremental with 10 steps.
		final SocialGamingBackend social = PlayGamesHost.create("com.hg.framework.SocialGamingBackendGooglePlay", "social",
				"googleplay.request.game.api", "true",
				"googleplay.achievement.0.gameId", "FIRST_WIN", "googleplay.achievement.0.storeId", "ach_first_win", "googleplay.achievement.0.type", "default",
				"googleplay.achievement.1.gameId", "VETERAN", "googleplay.achievement.1.storeId", "ach_veteran", "googleplay.achievement.1.type", "incremental",
				"googleplay.achievement.1.steps", "10",
				"googleplay.leaderboard.0.gameId", "HIGHSCORE", "googleplay.leaderboard.0.storeId", "lb_highscore");
		// Idles before any account exists, so the output shows start-up without one.
		PlayGamesHost.idle();
		step("add the Google account ann@example.com and log in");
		host.account("ann@example.com");
		social.login();
		PlayGamesHost.idle();
		// A second player with his own account, used for a competing score and for requests.
		final GameHelper bob = host.device("bob@example.com");

		step("unlock FIRST_WIN, set VETERAN to 4 of 10 steps (the store counts 50), then load the achievements");
		social.unlockAchievement("FIRST_WIN", true);
		social.setAchievementProgress("VETERAN", 4, true);
		PlayGamesHost.idle();
		social.requestAchievements();
		PlayGamesHost.idle();

		step("submit 900 and 1200 to HIGHSCORE (bob has 1500 on his device), load the scores around the player");
		social.sendScore("HIGHSCORE", 900);
		social.sendScore("HIGHSCORE", 1200);
		Games.Leaderboards.submitScore(bob.getApiClient(), "lb_highscore", 1500);
		// Arguments are the leaderboard, the scope, the time range and a flag.
		social.requestScores("HIGHSCORE", SocialGamingScore.Context.Global, SocialGamingScore.Timescope.AllTime, true);
		PlayGamesHost.idle();

		step("send a gift of 5 coins; in the send screen the player picks bob");
		social.sendRequest(SocialGamingRequest.RequestType.GIFT, bytes("5 coins"), null, "A gift");
		// The send screen is the activity the backend started for a result; the player's choice is
		// made on it directly.
		final ShadowActivity.IntentForResult sendScreen = host.screen();
		// Sends the request from the screen's intent to the picked player, then closes the screen
		// with RESULT_OK.
		Games.Requests.send(host.activity, sendScreen.intent, "bob@example.com");
		host.answer(sendScreen, Activity.RESULT_OK, null);
		step("bob sends ann a gift and a wish from his device");
		// Two requests from the second player's device; the steps below take the gift as entry 0
		// and the wish as entry 1.
		Games.Requests.send(host.activity, Games.Requests.getSendIntent(bob.getApiClient(), GameRequest.TYPE_GIFT, bytes("1 tank"), -1, null, "Tank"), "ann@example.com");
		Games.Requests.send(host.activity, Games.Requests.getSendIntent(bob.getApiClient(), GameRequest.TYPE_WISH, bytes("2 coins"), -1, null, "Coins"), "ann@example.com");
		PlayGamesHost.idle();
		step("load the incoming and the sent requests");
		social.getRequests(true);
		PlayGamesHost.idle();
		@SuppressWarnings("unchecked")
		final ArrayList<SocialGamingRequest> incoming = (ArrayList<SocialGamingRequest>) host.last("onReceivedRequests")[2];
		// false asks for the sent requests, where true above asked for the incoming ones.
		social.getRequests(false);
		PlayGamesHost.idle();
		step("accept the gift, dismiss the wish, then accept the wish");
		social.acceptRequest(incoming.get(0).requestIdentifier);
		social.dismissRequest(incoming.get(1).requestIdentifier);
		PlayGamesHost.idle();
		// Accepts the wish that was just dismissed, so the output shows how the backend handles
		// it.
		social.acceptRequest(incoming.get(1).requestIdentifier);
		PlayGamesHost.idle();

		step("load the quests, accept quest_hunter, destroy 5 tanks (quest event), claim the reward");
		social.loadQuests();
		PlayGamesHost.idle();
		social.acceptQuest("quest_hunter");
		PlayGamesHost.idle();
		social.sendQuestEvent("ev_tank_destroyed", 5);
		PlayGamesHost.idle();
		// The claim needs the id taken from the third argument of the last onQuestCompleted event.
		social.claimQuest("quest_hunter", (String) host.last("onQuestCompleted")[2]);
		PlayGamesHost.idle();

		step("ask for the player's avatar");
		// The image reference comes from the fourth argument of the last onCreatePlayer event.
		social.requestImage("ann@example.com", SocialGamingManager.ImageRequestType.AVATAR, (String) host.last("onCreatePlayer")[3]);
		PlayGamesHost.idle();

		step("log out, then unlock an achievement and submit a score while logged out");
		social.logout();
		PlayGamesHost.idle();
		// Called after the logout, so the output shows how the backend handles calls while logged
		// out.
		social.unlockAchievement("VETERAN", true);
		social.sendScore("HIGHSCORE", 2000);
		PlayGamesHost.idle();

		// Disposes the module before removing its listener.
		social.dispose();
		SocialGamingManager.unregisterBackendListener(listener);
	}

	/** Saved games (snapshots) of the Google Play backend */
	@Test
	public void cloudStorage() throws Exception {
		final PlayGamesHost host = start("Cloud storage (CloudStorageBackendGooglePlay on the Google Play games stand-in)");
		final ICloudStorageBackendListener listener = host.listener(ICloudStorageBackendListener.class);
		CloudStorageManager.registerBackendListener(listener);
		host.account("ann@example.com");

		step("create and init the module (the account ann@example.com signs in), then log in");
		// This module is configured with both the game and the cloud API keys.
		final CloudStorageBackend cloud = PlayGamesHost.create("com.hg.framework.CloudStorageBackendGooglePlay", "cloud",
				"googleplay.request.game.api", "true", "googleplay.request.cloud.api", "true");
		PlayGamesHost.idle();
		cloud.login();
		PlayGamesHost.idle();

		step("save slot1 (with the cover image file _snapshot_slot1.png) and slot2");
		// A one-colour 16 by 9 image; PNG ignores the quality of 100.
		final Bitmap cover = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xff2e7d32);
		// The cover is written under the name "_snapshot_slot1.png" before slot1 is saved; slot2
		// gets no cover file.
		try (FileOutputStream out = new FileOutputStream(host.activity.getFilesDir() + "/_snapshot_slot1.png")) {
			cover.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Each slot is opened with create set to true and idled before its save.
		cloud.openSnapshot("slot1", true);
		PlayGamesHost.idle();
		cloud.saveSnapshot("slot1", "Level 3", 125, bytes("level=3;gold=40"));
		cloud.openSnapshot("slot2", true);
		PlayGamesHost.idle();
		cloud.saveSnapshot("slot2", "Level 7", 610, bytes("level=7;gold=5"));
		PlayGamesHost.idle();

		step("load the list of snapshots and their cover images");
		cloud.loadSnapshots(true);
		PlayGamesHost.idle();
		cloud.requestCoverImage("slot1");
		// Both cover images are requested, and only slot1 has a cover file.
		cloud.requestCoverImage("slot2");
		PlayGamesHost.idle();

		step("open slot1 and read its data back; delete slot2");
		cloud.openSnapshot("slot1", false);
		// Open and delete are queued together with no idle between them.
		cloud.deleteSnapshot("slot2");
		PlayGamesHost.idle();

		step("while slot1 is open here, ann's tablet saves slot1; then this device saves it and opens it again: a conflict");
		final GameHelper tablet = host.device("ann@example.com");
		final Snapshot onTablet = Games.Snapshots.open(tablet.getApiClient(), "slot1", false).await().getSnapshot();
		onTablet.getSnapshotContents().writeBytes(bytes("level=4;gold=10"));
		// The tablet's write leaves this device's open copy of slot1 stale.
		Games.Snapshots.commitAndClose(tablet.getApiClient(), onTablet, new SnapshotMetadataChange.Builder().setDescription("Level 4 (tablet)").build());
		// Saved from the stale copy, so the next open reports a conflict.
		cloud.saveSnapshot("slot1", "Level 3 again", 130, bytes("level=3;gold=55"));
		PlayGamesHost.idle();
		cloud.openSnapshot("slot1", false);
		PlayGamesHost.idle();

		step("resolve the conflict with merged data, save and read slot1 back");
		// The conflict id is the third argument of the last onOpenSnapshotConflict event.
		cloud.resolveSnapshotConflict("slot1", (String) host.last("onOpenSnapshotConflict")[2], "Level 4", 140, bytes("level=4;gold=55"));
		PlayGamesHost.idle();
		// The resolve leaves slot1 open, so this save needs no new open.
		cloud.saveSnapshot("slot1", "Level 4", 141, bytes("level=4;gold=56"));
		PlayGamesHost.idle();
		cloud.openSnapshot("slot1", false);
		PlayGamesHost.idle();

		step("show the snapshot picker; the player picks slot1");
		cloud.showSnapshots("Saved games", true, true);
		// The picker's answer carries the metadata of the first snapshot loaded on the tablet.
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA,
				Games.Snapshots.load(tablet.getApiClient(), false).await().getSnapshots().get(0)));

		cloud.dispose();
		CloudStorageManager.unregisterBackendListener(listener);
	}

	/** Turn-based matches of the Google Play backend */
	@Test
	public void multiplayer() throws Exception {
		final PlayGamesHost host = start("Turn-based multiplayer (MultiplayerBackendGooglePlay on the Google Play games stand-in)");
		final IMultiplayerBackendListener listener = host.listener(IMultiplayerBackendListener.class);
		MultiplayerManager.registerBackendListener(listener);
		host.account("ann@example.com");

		step("create and init the module (the account ann@example.com signs in), then log in");
		final MultiplayerBackend multiplayer = PlayGamesHost.create("com.hg.framework.MultiplayerBackendGooglePlay", "mp", "googleplay.request.game.api", "true");
		PlayGamesHost.idle();
		multiplayer.login();
		PlayGamesHost.idle();
		// The opponent's device, signed in with his own account.
		final GameHelper bob = host.device("bob@example.com");

		step("start a match; in the select-opponents screen the player picks bob");
		// The first argument is false here and true in the auto-matched start below.
		multiplayer.startTurnBasedGame(false, 1, 1, 0, 0);
		// The select-opponents screen answers with the opponent's player id.
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<String>(Arrays.asList("bob@example.com"))));
		// Index 1 of the last onStartTurnbasedGameSuccess event is the new match's id.
		final String match = (String) host.last("onStartTurnbasedGameSuccess")[1];

		step("send turn data; then bob takes his turn on his device");
		multiplayer.sendTurnData(match, "", bytes("ann: e2-e4"));
		PlayGamesHost.idle();
		// The opponent's turn, taken directly through the games API on his device.
		Games.TurnBasedMultiplayer.takeTurn(bob.getApiClient(), match, bytes("bob: e7-e5"), "p_1");
		PlayGamesHost.idle();

		step("load the resumable matches");
		multiplayer.requestResumableMatches();
		PlayGamesHost.idle();

		step("finish the match: ann wins");
		final ArrayList<MultiplayerParticipantResult> results = new ArrayList<MultiplayerParticipantResult>();
		// Participant ids are built as the match id followed by p_1 or p_2; p_1 gets the win with
		// place 1, p_2 the loss with place 2.
		results.add(new MultiplayerParticipantResult(match + "p_1", MultiplayerMatchResult.MATCH_RESULT_WIN, 1));
		results.add(new MultiplayerParticipantResult(match + "p_2", MultiplayerMatchResult.MATCH_RESULT_LOSS, 2));
		multiplayer.finishTurnBasedGame(match, bytes("ann wins"), results);
		PlayGamesHost.idle();

		step("ask for a rematch, then cancel it");
		multiplayer.requestRematch(match);
		PlayGamesHost.idle();
		// Cancels the match the rematch created, taken from index 1 of the last
		// onRequestRematchSuccess.
		multiplayer.cancelTurnBasedGame((String) host.last("onRequestRematchSuccess")[1]);
		PlayGamesHost.idle();

		step("start a match with an auto-matched opponent and leave it");
		multiplayer.startTurnBasedGame(true, 1, 1, 0, 0);
		// The screen answers with an auto-match range of one to one opponent and no picked
		// players.
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1).putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 1));
		// Leaves the auto-matched match right after it starts.
		multiplayer.leaveTurnBasedGame((String) host.last("onStartTurnbasedGameSuccess")[1]);
		PlayGamesHost.idle();

		step("bob invites ann to a match from his device and takes the first turn");
		// The returned invitation id is also passed below as the match id for sendTurnData.
		final String invitation = PlayGamesHost.invite(bob, "bob: d2-d4");
		PlayGamesHost.idle();

		step("ann opens the inbox; in it (her Play Games client) she accepts the invitation, and the inbox answers with the match; she sends a turn");
		// A second device on the player's own account, standing for the inbox that accepts the
		// invitation.
		final GameHelper inbox = host.device("ann@example.com");
		multiplayer.checkGames();
		// The inbox screen answers with the match returned by accepting the invitation.
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH,
				Games.TurnBasedMultiplayer.acceptInvitation(inbox.getApiClient(), invitation).await().getMatch()));
		multiplayer.sendTurnData(invitation, "", bytes("ann: d7-d5"));
		PlayGamesHost.idle();

		step("bob invites ann to two more matches; she declines one in the inbox, then he cancels the other; the resumable matches before and after");
		final String declined = PlayGamesHost.invite(bob, "bob: c2-c4");
		final String withdrawn = PlayGamesHost.invite(bob, "bob: g1-f3");
		multiplayer.requestResumableMatches();
		PlayGamesHost.idle();
		// Each change made outside the module is followed by another requestResumableMatches, so
		// the lists can be compared.
		Games.TurnBasedMultiplayer.declineInvitation(inbox.getApiClient(), declined);
		PlayGamesHost.idle();
		multiplayer.requestResumableMatches();
		PlayGamesHost.idle();
		Games.TurnBasedMultiplayer.cancelMatch(bob.getApiClient(), withdrawn);
		PlayGamesHost.idle();
		multiplayer.requestResumableMatches();
		PlayGamesHost.idle();

		step("ask for the player's avatar");
		// The avatar reference is index 5 of the last onCreateMultiplayerParticipant event.
		multiplayer.requestAvatar("ann@example.com", (String) host.last("onCreateMultiplayerParticipant")[5], false);
		PlayGamesHost.idle();

		step("log out");
		multiplayer.logout();
		PlayGamesHost.idle();

		multiplayer.dispose();
		MultiplayerManager.unregisterBackendListener(listener);
	}

	/** The purchase-item dialog: its buttons and the purchase it asks the billing module for */
	@Test
	public void purchaseItemDialog() throws Exception {
		final PlayGamesHost host = start("Purchase-item dialog (DialogBackendPurchaseItem)");
		final IDialogBackendListener dialogListener = host.listener(IDialogBackendListener.class);
		// The dialog sells through the billing module, so billing events are recorded as well.
		final IBillingBackendListener billingListener = host.listener(IBillingBackendListener.class);
		DialogManager.registerBackendListener(dialogListener);
		BillingManager.registerBackendListener(billingListener);
		// the billing module the dialog sells through, created as the game does; its store is not set up here
		final HashMap<String, String> billing = new HashMap<String, String>();
		// The item and the module name "MyBilling" must match the dialog's "purchase.store.item"
		// and "purchase.store.module" below.
		billing.put("billingmanager.consumable.item.0", "coins_01");
		BillingManager.create("MyBilling", "com.hg.framework.BillingBackendGooglePlay", billing);

		step("create the module without an item and store module");
		try {
			// The backend is built by reflection, so its refusal comes wrapped in
			// InvocationTargetException; the cause holds the message.
			PlayGamesHost.create("com.hg.framework.dialog.DialogBackendPurchaseItem", "purchase", "purchase.title", "Coins");
		} catch (java.lang.reflect.InvocationTargetException e) {
			System.out.println("    refused: " + e.getCause().getMessage());
		}
		final DialogBackend dialog = PlayGamesHost.create("com.hg.framework.dialog.DialogBackendPurchaseItem", "purchase",
				"purchase.title", "500 Glory Coins", "purchase.message", "Get 500 coins now?", "purchase.back.button", "Back",
				"purchase.store.button", "Buy", "purchase.store.item", "coins_01", "purchase.store.module", "MyBilling");

		step("show the dialog and press Back");
		// The negative button is Back and the positive button is Buy; take() drains the events
		// after each press.
		printDialog(dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.take();
		step("show it again and press Buy");
		printDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.take();
		step("an invalid button number");
		// A button number with no button behind it, to show what the module reports.
		dialog.sendDialogButtonPressed(5);
		host.take();

		dialog.dispose();
		// The billing module is disposed as well.
		BillingManager.dispose("MyBilling");
		DialogManager.unregisterBackendListener(dialogListener);
		BillingManager.unregisterBackendListener(billingListener);
	}

	/**
	 * Shows the dialog as a forced request, idles so that it is built on the main looper, prints
	 * its title, message and button labels, and returns it so that a button can be pressed.
	 */
	private static AlertDialog printDialog(DialogBackend dialog) {
		dialog.requestDialog(DialogRequestType.DIALOG_REQUEST_TYPE_FORCED);
		PlayGamesHost.idle();
		final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("    dialog: " + shadowOf(shown).getTitle() + " / " + shadowOf(shown).getMessage() + " ["
				+ shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] [" + shown.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
		return shown;
	}

	/** The offer walls' requestOffers: no offer wall is available on this machine */
	@Test
	public void offerWalls() throws Exception {
		final PlayGamesHost host = start("Offer walls (VirtualCurrencyBackendSponsorpay, VirtualCurrencyBackendSupersonic)");
		final IVirtualCurrencyBackendListener listener = host.listener(IVirtualCurrencyBackendListener.class);
		VirtualCurrencyManager.registerBackendListener(listener);

		// the keys ProductFlavorsConfig.initVirtualCurrency uses
		final VirtualCurrencyBackend fyber = PlayGamesHost.create("com.hg.framework.VirtualCurrencyBackendSponsorpay", "FyberVirtualCurrency",
				"sponsorpay.application.identifier", "YOUR_SPONSORPAY_APP_ID", "sponsorpay.security.token", "YOUR_SPONSORPAY_SECURITY_TOKEN");
		// The second offer wall goes through the same steps in the loop below.
		final VirtualCurrencyBackend ironSource = PlayGamesHost.create("com.hg.framework.VirtualCurrencyBackendSupersonic", "IronSourceVirtualCurrency",
				"supersonic.application.identifier", "YOUR_SUPERSONIC_APP_ID", "supersonic.application.name", "gng2");
		for (VirtualCurrencyBackend backend : Arrays.asList(fyber, ironSource)) {
			step("requestOffers() of " + backend.getClass().getSimpleName());
			backend.requestOffers();
			host.take();
			step("requestCurrencyUpdate(): nothing was earned");
			backend.requestCurrencyUpdate();
			// Runs the main looper's tasks due within the next 5 seconds, so a delayed currency
			// answer arrives before take().
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			host.take();
			// Disposed inside the loop, once per backend.
			backend.dispose();
		}
		VirtualCurrencyManager.unregisterBackendListener(listener);
	}

	/** The haptics layer on the device stand-in */
	@Test
	public void haptics() throws Exception {
		// Uses no PlayGamesHost: the haptics layer is a shared instance.
		System.out.println("\n== Haptics (HapticLayer)");
		final HapticLayer layer = HapticLayer.sharedInstance();
		// the device's state is private to HapticLayer; read it for the printout
		final Method playing = HapticLayer.class.getDeclaredMethod("jniIsPlaying", int.class);
		// Both are private, so they are reached by reflection with their access checks turned off.
		final Method paused = HapticLayer.class.getDeclaredMethod("jniIsPaused", int.class);
		playing.setAccessible(true);
		paused.setAccessible(true);
		// The layer is shared, so effects left from earlier runs are stopped first.
		layer.stopAll();

		// The second argument is the priority: 2, 1 and 3, as the printouts state.
		final HapticLayerPlayer effect = HapticLayerPlayer.createWithEffectId(1, 2, 0.2f);
		final HapticLayerPlayer lower = HapticLayerPlayer.createWithEffectId(2, 1, 0.2f);
		final HapticLayerPlayer higher = HapticLayerPlayer.createWithEffectId(3, 3, 0.2f);
		effect.play();
		System.out.println("    effect 1 (priority 2) plays under handle " + effect.getEffectHandle() + ", playing " + playing.invoke(layer, effect.getEffectHandle()));
		lower.play();
		// The lower priority is ignored while effect 1 plays, and effect 1 keeps playing.
		System.out.println("    effect 2 (priority 1) is ignored, handle " + lower.getEffectHandle() + "; effect 1 playing " + playing.invoke(layer, effect.getEffectHandle()));
		higher.play();
		// The higher priority replaces effect 1.
		System.out.println("    effect 3 (priority 3) replaces it under handle " + higher.getEffectHandle() + "; effect 1 playing " + playing.invoke(layer, effect.getEffectHandle()));
		higher.stop();
		System.out.println("    stop() effect 3, playing " + playing.invoke(layer, higher.getEffectHandle()));

		effect.play();
		// The handle is kept before stopAll, because stopAll changes the effect's handle and the
		// old one is still needed to ask the layer.
		final int handle = effect.getEffectHandle();
		layer.stopAll();
		System.out.println("    effect 1 played again under handle " + handle + "; after stopAll() its handle is " + effect.getEffectHandle() + ", playing " + playing.invoke(layer, handle));

		effect.play();
		layer.pause();
		// pause() and resume() act on the whole layer, not on one effect.
		System.out.println("    pause() effect 1 under handle " + effect.getEffectHandle() + ", paused " + paused.invoke(layer, effect.getEffectHandle()));
		layer.resume();
		System.out.println("    resume(), playing " + playing.invoke(layer, effect.getEffectHandle()));
		// Stops everything so that nothing keeps playing after the test.
		layer.stopAll();
	}
}
