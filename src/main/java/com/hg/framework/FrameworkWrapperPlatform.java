/*
 * Wires the framework's managers to their callback slots at startup and routes log messages to the
 * Android log. startup hands each manager the ordinal of its CallbackObjects entry. nativeLog maps
 * a numeric level to a logcat priority under a single tag. Backends collects the module
 * identifiers of supported backends as class name strings.
 */
package com.hg.framework;

import android.util.Log;

import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.AnalyticsManager;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.CloudStorageManager;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.ExpansionFileManager;
import com.hg.framework.manager.InputManager;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.VirtualCurrencyManager;

public class FrameworkWrapperPlatform {
	
	/**
	 * The same tag Application uses for its provider error, so all framework output can be
	 * filtered together in logcat.
	 */
	private static final String LOG_TAG = "HG-Framework";

	/**
	 * Each manager receives the ordinal of its CallbackObjects entry as its callback index:
	 * AD_MANAGER gets 0, ANALYTICS_MANAGER gets 1, and so on up to VIRTUAL_CURRENCY_MANAGER with
	 * 11. Reordering or inserting enum entries changes these numbers.
	 */
	static public void startup() {
		// configure the managers for callbacks
		AdManager.configure(CallbackObjects.AD_MANAGER.ordinal());
		AnalyticsManager.configure(CallbackObjects.ANALYTICS_MANAGER.ordinal());
		BillingManager.configure(CallbackObjects.BILLING_MANAGER.ordinal());
		CloudStorageManager.configure(CallbackObjects.CLOUD_STORAGE_MANAGER.ordinal());
		DialogManager.configure(CallbackObjects.DIALOG_MANAGER.ordinal());
		ExpansionFileManager.configure(CallbackObjects.EXPANSION_FILE_MANAGER.ordinal());
		InputManager.configure(CallbackObjects.INPUT_MANAGER.ordinal());
		InterstitialManager.configure(CallbackObjects.INTERSTITIAL_MANAGER.ordinal());
		MoreGamesManager.configure(CallbackObjects.MORE_GAMES_MANAGER.ordinal());
		MultiplayerManager.configure(CallbackObjects.MULTIPLAYER_MANAGER.ordinal());
		SocialGamingManager.configure(CallbackObjects.SOCIAL_GAMING_MANAGER.ordinal());
		VirtualCurrencyManager.configure(CallbackObjects.VIRTUAL_CURRENCY_MANAGER.ordinal());
	}
	
	/**
	 * Levels 0 to 4 map to verbose, debug, info, warning and error. Any other level, such as 5 or
	 * -1, matches no case and the message is silently dropped.
	 */
	static public void nativeLog(int level, String message) {
		switch(level) {
		case 0:
			Log.v(LOG_TAG, message);
			break;
		case 1:
			Log.d(LOG_TAG, message);
			break;
		case 2:
			Log.i(LOG_TAG, message);
			break;
		case 3:
			Log.w(LOG_TAG, message);
			break;
		case 4:
			Log.e(LOG_TAG, message);
			break;
		}
	}
	
	/** Module identifiers for currently supported platform module backends */
	public interface Backends {
		/**
		 * Interface fields are implicitly public, static and final, so these are constants. Each
		 * value is a fully qualified class name.
		 */
		String AD_BACKEND_ADMOB = "com.hg.framework.AdBackendAdmob";
		String AD_BACKEND_DUMMY = "com.hg.framework.dummy.AdBackendDummy";
		String ANALYTICS_BACKEND_DUMMY = "com.hg.framework.dummy.AnalyticsBackendDummy";
		String ANALYTICS_BACKEND_GOOGLEPLAY = "com.hg.framework.AnalyticsBackendGoogle";
		String BILLING_BACKEND_AMAZON = "com.hg.framework.BillingBackendAmazon";
		String BILLING_BACKEND_DUMMY = "com.hg.framework.dummy.BillingBackendDummy";
		String BILLING_BACKEND_GOOGLE_PLAY = "com.hg.framework.BillingBackendGooglePlay";
		String BILLING_BACKEND_SAMSUNG = "com.hg.framework.BillingBackendSamsung";
		String DIALOG_BACKEND_DUMMY = "com.hg.framework.dummy.DialogBackendDummy";
		String DIALOG_BACKEND_FACEBOOK_LIKE = "com.hg.framework.dialog.DialogBackendFacebookLike";
		String DIALOG_BACKEND_INFO = "com.hg.framework.dialog.DialogBackendInfo";
		String DIALOG_BACKEND_PURCHASE_ITEM = "com.hg.framework.dialog.DialogBackendPurchaseItem";
		String DIALOG_BACKEND_RATE_ME = "com.hg.framework.dialog.DialogBackendRateMe";
		String INTERSTITIAL_BACKEND_ADMOB = "com.hg.framework.InterstitialBackendAdmob";
		String INTERSTITIAL_BACKEND_AD_COLONY = "com.hg.framework.InterstitialBackendAdColony";
		String INTERSTITIAL_BACKEND_CHARTBOOST = "com.hg.framework.InterstitialBackendChartboost";
		String INTERSTITIAL_BACKEND_DUMMY = "com.hg.framework.dummy.InterstitialBackendDummy";
		String INTERSTITIAL_BACKEND_META_CONFIG = "com.hg.framework.InterstitialBackendMetaConfig";
		String MOREGAMES_BACKEND_DUMMY = "com.hg.framework.dummy.MoreGamesBackendDummy";
		String MOREGAMES_BACKEND_RICH_MORE_GAMES = "com.hg.framework.moregames.MoreGamesBackendRichMoreGames";
		String VIRTUALCURRENCY_BACKEND_DUMMY = "com.hg.framework.dummy.VirtualCurrencyBackendDummy";
		String VIRTUALCURRENCY_BACKEND_FYBER = "com.hg.framework.VirtualCurrencyBackendSponsorpay";
		String VIRTUALCURRENCY_BACKEND_IRONSOURCE = "com.hg.framework.VirtualCurrencyBackendSupersonic";
		String VIRTUALCURRENCY_BACKEND_META_CONFIG = "com.hg.framework.VirtualCurrencyBackendMetaConfig";
	}

	/** Object indexes for manager callbacks */
	public enum CallbackObjects {
		/**
		 * Declaration order sets the ordinal passed in startup. Adding an entry at the end leaves
		 * existing indices unchanged, while inserting one in the middle shifts every index after
		 * it.
		 */
		AD_MANAGER,
		ANALYTICS_MANAGER,
		BILLING_MANAGER,
		CLOUD_STORAGE_MANAGER,
		DIALOG_MANAGER,
		EXPANSION_FILE_MANAGER,
		INPUT_MANAGER,
		INTERSTITIAL_MANAGER,
		MORE_GAMES_MANAGER,
		MULTIPLAYER_MANAGER,
		SOCIAL_GAMING_MANAGER,
		VIRTUAL_CURRENCY_MANAGER;
	}

}
