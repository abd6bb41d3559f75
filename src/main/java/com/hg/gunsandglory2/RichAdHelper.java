/*
 * Chooses, loads and shows full-screen ads from several ad networks for the game's activity.
 * prepare takes a network from a shuffled queue weighted by UserProfile settings and starts its
 * load; show displays it once it is ready and records the time. Callers poll isInterstitialReady,
 * didInterstitialFail and isDone, and a failure moves on to the next network while the fallback
 * count lasts. Each network sits behind IInterstitial, and SDK listener callbacks feed state
 * changes back into it. The lifecycle methods forward Activity events to the Chartboost SDK.
 */
package com.hg.gunsandglory2;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.UserProfile;

import java.util.ArrayList;

public class RichAdHelper {
	// Advertisements
	private static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
	private static final String CHARTBOOST_SECRET_KEY = "YOUR_CHARTBOOST_APP_SIGNATURE";

	public static final String KEY_SPONSORPAY = "sponsorpay";
	public static final String KEY_CHARTBOOST = "chartboost";
	public static final String KEY_ADMOB = "admob";

	public static final String INTERSTITIAL_PUBLISHER_ID = "YOUR_ADMOB_AD_UNIT_ID";
	/**
	 * Minimum milliseconds between shown ads; prepare compares it with the time since mLastSeen.
	 */
	private static final long AD_DELAY = 0;

	/**
	 * Time of the last shown ad in milliseconds, or a value of zero or below before any ad was
	 * shown; prepare treats that case as the start of the session.
	 */
	private long mLastSeen = -1;
	/**
	 * Set by show; prepare keeps a pending interstitial until show has been called for it, so
	 * repeated prepare calls don't restart a load.
	 */
	private boolean mRequestedShow = false;
	/**
	 * How many further networks didInterstitialFail may try. It is decremented before the check,
	 * so a value of 2 allows two fallbacks and the third failure is final.
	 */
	private int mFallbackCount;
	private boolean onStartCalled;

	/**
	 * Chartboost load states, written by the delegate callbacks and by prepare, show and forget.
	 */
	static final int STATE_FAILED = -1;
	static final int STATE_NONE = 0;
	static final int STATE_LOADING = 1;
	static final int STATE_READY = 2;
	static final int STATE_SHOWING = 3;
	static final int STATE_DONE = 4;

	/**
	 * Network ids kept in mInterstitialStack; IP_NONE means no network is chosen and also serves
	 * as the value for nothing to skip.
	 */
	private static final int IP_NONE = 0;
	private static final int IP_ADMOB = 1;
	private static final int IP_SPONSORPAY = 2;
	private static final int IP_CHARTBOOST = 3;

	private IInterstitial mCurrentInterstitial;
	private Main mActivity;

	/**
	 * One network's interstitial: prepare starts a load, show displays it when ready, forget drops
	 * it, and setState takes states from SDK callbacks in implementations that track them.
	 */
	private interface IInterstitial {

		void prepare();

		boolean show();

		boolean isReady();

		boolean isFailed();

		boolean isDone();

		void forget();

		void setState(int newState);
	}

	/**
	 * A close, a load failure or leaving the app each drops the ad object, which makes
	 * mAdMobInterstitial report both failed and done.
	 */
	private AdListener mAdMobListener = new AdListener() {
		@Override
		public void onAdLoaded() {
		}

		@Override
		public void onAdClosed() {
			mAdMobInterstitial.forget();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.w("GNG2", "RichAdHelper#onAdFailedToLoad: " + errorCode);
			}
			mAdMobInterstitial.forget();
		}

