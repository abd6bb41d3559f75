package com.hg.gunsandglory2.savegame;

import android.content.Context;
import android.content.SharedPreferences;

import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.dlc.DlcItem;

/**
 * The player's profile: glory coins, air drops (premium tickets) and whether rate-me was
 * clicked. It is kept in the app's preferences under its name.
 */
public class UserProfile {

	public static final String DEFAULT_PROFILE_NAME = "Player";

	private static final String PREFS_PREFIX = "profile_";
	private static final String KEY_GLORY_COINS = "gloryCoins";
	private static final String KEY_AIR_DROPS = "airDrops";
	private static final String KEY_RATE_ME_CLICKED = "rateMeClicked";

	/** Coins and air drops earned while no profile was loaded; the next loaded profile gets them. */
	public static int profileCoinsToAddNext = 0;
	public static int profileAirDropsToAddNext = 0;

	/** Interstitial weights, read from the extra values */
	public static int weightInterstitialAdmob = 1;
	public static int weightInterstitialAdColony = 1;
	public static int weightInterstitialChartboost = 1;

	private static UserProfile sCurrentProfile;

	private final String mName;
	private int mGloryCoins;
	private int mAirDrops;
	private boolean mHasRateMeClicked;

	private UserProfile(String name) {
		mName = name;
	}

	public static UserProfile currentProfile() {
		return sCurrentProfile;
	}

	/**
	 * Loads the profile of this name and makes it the current one. Coins and air drops waiting to
	 * be added go to it and are saved with it.
	 */
	public static UserProfile loadCurrentProfile(String name) {
		final UserProfile profile = loadFromDisk(name);
		if (profileCoinsToAddNext > 0 || profileAirDropsToAddNext > 0) {
			profile.addGloryCoins(profileCoinsToAddNext);
			profile.addAirDrops(profileAirDropsToAddNext);
			profileCoinsToAddNext = 0;
			profileAirDropsToAddNext = 0;
			profile.saveToDisk();
		}
		sCurrentProfile = profile;
		return profile;
	}

	private static UserProfile loadFromDisk(String name) {
		final SharedPreferences prefs = preferences(name);
		final UserProfile profile = new UserProfile(name);
		profile.mGloryCoins = prefs.getInt(KEY_GLORY_COINS, 0);
		profile.mAirDrops = prefs.getInt(KEY_AIR_DROPS, 0);
		profile.mHasRateMeClicked = prefs.getBoolean(KEY_RATE_ME_CLICKED, false);
		return profile;
	}

	private static SharedPreferences preferences(String name) {
		return Main.getInstance().getSharedPreferences(PREFS_PREFIX + name, Context.MODE_PRIVATE);
	}

	public void saveToDisk() {
		preferences(mName).edit()
				.putInt(KEY_GLORY_COINS, mGloryCoins)
				.putInt(KEY_AIR_DROPS, mAirDrops)
				.putBoolean(KEY_RATE_ME_CLICKED, mHasRateMeClicked)
				.commit();
	}

	/**
	 * Gives what a bought item holds to the named profile and saves it: the coin packs glory
	 * coins, the premium ticket air drops. Other items give nothing to the profile.
	 */
	public static void handleInappPurchase(String productId, String profileName) {
		final DlcItem item = DlcItem.itemWithId(productId);
		if (item == null || (item.gloryCoins() == 0 && item.airDrops() == 0)) {
			return;
		}
		final UserProfile profile = sCurrentProfile != null && sCurrentProfile.mName.equals(profileName)
				? sCurrentProfile : loadFromDisk(profileName);
		profile.addGloryCoins(item.gloryCoins());
		profile.addAirDrops(item.airDrops());
		profile.saveToDisk();
	}

	public String profileName() {
		return mName;
	}

	public int gloryCoins() {
		return mGloryCoins;
	}

	public void addGloryCoins(int coins) {
		mGloryCoins += coins;
	}

	public int airDrops() {
		return mAirDrops;
	}

	public void addAirDrops(int airDrops) {
		mAirDrops += airDrops;
	}

	public boolean hasRateMeClicked() {
		return mHasRateMeClicked;
	}

	public void setHasRateMeClicked(boolean clicked) {
		mHasRateMeClicked = clicked;
	}
}
