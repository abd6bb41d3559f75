/*
 * Sets up the framework backends for this build flavor. Each manager receives a module name, a
 * backend class given as a fully qualified string, and a map of string settings keyed by a prefix
 * for that backend. init creates the analytics, more-games, dialog and ad modules, and creates
 * billing when the BILLING_BACKEND switch is on. Interstitials and virtual currency have separate
 * public methods that init does not call. initDialogs reads string resources through
 * FrameworkWrapper's activity, so that activity must exist before init runs.
 */
package com.hg.gunsandglory2;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.AnalyticsManager;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.util.HashMap;

public class ProductFlavorsConfig {
	
	// =====================================================================
	// Constants
	// =====================================================================

	public static final boolean BILLING_BACKEND = true;
	/**
	 * Of these switches, only BILLING_BACKEND is tested in this class.
	 */
	public static final boolean VIRTUAL_CURRENCY_BACKEND = true;
	public static final boolean ADS_BACKEND = false;
	public static final boolean RATE_ME = true;
	public static final boolean USE_ONLINE_CONFIGURATION = true;

	/**
	 * Managers look modules up by these names, so renaming one means changing every call site that
	 * passes the same name as a literal.
	 */
	public static final String BILLING_MODULE = "MyBilling";
	public static final String ADS_MODULE = "MyAds";
	public static final String ANALYTICS_MODULE = "MyAnalytics";
	public static final String RATEME_MODULE = "MyRateMe";
	public static final String MOREGAMES_MODULE = "MyMoreGames";
	public static final String PURCHASE_DIALOG_MODULE = "MyPurchaseDialog";
	/**
	 * Built once, when the class is first loaded, as the store details address followed by the
	 * package name, so FrameworkWrapper must already be able to return the package name at that
	 * point.
	 */
	public static final String RATEME_URL = "https://play.google.com/store/apps/details?id=" + FrameworkWrapper.getPackageName();
	
	// Virtual Currency
	public static final String VIRTUALCURRENCY_MODULE_IRONSOURCE = "IronSourceVirtualCurrency";
	/**
	 * Names for the two virtual-currency modules created in initVirtualCurrency.
	 */
	public static final String VIRTUALCURRENCY_MODULE_FYBER = "FyberVirtualCurrency";

	// InterstitialManager
	public static final String INTERSTITIAL_MODULE_DEFAULT = "DefaultInterstitials";
	/**
	 * Only INTERSTITIAL_MODULE_DEFAULT's value is used in this class, written as a literal in
	 * initInterstitials.
	 */
	public static final String INTERSTITIAL_MODULE_CHARTBOOST = "ChartboostInterstitials";
	public static final String INTERSTITIAL_MODULE_ADMOB = "AdmobInterstitials";
	
	/**
	 * The first four modules are always created. Billing is created last, and only when its switch
	 * is on.
	 */
	public static void init() {
		initAnalytics();
		initMoreGames();
		initDialogs();
		initAds();
		
		if ( BILLING_BACKEND ) {
			initBilling();
		}
	}
	
	private static void initAnalytics() {

		HashMap<String, String> backendData = new HashMap<String, String>();
		backendData.put( "google.debug.logs", "false" );
		backendData.put( "google.application.identifier", "YOUR_GOOGLE_ANALYTICS_ID" );
		// The backend class is named by a string, so the compiler cannot check it, and a
		// misspelling shows up only when the manager uses it.
		AnalyticsManager.create( ANALYTICS_MODULE, "com.hg.framework.AnalyticsBackendGoogle", backendData );
		
	}
	
	private static void initMoreGames() {

		HashMap<String, String> backendData = new HashMap<String, String>();
 		backendData.put( "moregames.debug.logs", "false" );		
		// The literal "MyMoreGames" equals MOREGAMES_MODULE.
		MoreGamesManager.create( "MyMoreGames", "com.hg.framework.moregames.MoreGamesBackendRichMoreGames", backendData );

	}
	
