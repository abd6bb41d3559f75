/*
 * Starts the game through GameRunner and checks the framework modules it sets up: analytics hits
 * written to the GoogleAnalytics log tag, the more-games and rate-me dialogs, switched-off ads,
 * and billing through BillingManager. startGame and endGame bracket each test and register a
 * listener that turns each billing callback into a short string in billingEvents, so purchase
 * outcomes compare as lists. Purchases are started through DlcItem or the game's iapHelper and
 * settled by idling the game, and PaidStore.setPaid decides whether the store charges or the
 * purchase fails.
 */
package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.BillingError;
import com.hg.gunsandglory2.dlc.DlcItem;
import com.hg.gunsandglory2.savegame.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.PaidStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The framework modules the game creates, through the game's own start-up and menus. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkModulesTest {

	private ActivityController<Main> controller;
	private Main main;
	private final List<String> billingEvents = new ArrayList<String>();

	/**
	 * Each callback becomes "<kind> <id>", with the error name added for failures and the title
	 * added for item information.
	 */
	private final IBillingBackendListener billingListener = new IBillingBackendListener() {
		public void onRequestPurchaseSuccess(String module, String productId, int quantity) { billingEvents.add("bought " + productId); }
		public void onRequestPurchaseFailure(String module, String productId, BillingError error) { billingEvents.add("failed " + productId + " " + error); }
		public void onTransactionRestored(String module, String productId, int quantity) { billingEvents.add("restored " + productId); }
		public void onReceivedItemInformation(String module) { billingEvents.add("item information " + module); }
		public void onInAppPurchaseSupported(String module, boolean isSupported) { billingEvents.add("supported " + module + " " + isSupported); }
		public void onCreateNativeItemInformation(String module, String productId, String title, String price) { billingEvents.add("item " + productId + " " + title); }
	};

	@Before
	public void startGame() {
		controller = GameRunner.start();
		main = controller.get();
		BillingManager.registerBackendListener(billingListener);
	}

	@After
	public void endGame() {
		BillingManager.unregisterBackendListener(billingListener);
		GameRunner.finish(controller);
	}

	/**
	 * Collects the message of every log entry under the GoogleAnalytics tag; anyHitContains
	 * searches them for a URL parameter such as "&ec=".
	 */
	private static List<String> analyticsHits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			hits.add(item.msg);
		}
		return hits;
	}

	private static boolean anyHitContains(String text) {
		for (String hit : analyticsHits()) {
			if (hit.contains(text)) return true;
		}
		return false;
	}

	/**
	 * Idles 100 ms after requesting payment so the billing result has arrived before the caller
	 * asserts.
	 */
	private void buy(String itemId) {
		DlcItem.itemWithId(itemId).requestPayment(main);
		GameRunner.idle(100);
	}

	@Test
	public void analyticsSendsPageViewsAndEvents() {
		// The start-up screen view carries the package name followed by "/null" as its cd
		// parameter.
		assertTrue(analyticsHits().toString(), anyHitContains("&cd=com.hg.gunsandglory2/null") && anyHitContains("&t=screenview"));
		shadowOf(main).clickMenuItem(R.id.settings_info);
		assertTrue(analyticsHits().toString(), anyHitContains("&ec=INFO VIEWED"));
	}

	@Test
	public void moreGamesScreenShowsPlayAndPlayClosesIt() {
		Dialog screen = null;
		Button play = null;
		// Keeps the last dialog that is still showing and contains a Play button; dialogs already
		// dismissed are skipped by the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Button button = findButton(dialog.getWindow().getDecorView(), "Play");
			if (dialog.isShowing() && button != null) {
				screen = dialog;
				play = button;
			}
		}
		assertNotNull("the more-games screen is shown at the start", play);
		play.performClick();
		GameRunner.idle(100);
		assertFalse(screen.isShowing());
	}

	@Test
	public void rateMeMarksTheProfileAndOpensTheStore() {
		shadowOf(main).clickMenuItem(R.id.settings_rate_me);
		AlertDialog rateMe = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate this game", shadowOf(rateMe).getTitle().toString());
		assertTrue(shadowOf(rateMe).getMessage().toString().startsWith("If you enjoy playing"));
		assertEquals("Later", rateMe.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The positive button marks the profile and starts a VIEW intent to the configured rating
		// URL.
		rateMe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameRunner.idle(0);
		assertTrue(UserProfile.currentProfile().hasRateMeClicked());
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(ProductFlavorsConfig.RATEME_URL, store.getDataString());
	}

	@Test
	public void adsAndInterstitialsStayOff() {
		// None of the ad calls shows anything: no ads, no ready interstitial and an ad height of
		// zero.
		assertFalse(main.hasAds());
		main.showAd();
		main.prepareInterstital();
		main.showInterstitial();
		assertFalse(main.isInterstitalReady());
		assertEquals(0f, main.getAdHeight(), 0f);
	}

	@Test
	public void unpaidPurchasesEndInTheFailurePath() {
		// With PaidStore unpaid, each purchase ends as user-cancelled, nothing is marked owned and
		// the success queue stays empty.
		assertTrue(main.canDisplayPurchaseIap());
		buy("remove_ads");
		buy("coins_01");

		assertEquals(List.of("failed remove_ads ERROR_USER_CANCELED", "failed coins_01 ERROR_USER_CANCELED"), billingEvents);
		assertTrue(anyHitContains("&ec=iap/response_fail_user_canceled"));
		assertFalse(main.iapHelper.isItemPurchased("remove_ads"));
		assertTrue("nothing stays pending", main.iapHelper.mSuccessQueue.isEmpty());
	}

	@Test
	public void paidPurchaseCreditsTheCurrentProfile() {
		// coins_01 adds 500 glory coins and silver_01 adds 5 air drops to the current profile.
		PaidStore.setPaid(true);
		int coins = UserProfile.currentProfile().gloryCoins();
		int airDrops = UserProfile.currentProfile().airDrops();
		buy("coins_01");
		buy("silver_01");

		assertEquals(List.of("bought coins_01", "bought silver_01"), billingEvents);
		assertEquals(coins + 500, UserProfile.currentProfile().gloryCoins());
		assertEquals(airDrops + 5, UserProfile.currentProfile().airDrops());
		assertTrue(main.iapHelper.isItemPurchased("coins_01"));
		assertEquals("Thank you for your purchase!", ShadowToast.getTextOfLatestToast());
		assertTrue(anyHitContains("&ea=ACTION_BUY_SUCCESS"));
	}

	@Test
	public void restoreAfterTheSupportCheckReportsOwnedItems() {
		// After a managed item is bought, the game is destroyed and started again; on start the
		// support check reports true, the owned item is restored, and the purchase UI is then
		// hidden.
		PaidStore.setPaid(true);
		buy("remove_ads");
		controller.pause().stop().destroy();
		billingEvents.clear();

		controller = GameRunner.start();
		main = controller.get();
		assertTrue(billingEvents.toString(), billingEvents.contains("supported MyBilling true"));
		assertTrue(billingEvents.toString(), billingEvents.contains("restored remove_ads"));
		assertTrue(main.iapHelper.isItemPurchased("remove_ads"));
		assertFalse(main.canDisplayPurchaseIap());
	}

	@Test
	public void consumablesCanBeBoughtAgainManagedItemsOnlyOnce() {
		// The consumable coins_02 succeeds twice, while a second buy of the managed remove_ads
		// fails with ERROR_ITEM_ALREADY_OWNED.
		PaidStore.setPaid(true);
		buy("coins_02");
		buy("coins_02");
		buy("remove_ads");
		buy("remove_ads");
		assertEquals(List.of("bought coins_02", "bought coins_02", "bought remove_ads", "failed remove_ads ERROR_ITEM_ALREADY_OWNED"), billingEvents);
	}

	@Test
	public void aSecondRequestForAPendingItemIsDropped() {
		// The repeat request while the first is pending produces no event; only the first ends, as
		// user-cancelled because the store is unpaid.
		main.iapHelper.requestPurchase("coins_03");
		main.iapHelper.requestPurchase("coins_03");
		GameRunner.idle(100);
		assertEquals(List.of("failed coins_03 ERROR_USER_CANCELED"), billingEvents);
	}

	@Test
	public void itemsAreAskedForUnderTheirStoreIds() {
		// Each item is reported under its game id with the title the store returns, so coins_01
		// comes back titled coins_01_m while remove_ads is unchanged.
		BillingManager.requestItemInformation(ProductFlavorsConfig.BILLING_MODULE);
		GameRunner.idle(100);
		assertTrue(billingEvents.toString(), billingEvents.contains("item coins_01 coins_01_m"));
		assertTrue(billingEvents.toString(), billingEvents.contains("item remove_ads remove_ads"));
	}

	@Test
	public void aPurchaseBeforeTheSetupHasFinishedIsRefused() {
		// A separate module asked for a purchase right after init, before its setup finishes,
		// fails with ERROR_DEVELOPER_ERROR; it is disposed again after the idle.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("billingmanager.managed.item.0", "remove_ads");
		BillingManager.create("EarlyBilling", "com.hg.framework.BillingBackendGooglePlay", data);
		BillingManager.init("EarlyBilling");
		BillingManager.requestPurchase("EarlyBilling", "remove_ads");
		GameRunner.idle(100);
		BillingManager.dispose("EarlyBilling");
		assertEquals(List.of("failed remove_ads ERROR_DEVELOPER_ERROR"), billingEvents);
	}

	/**
	 * Depth-first search of the view tree that returns the first Button whose text matches
	 * exactly, or null.
	 */
	private static Button findButton(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = findButton(((ViewGroup) view).getChildAt(i), text);
				if (button != null) return button;
			}
		}
		return null;
	}
}