		@Override
		public void onAdLeftApplication() {
			mAdMobInterstitial.forget();
		}
	};

	/**
	 * Holds at most one InterstitialAd. A null field stands for both failure and completion, so
	 * every status is derived from whether the field is set and from the SDK's isLoaded.
	 */
	private IInterstitial mAdMobInterstitial = new IInterstitial() {

		private InterstitialAd mInterstitialAd;

		@Override
		public void prepare() {
			// A fresh ad object for each prepare, so a previous ad's loaded state never carries
			// over.
			mInterstitialAd = new InterstitialAd(mActivity);
			AdRequest.Builder builder = new AdRequest.Builder();
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				// test devices for debug builds
				builder.addTestDevice("2F06EF00F0FBD8EF1B57DB2F1A277F80");
				builder.addTestDevice("CF950D73EE7D05BD640A5CF2A971D4F6");
				builder.addTestDevice("3BC2885AB9B60DB9ED87A0AC70FB4BDB");
				builder.addTestDevice("22EF33A52EF0BCCB4CD06237FA0881F3");
				builder.addTestDevice("13CCDE333FAAF3928A0A7B47A2E45F49");
				builder.addTestDevice("A2551932BAF73153B3564C2CFD4B0A89");
				builder.addTestDevice("174BC08A26F74283FEB25BD2385860AA");
				builder.addTestDevice("5C56D81112D644783C7B85F971151D82");
				builder.addTestDevice("AC8249FB87C086E4158579101D54BF53");
				builder.addTestDevice("C66C4A27E0F1E24F200A03FE070AC84B");
				builder.addTestDevice("8D4CF45C77745E6EDC3FE43FC7F34A25");
				builder.addTestDevice("803687A61B48F1FE31FDF1F876ADB469");
				builder.addTestDevice("2FDB470B72514A3AD9E2B79EEAEF7251");
				builder.addTestDevice("285DCE34327629D7B0C0D040085FE234");
				builder.addTestDevice("364ED5BBD5C6FB909E14EDAEC672C4DB");
				builder.addTestDevice("A387D110200D912993FF1892BE9DED35");
				builder.addTestDevice("51FA50E13BF86A4190117946DEFDD563");
				builder.addTestDevice("7FC8760E0614FDC8955DE4D946496E92");
			}
			AdRequest adRequest = builder.build();
			// The listener is set before loading so every callback for this request reaches
			// mAdMobListener.
			mInterstitialAd.setAdListener(mAdMobListener);
			mInterstitialAd.setAdUnitId(INTERSTITIAL_PUBLISHER_ID);
			mInterstitialAd.loadAd(adRequest);
		}

		@Override
		public void setState(int newState) {
		}

		@Override
		public boolean show() {
			if (mInterstitialAd != null) {
				mInterstitialAd.show();
				// The ad is dropped right after show, so isDone reports true at once and the
				// helper does not wait for the ad to close.
				forget();
				return true;
			}
			forget();
			return false;

		}

		@Override
		public void forget() {
			if (mInterstitialAd != null) {
				// Detaching the listener keeps late callbacks from this ad from calling forget on
				// a newer one.
				mInterstitialAd.setAdListener(null);
				mInterstitialAd = null;
			}
		}

		@Override
		public boolean isReady() {
			return mInterstitialAd != null && mInterstitialAd.isLoaded();
		}

		@Override
		public boolean isFailed() {
			return mInterstitialAd == null;
		}

		@Override
		public boolean isDone() {
			return mInterstitialAd == null;
		}
	};

	/**
	 * A network that never loads: it reports failed and done at once, so choosing it makes
	 * didInterstitialFail move on to the next network if fallbacks remain.
	 */
	private IInterstitial mSponsorpayInterstitial = new IInterstitial() {

		@Override
		public void setState(int newState) {
		}

		@Override
		public void prepare() {
		}

		@Override
		public boolean show() {
			return false;
		}

		@Override
		public boolean isReady() {
			return false;
		}

		@Override
		public boolean isFailed() {
			return true;
		}

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public void forget() {

		}
	};

	/**
	 * Turns Chartboost callbacks into states on mChartboostInterstitial; both should-methods allow
	 * every request and display.
	 */
	private ChartboostDelegate mChartboostDelegate = new ChartboostDelegate() {

		@Override
		public boolean shouldRequestInterstitial(String location) {
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			return true;
		}

		@Override
		public void didCacheInterstitial(String location) {
			mChartboostInterstitial.setState(STATE_READY);
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			mChartboostInterstitial.setState(STATE_FAILED);
		}

		@Override
		public void didDismissInterstitial(String location) {
			mChartboostInterstitial.setState(STATE_DONE);
		}

		@Override
		public void didCloseInterstitial(String location) {
			mChartboostInterstitial.setState(STATE_DONE);
		}

		@Override
		public void didClickInterstitial(String location) {
		}

	};

	/**
	 * Tracks Chartboost progress in mState. While an ad is on screen, it pushes a cocos2d scene
	 * that only draws the scene that was running, so the game's last picture stays visible behind
	 * the ad.
	 */
	private IInterstitial mChartboostInterstitial = new IInterstitial() {
		@Override
		public void setState(int newState) {
			mState = newState;
			// mSceneActive pairs each push with one pop: only one block scene is pushed, and DONE
			// or forget pops only if a push happened.
			if (newState == STATE_SHOWING && !mSceneActive) {
				mSceneActive = true;
				// Read on the calling thread before the GL task runs, so the block scene draws the
				// scene that was running when showing began.
				final CCScene parent = CCDirector.sharedDirector().runningScene();
				mActivity.runOnGlThread(new Runnable() {			
					@Override
					public void run() {
						// keeps drawing the previous scene while the ad is on screen
						CCScene blockScene = new CCScene() {
							@Override
							public void onEnter() {
								super.onEnter();
							}
							@Override
							public void onExit() {
								super.onExit();
							}
							@Override
							public void visit() {
								parent.visit();
							}
						};
						blockScene.init();
						CCDirector.sharedDirector().pushScene(blockScene);
					}
				});
			} else if (newState == STATE_DONE && mSceneActive) {
				// Dismiss and close both arrive as STATE_DONE; clearing the flag here turns the
				// second one into a no-op instead of popping the game's own scene.
				mSceneActive = false;
				mActivity.runOnGlThread(new Runnable() {			
					@Override
					public void run() {
						CCDirector.sharedDirector().popScene();
					}
				});
			}
		}

		private boolean mSceneActive;

		private int mState = STATE_NONE;

		@Override
		public void prepare() {
			mState = STATE_LOADING;
			// An IllegalStateException from caching is handled by calling onStart and caching once
			// more. If that also throws, the state becomes FAILED so didInterstitialFail can fall
			// back.
			try {
				Chartboost.cacheInterstitial("Default");
			} catch (IllegalStateException e) {
				try {
					Chartboost.onStart(mActivity);
					Chartboost.cacheInterstitial("Default");
				} catch (Exception e2) {
					Log.e("GNG2", "Chartboost crash in mChartboostInterstitial.prepare(): " +
							e.getClass().getSimpleName(), e);
					mState = STATE_FAILED;
				}
			}
		}

		@Override
		public boolean show() {
			// Only a cached ad is shown; the block scene is requested before showInterstitial so
			// the game scene is covered while the ad is up.
			if (mState == STATE_READY) {
				setState(STATE_SHOWING);
				Chartboost.showInterstitial("Default");
				return true;
			}
			return false;
		}

		@Override
		public boolean isReady() {
			return mState == STATE_READY;
		}

		@Override
		public boolean isFailed() {
			return mState == STATE_FAILED;
		}

		@Override
		public boolean isDone() {
			// Any state but SHOWING counts as done, including NONE and FAILED, so isDone waits
			// only while the ad is on screen.
			return mState != STATE_SHOWING;
		}

		@Override
		public void forget() {
			// Resets to NONE and pops the block scene if it is still pushed, which covers an ad
			// dropped before its close callback.
			mState = STATE_NONE;
			if (mSceneActive) {
				mSceneActive = false;
				mActivity.runOnGlThread(new Runnable() {			
					@Override
					public void run() {
						CCDirector.sharedDirector().popScene();
					}
				});
			}
		}

	};
	/**
	 * Queue of network ids still to try, taken from the front and refilled by
	 * chooseNextInterstitial when empty.
	 */
	ArrayList<Integer>mInterstitialStack;

	public RichAdHelper(Main aActivity) {
		mActivity = aActivity;
		mInterstitialStack = new ArrayList<Integer>();
		onStartCalled = false;
	}

	/**
	 * Starts the SDK and registers mChartboostDelegate, the only path that moves the Chartboost
	 * state to READY, so without this call a Chartboost ad never becomes showable.
	 */
	public void onCreate(){
		Chartboost.startWithAppId(mActivity, CHARTBOOST_APP_ID, CHARTBOOST_SECRET_KEY);
		Chartboost.setDelegate(mChartboostDelegate);
		Chartboost.onCreate(mActivity);
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Chartboost.setLoggingLevel(CBLogging.Level.ALL);
			Log.i("GNG2", "RichAdHelper.onCreate()");
		}
	}

	public void onStart() {
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Log.i("GNG2", "RichAdHelper.onStart()");
		}
		Chartboost.onStart(mActivity);
		onStartCalled = true;
	}

	public void onDestroy(){
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Log.i("GNG2", "RichAdHelper.onDestroy()");
		}
		Chartboost.onDestroy(mActivity);
		forget();
	}

	public void onStop(){
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Log.i("GNG2", "RichAdHelper.onStop()");
		}
		Chartboost.onStop(mActivity);
	}

	public boolean onBackPressed() {
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Log.i("GNG2", "RichAdHelper.onBackPressed()");
		}
		// Returns the Chartboost SDK's answer unchanged.
		return Chartboost.onBackPressed();
	}

	public void onRestart() {
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Log.i("GNG2", "RichAdHelper.onRestart()");
		}
	}

	public void onResume(){
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Log.i("GNG2", "RichAdHelper.onResume()");
		}
		Chartboost.onResume(mActivity);
	}

	public void onPause(){
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
			Log.i("GNG2", "RichAdHelper.onPause()");
		}
		Chartboost.onPause(mActivity);
	}

	/**
	 * On the very first start of the app, no ad is prepared; the flag is cleared and saved
	 * instead. fallbackCount sets how many other networks may be tried after failures.
	 */
	public void prepare(int fallbackCount) {
		if (mCurrentInterstitial != null) {
			if (!mRequestedShow) {
				return;
			}
			forget();
		}
		mRequestedShow = false;
		// Setting mLastSeen to 0 makes diff the whole time since the epoch, so the delay check
		// passes until the first ad is shown.
		if (mLastSeen <= 0) {
			if (mActivity.isFirstStart) {
				mActivity.isFirstStart = false;
				mActivity.writeOptions();
				return;
			}
			mLastSeen = 0;
		}
		
		long diff = System.currentTimeMillis() - mLastSeen;
		if (diff < AD_DELAY) {
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d("GNG2", "only " + (diff/1000) + "s since last interstitial - skip");
			}
		} else {
			mFallbackCount = fallbackCount;
			setNextInterstitial();
		}
	}

	/**
	 * Passes the current network as the one to skip, so a failed network isn't retried right away,
	 * then starts the chosen load. Example: with queue [CB, CB, AdMob] and Chartboost current,
	 * both CB entries are dropped, AdMob is returned and the queue is left empty.
	 */
	private void setNextInterstitial() {
		int skipType = IP_NONE;
		if (mCurrentInterstitial == mAdMobInterstitial) {
			skipType = IP_ADMOB;
		} else if (mCurrentInterstitial == mSponsorpayInterstitial) {
			skipType = IP_SPONSORPAY;
		} else if (mCurrentInterstitial == mChartboostInterstitial) {
			skipType = IP_CHARTBOOST;
		}
		switch (chooseNextInterstitial(skipType)) {
		case IP_NONE:
			mCurrentInterstitial = null;
			break;
		case IP_ADMOB:
			mCurrentInterstitial = mAdMobInterstitial;
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d("Ads", "next Interstitial is: mAdMobInterstitial");
			}
			break;
		case IP_SPONSORPAY:
			mCurrentInterstitial = mSponsorpayInterstitial;
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d("Ads", "next Interstitial is: mSponsorpayInterstitial");
			}
			break;
		case IP_CHARTBOOST:
			mCurrentInterstitial = mChartboostInterstitial;
			if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d("Ads", "next Interstitial is: mChartboostInterstitial");
			}
			break;
		}

		if (mCurrentInterstitial != null) {
			mCurrentInterstitial.prepare();
		}
	}

	/**
	 * Marks the show as requested even when nothing is ready, so the next prepare replaces the
	 * current interstitial; mLastSeen changes only when an ad was ready and shown.
	 */
	public boolean show() {
		mRequestedShow = true;
		if (mCurrentInterstitial != null && mCurrentInterstitial.isReady()) {
			mCurrentInterstitial.show();
			mLastSeen = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/**
	 * Weights are counts: weights 2, 0 and 1 give three entries, two AdMob and one Chartboost, in
	 * shuffled order. Entries equal to skipType are dropped, but the last entry is returned even
	 * if it matches. IP_NONE comes back only when the refill adds nothing, which happens when all
	 * weights are zero or below.
	 */
	private int chooseNextInterstitial(int skipType) {
		// refill the queue in random order, each network weighted by the profile settings
		if (mInterstitialStack.size()<=0){
			ArrayList<Integer>tmpArray = new ArrayList<Integer>();
			int i =0;
			for (i=0; i<UserProfile.weightInterstitialAdmob; i++) {
				tmpArray.add(Integer.valueOf(IP_ADMOB));
			}
			for (i=0; i<UserProfile.weightInterstitialSponsorpay; i++) {
				tmpArray.add(Integer.valueOf(IP_SPONSORPAY));
			}
			for (i=0; i<UserProfile.weightInterstitialChartboost; i++) {
				tmpArray.add(Integer.valueOf(IP_CHARTBOOST));
			}
			while(!tmpArray.isEmpty()){
				// Removing a random index until the list is empty gives each ordering an equal
				// chance.
				int rand = (int)(Math.random()*tmpArray.size());
				int result = tmpArray.remove(rand).intValue();
				mInterstitialStack.add(Integer.valueOf(result));
			}
		}
		int result;
		if (mInterstitialStack.size() <= 0) {
			result = IP_NONE;
		} else {
			result = mInterstitialStack.remove(0).intValue();
			while (
					result == skipType&&
					mInterstitialStack.size()>0){
				result = mInterstitialStack.remove(0).intValue();
			}
		}
		return result;
	}

	public boolean isInterstitialReady() {
		return mCurrentInterstitial != null && mCurrentInterstitial.isReady();
	}
	/**
	 * Returns false only when the current network failed and a fallback remains; the next network
	 * is then chosen on the UI thread and callers keep polling. In every other case it returns
	 * true, including when there is no interstitial or when the current one has not failed.
	 */
	public boolean didInterstitialFail() {
		if (mCurrentInterstitial != null && mCurrentInterstitial.isFailed()) {
			mFallbackCount--;
			if (mFallbackCount >= 0) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setNextInterstitial();
					}
				});
				return false;
			}
		}
		return true;
	}

	/**
	 * Also true with no interstitial chosen, so a skipped prepare does not keep a caller waiting.
	 */
	public boolean isDone() {
		return mCurrentInterstitial == null || mCurrentInterstitial.isDone();
	}

	/**
	 * Clears the current choice at once but releases the network's ad on the UI thread. The local
	 * copy keeps the right instance even if mCurrentInterstitial is reassigned before the task
	 * runs.
	 */
	public void forget() {
		if (mCurrentInterstitial != null) {
			final IInterstitial lastInterstitial = mCurrentInterstitial;
			mActivity.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					lastInterstitial.forget();
				}
			});
		}
		mCurrentInterstitial = null;
	}

}
