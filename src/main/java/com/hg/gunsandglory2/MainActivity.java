/*
 * Hosts the game's single Android screen: onCreate loads saved options, inflates the layout and
 * wires a GL surface to a renderer, then the IApplication callback applicationDidFinishLaunching
 * sets up the cocos2d director and runs the splash scene. The applicationStarted flag gates
 * pausing, resuming, touch forwarding and configuration messages, so none of them reach the
 * director before launch has finished. Pausing and resuming follow both the activity lifecycle and
 * window focus, and the game resumes only when neither is pending. Options are stored in the
 * "options" preferences through static Sound and GameConfig fields, and the sound-dialog listeners
 * change the same fields. Ads are built lazily on the UI thread, and their on-screen size is
 * converted into canvas units for the game.
 */
package com.hg.gunsandglory2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.hg.android.Configuration;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.ccConfig;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.android.cocos2d.support.GLSurfaceView;
import com.hg.android.cocos2d.support.IApplication;
import com.hg.android.mg.MoreGames;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.dlc.DlcItem;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.openfeint.HighscoreHandler;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.SplashScene;
import com.hg.gunsandglory2.sound.Sound;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity implements IApplication {

	// ------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------

	public final static String TAG = "GnG2";

	/**
	 * Three popup identifiers, numbered from 0 to 2.
	 */
	public static final int POPUP_ID_RATEME = 0;
	public static final int POPUP_ID_REMOVEADS = 1;
	public static final int POPUP_ID_MOREGAMES = 2;

	/* Dialogs */

	public static final int DIALOG_SOUND_SETTINGS = 1;

	/**
	 * Set in onCreate; the static dialog listeners reach the activity through it, so they need
	 * onCreate to have run.
	 */
	public static MainActivity instance = null;

	/* View and Renderer */

	public boolean isFirstStart;

	private GLRenderer renderer;

	private GLSurfaceView glView;

	private ImageView loader;

	/**
	 * Becomes true only at the end of applicationDidFinishLaunching; until then pause, resume,
	 * touch and configuration handling leave the director alone.
	 */
	private boolean applicationStarted = false;

	public RichAdHelper richAdHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// enable <Music> element in the volume control dialog
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ResHandler.setup(this, getPackageName());
		readOptions();

		if(Configuration.getFeature("sponsorpay") != null) {
			SponsorPayAdvertiser.register(this);
		}

		// The guard keeps the view hierarchy and renderer from being built a second time on this
		// instance.
		if (glView == null) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The renderer gets the whole display in pixels as its bounds.
			Rect bounds = new Rect(0, 0, dm.widthPixels, dm.heightPixels);

			setContentView(R.layout.main);
			
			glView = (GLSurfaceView)findViewById(R.id.GLSurface);
			
			loader = (ImageView) findViewById(R.id.Default);

			// The close button is created in code with no id (-1); showAd sets its id and adds it
			// to the layout only once, keyed on that -1.
			mAdXButton = new ImageView(this);
			
			mAdBackground = (ImageView)findViewById(R.id.ad_background);
			mAdLayout = (RelativeLayout)findViewById(R.id.ad_layout);
			// Stops the ad layout's children from taking focus, so key events stay with the
			// activity.
			mAdLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			renderer = new GLRenderer(this, bounds, glView);
			glView.setEventDelegate(renderer);
			
			// With ads enabled, the background and close button start hidden, and showAd makes
			// them visible later.
			if (Main.getInstance().hasAd()) {
				mAdBackground.setVisibility(View.INVISIBLE);
				
				mAdXButton.setVisibility(View.INVISIBLE);
				
        		richAdHelper = new RichAdHelper(this);
			}
		}
		
		HighscoreHandler.init(instance);
	}

	@Override
	public void userInteraction() {
		Main.getInstance().hideActionBar();
	}
	
	@Override
	public void onDestroy() {
		if (richAdHelper != null) {
			// Releases any rich ad that is still held, and the field is cleared so richAdPrepare,
			// richAdTrigger and richAdReady stop using the helper.
			richAdHelper.forget();
			richAdHelper = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, and returning false lets the system handle it; the menu
		// key is passed on, and every key not listed is consumed.
		boolean ignoreToSuper = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				ignoreToSuper = false;
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				ignoreToSuper = false;
				BackgroundMap map = null;
				// In zoom mode the volume keys zoom the current map in steps of 0.05 and are
				// consumed; otherwise they return false, so the system changes the volume.
				if (BackgroundMap.MAP_ENABLE_ZOOM_MODE) {
					map = BackgroundMap.currentMap();
					if (map != null) {
						map.setScale(map.scale() + 0.05f);
					}
					ignoreToSuper = true;
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				ignoreToSuper = false;
				if (BackgroundMap.MAP_ENABLE_ZOOM_MODE) {
					BackgroundMap mapDown = BackgroundMap.currentMap();
					if (mapDown != null) {
						mapDown.setScale(mapDown.scale() - 0.05f);
					}
					ignoreToSuper = true;
				}
				break;
			default:
				ignoreToSuper = true;
				break;
		}

		return ignoreToSuper;
	}

	@Override
	public void applicationDidFinishLaunching() {
		Director.setDirectorType();

		CCDirector director = CCDirector.sharedDirector();
		director.setOpenGLView(renderer);

		// One frame every 1/60 s, about 16.7 ms, so 60 frames per second.
		director.setAnimationInterval(1.0f/60);
		ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL = false;
		director.setDisplayFPS(false);

		CCTexture2D.setDefaultAlphaPixelFormat(CCTexture2D.Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888);
		// Turn off depth test
		CCDirector.sharedDirector().setDepthTest(false);

		// Set Projection
		CCDirector.sharedDirector()
				.setProjection(
						CCDirector.ccDirectorProjection.kCCDirectorProjection2D);

		// create a scene
		CCScene scene = CCScene.node(SplashScene.class);

		// run
		CCDirector.sharedDirector().runWithScene(scene);
		// The loader image covers the screen until the first scene is running.
		setLoaderVisibility(false);

		applicationStarted = true;
	}

	@Override
	public void onAppResumed() {

	}

	/* =================================================== */
	/* Activity state changed (started/stopped/paused/...) */
	/* =================================================== */

	@Override
	protected void onPause() {
		super.onPause();
		// Only once launched: pause the director and sound, and write the current profile to disk
		// so progress survives if the process is killed.
		if (applicationStarted) {
			CCDirector.sharedDirector().pause();
			Sound.onSystemPause();

			// save current profile
			if (UserProfile.currentProfile() != null) {
				UserProfile.currentProfile().saveToDisk();
			}
		}

		// Any open dialog is dismissed because its window would not survive the pause.
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}

		// avoid GLSurfaceView.onWindowFocusChanged -> resumeApplication is
		// executed though the game is in background!
		resumeWaitForResume = true;

		// The background state is reported as a page view; onResume reports the last page name
		// again.
		String backgroundPage = getPackageName() + "/" + "application_in_background";

		if (Main.useGoogleAnalytics == 1) {
			GoogleAnalyticsTracker.getInstance().trackPageView(backgroundPage);
			GoogleAnalyticsTracker.getInstance().dispatch();
		}
	}

	public boolean resumeWaitForFocus = false;
	public boolean resumeWaitForResume = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing this lets resumeApplication go on, provided the window also has focus.
		resumeWaitForResume = false;
		
		if (Main.useGoogleAnalytics == 1) {
			GoogleAnalyticsTracker.getInstance().trackPageView(Main.getInstance().getLastPageName());
			GoogleAnalyticsTracker.getInstance().dispatch();
		}
		
		resumeApplication();
	}

	/**
	 * Pauses the game while the window has no focus and resumes it once
	 * focus is back.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus (for example, to a system overlay) holds the game back from resuming, even
		// when onResume has already run.
		resumeWaitForFocus = !hasFocus;
		if (glView != null) {
			glView.onWindowFocusChanged(hasFocus);
		}

		if (!hasFocus) {
			// Sound effects stop at once when focus is lost.
			Sound.stopAllSfx();
		}

		resumeApplication();
	}

	private void resumeApplication() {
		// Resumes only when all three conditions hold: launched, onResume seen since the last
		// onPause, and window focused. For example, onResume without focus does nothing, and the
		// later onWindowFocusChanged(true) call does the resume.
		if (!applicationStarted || resumeWaitForResume || resumeWaitForFocus) return;

		CCDirector.sharedDirector().resume();

		// When the running scene has a child with tag 88881337, the director resumes but sound is
		// left paused.
		if (CCDirector.sharedDirector().runningScene().getChildByTag(88881337) == null) {
			Sound.onSystemResume();
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (applicationStarted) {
			// The configuration change goes to the game as asynchronous message type 3 and is not
			// applied here.
			GameEventDispatcher.sharedDispatcher().queueAsyncMessage(3, newConfig);
		}
	}

	@Override
	public void onContextLost(GL10 gl) {
		// Textures are reloaded from scratch when the GL context is lost.
		CCDirector.sharedDirector().reloadTextures();
	}

	@Override
	public void setLoaderVisibility(boolean visible) {
		// Both branches post to the UI thread, so any thread can call this; the view change
		// happens later, not before the method returns.
		if (visible) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loader.setVisibility(View.VISIBLE);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loader.setVisibility(View.GONE);
				}
			});
		}
	}

	/* ============================================== */
	/* + pass all touch events to CCTouchDispatcher + */
	/* ============================================== */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before launch every touch is reported as unhandled.
		return applicationStarted ?
				CCTouchDispatcher.handleActivityEvent(event) : false;
	}

	public void runOnGlThread(Runnable runnable) {
		// The runnable is queued on the renderer and runs later on the GL thread, not right away.
		renderer.queueEvent(runnable);
	}

	/* Dialogs */
	
	public Dialog currentDialog;
	
	// displayedXXX	... true if the particular popup has been displayed at least once
	public boolean displayedForcedRateMe = false;
	/**
	 * Each of these flags is persisted by writeOptions, so a forced popup is remembered across
	 * launches.
	 */
	public boolean displayedForcedRemoveAds = false;
	public boolean displayedForcedMoregames = false;
	
	public void readOptions() {
		// Defaults apply when a key is missing: music and sound effects on, music volume 0.5,
		// effect volume 0.75, vibration on, first start true, no forced popup shown yet.
		final SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		Sound.musicEnabled = mPrefs.getBoolean("musicEnabled", true);
		Sound.volumeMusic = mPrefs.getFloat("volumeMusic", 0.5f);
		Sound.sfxEnabled = mPrefs.getBoolean("sfxEnabled", true);
		Sound.volumeSfx = mPrefs.getFloat("volumeSfx", 0.75f);
		
		isFirstStart 			= mPrefs.getBoolean("firstStart", true);
		displayedForcedRateMe 	= mPrefs.getBoolean("forcedRateMe", false);
		displayedForcedRemoveAds = mPrefs.getBoolean("forcedRemoveAds", false);
		displayedForcedMoregames = mPrefs.getBoolean("forcedMoregames", false);
		
		GameConfig.ControlsConfig.VIBRA = mPrefs.getBoolean("vibraEnabled", true);
	}
	
	public void writeOptions() {
		final SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		final SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("musicEnabled", Sound.musicEnabled);
		ed.putFloat("volumeMusic", Sound.volumeMusic);
		ed.putBoolean("sfxEnabled", Sound.sfxEnabled);
		ed.putFloat("volumeSfx", Sound.volumeSfx);
		ed.putBoolean("vibraEnabled", GameConfig.ControlsConfig.VIBRA);
		
		ed.putBoolean("firstStart", 			isFirstStart);
		ed.putBoolean("forcedRateMe", 			displayedForcedRateMe);
		ed.putBoolean("forcedRemoveAds", 		displayedForcedRemoveAds);
		ed.putBoolean("forcedMoregames", 		displayedForcedMoregames);
		
		// commit writes to disk before returning, and every key read by readOptions is written
		// here.
		ed.commit();
	}
	
	/**
	 * Reads the sound dialog's two checkboxes and two seek bars when it closes, stores them in
	 * Sound, saves all options and clears currentDialog.
	 */
	public static class SoundDismissListener implements DialogInterface.OnDismissListener {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onDismiss(DialogInterface dialog) {
			boolean oldMusicSetting = Sound.musicEnabled;
			CheckBox box = (CheckBox) ((Dialog) dialog).findViewById(R.id.sfx_checkbox);
			Sound.sfxEnabled = box.isChecked();
			CheckBox musicBox = (CheckBox) ((Dialog) dialog).findViewById(R.id.music_checkbox);
			Sound.musicEnabled = musicBox.isChecked();
			final SeekBar sfxVolumeBar = (SeekBar) ((Dialog) dialog).findViewById(R.id.sfx_volume);
			// Progress is divided by 100, so a bar at 75 gives a volume of 0.75.
			Sound.volumeSfx = sfxVolumeBar.getProgress()/ (float)100;
			final SeekBar musicVolumeBar = (SeekBar) ((Dialog) dialog).findViewById(R.id.music_volume);
			Sound.volumeMusic = musicVolumeBar.getProgress()/ (float)100;
			Sound.updateVolumes();
			
			// only update music playback if the music setting changed
			if (Sound.musicEnabled != oldMusicSetting) {
				Sound.updateSettings();
			}
			
			instance.currentDialog = null;
			instance.writeOptions();
			
			Main.getInstance().hideActionBar();
		}
	}

	/**
	 * Applies a checkbox change at once, while the dialog is still open; only the music box
	 * restarts or stops playback.
	 */
	public static class CheckboxClickedListener implements CompoundButton.OnCheckedChangeListener {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.music_checkbox:
						Sound.musicEnabled = buttonView.isChecked(); 
						Sound.updateSettings();
						break;
				case R.id.sfx_checkbox: Sound.sfxEnabled = buttonView.isChecked();
						break;
			}

		}
	}

	public static class VolumeChangedListenerListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Changes made in code are ignored, and only the music bar is handled here; the
			// effects bar is read in onStopTrackingTouch.
			if (fromUser) {
				switch (seekBar.getId()) {
					case R.id.music_volume:
							// The old volume is truncated to a whole percent; for example, 0.004
							// becomes 0, so it counts as silent.
							int oldVolume = (int)(Sound.volumeMusic * 100);
							int newVolume = seekBar.getProgress();
							Sound.volumeMusic = newVolume/ (float)100;
							
							// if music was off and volume is turned up, start music:
							Sound.updateVolumes();
							// Playback settings are refreshed only when the volume crosses zero:
							// from 0 to 30 starts the music and from 30 to 0 stops it, while 30 to
							// 60 only changes the volume.
							if (oldVolume <= 0 && newVolume > 0) {
								Sound.updateSettings();
							}
							
							// if music was on and volume is turned down, stop music:
							if (oldVolume > 0 && newVolume <= 0) {
								Sound.updateSettings();
							}
						
							break;
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
	
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			switch (seekBar.getId()) {
				// The effects volume is applied when the finger is lifted, and a sample explosion
				// plays at the new level.
				case R.id.sfx_volume: 	Sound.volumeSfx = seekBar.getProgress()/ (float)100;
										Sound.updateVolumes();
										Sound.startSound(Sound.explosionSound);
										break;
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// ADVERTISEMENT
	// ------------------------------------------------------------------------

	/** The name of the meta-data key in the manifest that contains the admob id. */
	public static final String STRING_ADMOB_PUBLISHER_ID = "ADMOB_PUBLISHER_ID"; //$NON-NLS-1$

	// ========================================================================
	// constants
	public static final long AD_TIMEOUT = 1000 * 60 * 10;
	/**
	 * Ad size in canvas units, computed in showAd and reset to 0 by hideAd.
	 */
	private float adHeight;
	private float adWidth;

	// ========================================================================
	// members

	private ImageView 		mAdXButton = null;
	private ImageView 		mAdBackground = null;
	
	private AdView			mAdView	= null;
	private RelativeLayout	mAdLayout = null;
	
	// kept as member, so we can modify the size used depending instead of the default one
	private AdSize			mAdSize = AdSize.BANNER;

	private String			mPublisherId = null;

	/**
	 * The retry budget is AD_TIMEOUT, 600000 ms (ten minutes); a received ad refills it and every
	 * failure subtracts the time since the last attempt.
	 */
	long		mAdTimeout = AD_TIMEOUT; // timeout is in milliseconds
	long		mAdLastLoad = -1;
	long		mAdPauseAppTime = -1;
	boolean		mAdDialogShowing = false;

	/**
	 * The listener runs ad callbacks; it tracks load times and retries when the ad view has
	 * stopped refreshing.
	 */
	private AdListener mAdListener = new AdListener() {

		// -------------------------------------------------------------------
		@Override
		public void onReceiveAd(Ad ad) {
			mAdTimeout = AD_TIMEOUT;
			mAdLastLoad = System.currentTimeMillis();

			if (mAdBackground != null) {
				// Once a real ad is showing, the background no longer reacts to taps.
				mAdBackground.setClickable(false);
			}
		}
		
		// -------------------------------------------------------------------
		@Override
		public void onPresentScreen(Ad ad) {
		}
		// -------------------------------------------------------------------
		@Override
		public void onLeaveApplication(Ad ad) {
		}
		// -------------------------------------------------------------------
		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode err) {
			
			// if the ad view stopped refreshing, retry loading later
			if (mAdView != null) {
				if (!mAdView.isRefreshing()) {
					if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
						Log.e("Ads", "Ads weren't refreshing!", new RuntimeException());
					}
					
					// The retry runs after 2*60*1000 = 120000 ms, on a timer thread, and is moved
					// to the UI thread; it loads again only if ads are still wanted and the view
					// still exists and is still not refreshing.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (Main.getInstance().hasAd() && mAdView != null && !mAdView.isRefreshing()) {
										mAdView.loadAd(new AdRequest());
									}
								}});
							
						}}, 2*0x3c*1000);
				}
			}
			
		
			long diff = 0;
			// With no previous attempt (-1) nothing is subtracted; for example, a failure 30000 ms
			// after a load leaves 600000 - 30000 = 570000.
			if (mAdLastLoad >= 0)  {
				diff = System.currentTimeMillis() - mAdLastLoad;
			}
			mAdTimeout -= diff;
			mAdLastLoad = System.currentTimeMillis();
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d("Ads", "Main#mAdListener#onFailedToReceiveAd - timeout: " + mAdTimeout + " (changed by " + diff + ") - reason: " + err.name());
			}
		}
		// -------------------------------------------------------------------
		@Override
		public void onDismissScreen(Ad ad) {
		}
	};

	// ========================================================================
	// methods
	
	public String getAdmobPublisherId() {
		// A publisher id in the feature configuration takes priority; the manifest meta-data key
		// is used only when it is missing.
		String publisherID = Configuration.getFeatureConfigString("admob", "publisher.id");

		if (publisherID == null) {
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				// If the package lookup fails, the exception is swallowed and null is returned.
				publisherID = ai.metaData.getString(STRING_ADMOB_PUBLISHER_ID);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return publisherID;
	}

	public void showAd() {
		// Does nothing once ads are disabled; all view work is posted to the UI thread.
		if (Main.getInstance().hasAd()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
										
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					float densityFactor = dm.density;
					
					// The ad view is built only the first time after creation or after hideAd;
					// later calls only make the layout visible and recompute the size.
					if (mAdView == null) {
	
						// detect if we can display a banner or have to use IAB banner
						float width = mAdSize.getWidth() * densityFactor;
	
						// When the standard banner in pixels would fill less than half the window
						// width, the larger size is used: for example, a 320-unit banner at
						// density 2 is 640 px, and on a 1600 px window 640/1600 = 0.4 < 0.5. It
						// switches only from BANNER, so this happens once.
						if (width / getWindow().getDecorView().getWidth() < 0.5f && mAdSize == AdSize.BANNER) {
							mAdSize = AdSize.IAB_BANNER;

							mAdBackground.setBackgroundResource(R.drawable.banner_tablet);
							mAdLayout.requestLayout();

						}

						// The close button is added only when in-app billing is allowed and it has
						// not yet been given an id.
						if (Main.getInstance().inappBillingAllowed() && mAdXButton.getId() == -1) {
							mAdXButton.setId(R.id.ad_x_button);

							// set the image for the button view, and also set scaleType
							// so we don't see weird scaling behaviour when ad loads.
							BitmapDrawable bdAdXButton = (BitmapDrawable) getResources().getDrawable(R.drawable.banner_remove_button);
							mAdXButton.setImageDrawable(bdAdXButton);
							mAdXButton.setScaleType(ImageView.ScaleType.FIT_XY);

							// use layout params to place the x button next to the ad background.
							RelativeLayout.LayoutParams bgXParams = new RelativeLayout.LayoutParams(
									Math.round(80 * densityFactor),
									Math.round((mAdSize.getHeight() + 18) * densityFactor));

							// Place it to the right of the background view, aligned to the bottom.
							bgXParams.addRule(RelativeLayout.RIGHT_OF, R.id.ad_background);
							bgXParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

							// Set margins to overlap just a bit over our background view.
							bgXParams.setMargins(Math.round(-14f * densityFactor),0,0,0); // LTRB

							// Set these params onto our button view.
							mAdXButton.setLayoutParams(bgXParams);

							mAdLayout.addView(mAdXButton);
						}
	
						if (mPublisherId == null) {
							mPublisherId = getAdmobPublisherId();
						}
						mAdView = new AdView(MainActivity.this, mAdSize, mPublisherId);
						
						RelativeLayout.LayoutParams layParams 
						= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						mAdLayout.addView(mAdView, layParams);
						
						AdRequest adRequest = new AdRequest();
						// Setting -1 means the first failure does not reduce the timeout.
						mAdLastLoad  = -1;
						mAdView.setAdListener(mAdListener);
						mAdView.loadAd(adRequest);
					}
					
					// Click handlers are attached only when the layout goes from hidden to
					// visible.
					if (mAdLayout.getVisibility() != View.VISIBLE) {
						mAdBackground.setVisibility(View.VISIBLE);
						mAdXButton.setVisibility(View.VISIBLE);
						mAdLayout.setVisibility(View.VISIBLE);
						
						mAdBackground.requestLayout();
						mAdXButton.setClickable(true);
						mAdXButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								
								ArrayList<DlcItem> list = DlcItem.allItems();
								Iterator<DlcItem> iter = list.iterator();
								while (iter.hasNext()) {
									DlcItem item = iter.next();
									// Tapping the close button starts a purchase of the first item
									// whose id is "remove_ads", then stops searching.
									if ("remove_ads".equals(item.itemId())) {
										item.requestPayment(Main.getInstance());
										Main.getInstance().trackEvent("CAT_IAP", "ACTION_BUY", "GunsNGlory2 X", 1);
										break;
									}
								}
						}});
					
			        	mAdBackground.setClickable(true);
			        	mAdBackground.setOnClickListener(new ImageView.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								onMoreGamesClicked();
							}
						});
					}
					
					if (mAdSize != null)
					{
						adHeight = mAdSize.getHeight();
						adWidth  = mAdSize.getWidth();
						if (CCDirector.sharedDirector().openGLView() != null) {
							float canvasScale = CCDirector.sharedDirector().openGLView().canvasScale();
							float densityScale  = ResHandler.getResources().getDisplayMetrics().density;
							// Converted from dp to canvas units: for example, 320 with canvas
							// scale 2 and density 1.5 gives 320 / 2 * 1.5 = 240.
							adWidth = adWidth / canvasScale * densityScale;
							adHeight = adHeight / canvasScale * densityScale;
						}				
					}
				}
			});
		}
	}

	public void hideAd() {
		if (mAdView != null) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// Dropping mAdView makes the next showAd build and load a new ad view.
					mAdLayout.removeView(mAdView);
					mAdLayout.setVisibility(View.INVISIBLE);
					mAdView = null;
					adWidth = 0.0f;
					adHeight = 0.0f;
				}
			});
		}
	}

	public void removeAd() {
		// The flag is cleared first, so later showAd and rich-ad calls do nothing.
		Main.getInstance().setHasAd(false);
		hideAd();
	}

	public float getAdWidth() {
		return adWidth;
	}

	public float getAdHeight() {
		return adHeight;
	}

	// ------------------------------------------------------------------------
	// MORE-GAMES & Banners/RICHads
	// ------------------------------------------------------------------------
	
	public void onMoreGamesClicked() {
		
		String featureLink = null;
		// The button's link overrides the intro's when both exist, and when neither exists the
		// method does nothing.
		if (MoreGames.hasMoreGamesIntro()) {
			featureLink = Configuration.getFeatureConfigString("moregames.intro", "url");
		}

		if (MoreGames.hasMoreGamesButton()) {
			featureLink = Configuration.getFeatureConfigString("moregames.button", "url");
		}

		if (MoreGames.hasMoreGamesIntro() || MoreGames.hasMoreGamesButton()) {
			
			// When no link is configured, a store search is the default.
			if (featureLink == null) {
				featureLink = "market://search?q=pub:SamplePublisher";
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(featureLink)));
			} catch (ActivityNotFoundException e) {
				// If no app can open the store link, it tries the same search again as a web link.
				featureLink = "http://market.android.com/search?q=pub:SamplePublisher";
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(featureLink)));
			}
		}

	}

	// ------------------------------------------------------------------------
	// RICH ADVERTISEMENTS
	// ------------------------------------------------------------------------
	public void richAdPrepare() {
		// Prepares a rich ad on the UI thread, only while ads are enabled and a helper exists.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Main.getInstance().hasAd()) {
					if (richAdHelper != null) {
						richAdHelper.prepare();
					}
				}
			};
		});
	}
	
	public void richAdTrigger() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Main.getInstance().hasAd()) {
					if (richAdHelper != null) {
						// The result is only logged; the helper is told to forget its ad whether
						// or not the ad was shown.
						boolean result = richAdHelper.show();
						if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
							Log.d("Ads", "attempted to show rich ad: " + result);
						}
						richAdHelper.forget();
					}
				}
			};
		});
	}
	
	public boolean richAdReady() {
		// Evaluated as (hasAd && helper != null) ? isReady() : false, so it is false whenever ads
		// are off or there is no helper.
		return Main.getInstance().hasAd() && (richAdHelper != null) ? richAdHelper.isReady() : false;
	}
}