	private static void initDialogs() {

		HashMap<String, String> backendData = new HashMap<String, String>();
		backendData.put( "rateme.debug.logs", "false" );
		// Each label is looked up in the current activity's resources, so the dialog text follows
		// the device language when init runs.
		backendData.put( "rateme.title",	  FrameworkWrapper.getActivity().getResources().getString( R.string.T_RATING_HEADER ) );
		backendData.put( "rateme.message",    FrameworkWrapper.getActivity().getResources().getString( R.string.T_RATING_TEXT ) );
		backendData.put( "rateme.rate.button",  FrameworkWrapper.getActivity().getResources().getString( R.string.T_RATING_YES ) );
		backendData.put( "rateme.later.button", FrameworkWrapper.getActivity().getResources().getString( R.string.T_RATING_LATER ) );
		backendData.put( "rateme.url",        RATEME_URL );		
		// The literal "MyRateMe" equals RATEME_MODULE.
		DialogManager.create( "MyRateMe", "com.hg.framework.dialog.DialogBackendRateMe", backendData );

		HashMap<String, String> purchase_data = new HashMap<String, String>();
		// The purchase dialog module is backed by a dummy backend with an empty settings map.
		DialogManager.create( PURCHASE_DIALOG_MODULE, "com.hg.framework.dummy.DialogBackendDummy", purchase_data );
	}

	private static void initAds() {
		HashMap<String, String> backendData = new HashMap<String, String>();
		// "MyAds" equals ADS_MODULE and is also the name IapHelper passes to
		// stopRemoveAdButtonAnimation.
		AdManager.create( "MyAds", "com.hg.framework.dummy.AdBackendDummy", backendData );
	}
	
	/**
	 * Not part of init, so the caller decides when interstitials are created.
	 */
	public static void initInterstitials() {

		HashMap<String, String> backendDataDefault = new HashMap<String, String>();
		InterstitialManager.create( "DefaultInterstitials", "com.hg.framework.dummy.InterstitialBackendDummy", backendDataDefault );
		
	}

	private static void initBilling() {

		HashMap<String, String> backendData = new HashMap<String, String>();
		
		backendData.put( "googleplay.debug.logs", "false" );
		backendData.put( "googleplay.developer.key", "YOUR_GOOGLE_PLAY_LICENSE_KEY" );
		
		// "remove_ads" is the only managed item here. The other five are consumables, which
		// IapHelper credits to the profile each time they are bought.
		backendData.put( "billingmanager.managed.item.0", "remove_ads" );

		// Coins

		backendData.put( "billingmanager.consumable.item.0", "coins_01" );
		// Consumables are indexed 0 to 4. Each one also gets a map.items entry that pairs it with
		// a second id, for example coins_01 with coins_01_m.
		backendData.put( "billingmanager.map.items.coins_01", "coins_01_m" );

		backendData.put( "billingmanager.consumable.item.1", "coins_02" );
		backendData.put( "billingmanager.map.items.coins_02", "coins_02_m" );

		backendData.put( "billingmanager.consumable.item.2", "coins_03" );
		backendData.put( "billingmanager.map.items.coins_03", "coins_03_m" );

		backendData.put( "billingmanager.consumable.item.3", "coins_04" );
		backendData.put( "billingmanager.map.items.coins_04", "coins_04_m" );
		
		// Premium Ticket
		
		backendData.put( "billingmanager.consumable.item.4", "silver_01" );
		backendData.put( "billingmanager.map.items.silver_01", "silver_01_m" );

		// "MyBilling" equals BILLING_MODULE, the name IapHelper passes in every billing call.
		BillingManager.create( "MyBilling", "com.hg.framework.BillingBackendGooglePlay", backendData );
	}
	
	/**
	 * Creates two independent virtual-currency modules, each with its own settings map and key
	 * prefix.
	 */
	public static void initVirtualCurrency() {
		
		// Fyber Virtual Currency
		
		HashMap<String, String> backendDataFyber = new HashMap<String, String>();
		backendDataFyber.put( "sponsorpay.debug.logs", "false" );
		backendDataFyber.put( "sponsorpay.application.identifier", "YOUR_SPONSORPAY_APP_ID" );
		backendDataFyber.put( "sponsorpay.security.token", "YOUR_SPONSORPAY_SECURITY_TOKEN" );
		VirtualCurrencyManager.create( VIRTUALCURRENCY_MODULE_FYBER, "com.hg.framework.VirtualCurrencyBackendSponsorpay", backendDataFyber );

		// IronSource Virtual Currency
		
		HashMap<String, String> backendDataIronSource = new HashMap<String, String>();
		backendDataIronSource.put( "supersonic.debug.logs", "false" );
		backendDataIronSource.put( "supersonic.debug.testmode", "false" );
		backendDataIronSource.put( "supersonic.application.identifier", "YOUR_SUPERSONIC_APP_ID" );
		backendDataIronSource.put( "supersonic.application.name", "gng2" );		
		VirtualCurrencyManager.create( VIRTUALCURRENCY_MODULE_IRONSOURCE, "com.hg.framework.VirtualCurrencyBackendSupersonic", backendDataIronSource );
	}
	
}
