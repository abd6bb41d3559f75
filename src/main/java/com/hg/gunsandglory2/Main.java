/*
 * Runs the game as an Android activity and ties the cocos2d-style engine to the ad, interstitial,
 * offerwall, dialog, analytics, more-games and in-app purchase managers, all reached through one
 * static instance. onCreate registers listeners, loads stored options and calls onCreateGame,
 * which builds the GL surface and renderer, adds an ad overlay when ads are on, and starts a
 * background download of server config. When that download task finishes, it stores the
 * interstitial weights and then initialises interstitials and offerwalls.
 * applicationDidFinishLaunching sets up the director and runs the splash scene, and only after
 * that does the applicationStarted flag let pause, resume, touch and configuration events reach
 * the engine. The director resumes only after both onResume and window focus have arrived, which
 * two wait flags track, and sound and vibration options kept in static fields are saved in the
 * "options" preferences.
 */
package com.hg.gunsandglory2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.hg.android.Configuration;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.ccConfig;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.android.cocos2d.support.GLSurfaceView;
import com.hg.android.cocos2d.support.IApplication;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.listener.IAdBackendListener;
import com.hg.framework.listener.IDialogBackendListener;
import com.hg.framework.listener.IMoreGamesBackendListener;
import com.hg.framework.listener.IVirtualCurrencyBackendListener;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.AnalyticsManager;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.debug.DebugMenu;
import com.hg.gunsandglory2.dlc.DlcItem;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.SplashScene;
import com.hg.gunsandglory2.sound.Sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

/**
 * Main Activity class for the game.
 *
 */
public class Main extends Application implements IApplication {
    
	/**
	 * Preference key for the device UUID string; it is stored in the same "options" file as the
	 * sound and vibration settings, so clearing that file also drops the UUID.
	 */
	private static final String P_DEVICE_UUID = "UniqueIdent";
    public static final String TAG = "GnG2";

    public static final int POPUP_ID_RATEME = 0;
    public static final int POPUP_ID_REMOVEADS = 1;
    public static final int POPUP_ID_MOREGAMES = 2;

    /** current instance of the activity */
    public static Main instance;

    /** the iap helper  */
    public IapHelper iapHelper;
    
    /** used for currently shown popups */
    public Dialog currentDialog;
    
    /** GL view */
    private GLSurfaceView glView;
    
    /** the renderer */
    private GLRenderer renderer;
    
    /** the loading view */
    private ImageView loader;
    
    /** the content view */
    private View contentView;
    
    /** the game orientation */
    public static int gameOrientation;
    
    /** flag to mark that focus is lost and the application might still be in background, as it has not been paused yet */
    public boolean resumeWaitForFocus;
    
    /** flag to mark that the application has been paused and might still be in background, as focus has not been gained yet */
    public boolean resumeWaitForResume;
    
    /** bluestacks runs this engine as well, needs special treatment sometimes */
    public static boolean bluestacksScreenEnabled = false;
    
    /** this field states whether multitouch is available or not */
    public static boolean multitouchEnabled = true;
    
    /** uuid for this device */
    private UUID mUuid = null;
    
    /** has ad flag */
    private boolean hasAd = true;
    
    /** has offer wall flag */
    private boolean hasOfferwalls = true;
    
    /** the ad height */
    private float adHeight;
    
    /** the ad width */
    private float adWidth;
    
    /**
     * Becomes true only at the end of applicationDidFinishLaunching; until then onPause,
     * resumeApplication, onTouchEvent and onConfigurationChanged skip every engine call, because
     * the director has no running scene yet.
     */
    private boolean applicationStarted = false;
    /**
     * Set once onCreateGame has built the GL view; onKeyDown reads it to pass MENU to the platform
     * only after that point and to swallow BACK from then on.
     */
    public boolean gameStarted = false;
    
    /**
     * Loaded and saved under the "firstStart" preference key with a default of true; within this
     * class it is only read in readOptions and written in writeOptions.
     */
    public boolean isFirstStart;
    
    /**
     * Ad callbacks, registered in onCreateGame only when ads are enabled and unregistered in
     * onDestroy; only the remove-ads button press does any work, and every other ad event is
     * ignored.
     */
    IAdBackendListener mAdBackendListener = new IAdBackendListener() {
        
        @Override
        public void onPressRemoveAdButton(String moduleId) {
            AdManager.startRemoveAdButtonAnimation("MyAds");
            Log.d("Ad", "onDissmissAd()");
            // Scans the DLC list for the item whose id is "remove_ads", starts its payment flow
            // and logs the click; the break stops at the first match, and if no item has that id
            // nothing is bought or logged.
            final ArrayList<DlcItem> list = DlcItem.allItems();
            for (DlcItem item : list) {
                if (item.itemId().equals("remove_ads")) {
                    item.requestPayment(Main.getInstance());
                    Main.getInstance().logEventWithParameters("CAT_IAP", "ACTION_BUY_CLICKED", "Remove Ads");
                    break;
                }
            }            
        }
        
        @Override
        public void onPresentAd(String moduleId) {
        }
        
        @Override
        public void onLeaveApplication(String moduleId) {
        }
        
        @Override
        public void onRequestAdSuccess(String moduleId) {
        }
        
        @Override
        public void onRequestAdFailure(String moduleId, AdError errorCode) {
        }
        
        @Override
        public void onDismissAd(String moduleId) {
        }
    };
    
    /**
     * Registered in applicationDidFinishLaunching; the play button queues onCreateGame through
     * glView's event queue, and since onCreateGame returns at once when glView already exists,
     * repeated presses do not rebuild the view.
     */
    IMoreGamesBackendListener mMoreGamesListener = new IMoreGamesBackendListener() {
        @Override
        public void onPlayButtonClicked(String moduleIdentifier) {
            
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onCreateGame();
                }
            });
        }
    };
    
    IDialogBackendListener mDialogListener = new IDialogBackendListener() {
        @Override
        public void onDialogButtonPressed(String moduleIdentifier, int buttonNumber) {
           // Only button index 0 sets the rate-me flag on the current profile; any other index
           // leaves the profile as it is.
           if (buttonNumber == 0) {
               UserProfile.currentProfile().setHasRateMeClicked(true);
           } 
        }
    };
    
    /**
     * Credits rewards reported by the two virtual-currency modules that initOfferwalls sets up,
     * and asks a module for an update once its offerwall closes.
     */
    IVirtualCurrencyBackendListener mVirtualCurrencyListener = new IVirtualCurrencyBackendListener() {

        @Override
        public void onCurrencyUpdate(String moduleIdentifier, int deltaCoins) {
            
            // Modules are matched by identifier string; an unknown identifier matches neither case
            // and does nothing, and a zero or negative delta is ignored in both cases.
            switch(moduleIdentifier) {
                case "FyberVirtualCurrency" : {
                    if (deltaCoins > 0) {
                        // With no profile loaded yet, the reward goes into a static counter on
                        // UserProfile so it is not lost; for example, a delta of 50 arriving
                        // before a profile exists adds 50 to profileCoinsToAddNext.
                        if (UserProfile.currentProfile() != null) {
                            UserProfile.currentProfile().addGloryCoins(deltaCoins);
                            UserProfile.currentProfile().saveToDisk();                           
                        } else {
                            UserProfile.profileCoinsToAddNext += deltaCoins;
                        }
                        
                        // Two long toasts follow: the first is the localised "done" text, and the
                        // second reads "+" then the delta, a space and the currency label, e.g.
                        // "+50 " followed by the coin name.
                        Toast.makeText(Main.instance, ResHandler.getString(R.string.T_GLORYSHOP_MENU_FREECOINS_DONE), Toast.LENGTH_LONG).show();
                        Toast.makeText(Main.instance, "+" + deltaCoins + " " + ResHandler.getString(R.string.T_MARKET_COINS), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                
                // Same flow as the first module, but it credits air drops, and when a profile
                // exists it also queues game event 85 after saving.
                case "IronSourceVirtualCurrency" : {
                    if (deltaCoins > 0) {
                        if (UserProfile.currentProfile() != null) {
                            UserProfile.currentProfile().addAirDrops(deltaCoins);
                            UserProfile.currentProfile().saveToDisk();                           
                            GameEventDispatcher.sharedDispatcher().queueMessage(85);
                        } else {
                            UserProfile.profileAirDropsToAddNext += deltaCoins;
                        }
                        
                        Toast.makeText(Main.instance, ResHandler.getString(R.string.T_GLORYSHOP_MENU_FREESILVER_DONE), Toast.LENGTH_LONG).show();
                        Toast.makeText(Main.instance, "+" + deltaCoins + " " + ResHandler.getString(R.string.T_MARKET_SILVERCOINS), Toast.LENGTH_LONG).show();
                    }                    
                    break;
                }
            }
        }

        // an offerwall was closed, request a currency update for its module
        @Override
        public void onOfferwallClosed(String moduleIdentifier) {
            VirtualCurrencyManager.requestCurrencyUpdate(moduleIdentifier);
        }
    };
    
    /**
     * Creates the activity
     */
    public void onCreate(Bundle savedInstanceState) {
    	
        // The system bars are hidden before anything else; hideSystemUI posts its work to the UI
        // thread, so it does not depend on the fields set below.
        super.onCreate(savedInstanceState);
        hideSystemUI();
        
        // The static instance must be set before the calls below, because onCreateGame,
        // requestExtraValues and the listeners reach this activity through getInstance() or
        // Main.instance.
        instance = this;
        
        ProductFlavorsConfig.init();

        final String packageName = getPackageName();
        
        // Configuration has to be ready before onStart, setWakeLock and the options menu query
        // features from it.
        Configuration.init(this);
        
        // The currency listener is registered here, before initOfferwalls runs from
        // DownloadValuesTask, so it is in place by the time the currency modules are initialised.
        VirtualCurrencyManager.registerBackendListener(mVirtualCurrencyListener);
        
        DialogManager.init("MyRateMe");
        DialogManager.init("MyPurchaseDialog");
        DialogManager.registerBackendListener(mDialogListener);
        
        //Initialise Analytics Manager
        AnalyticsManager.init("MyAnalytics");
        
        // The orientation is reset to 0 on every create, since gameOrientation is static and would
        // otherwise keep a value from an earlier instance in the same process.
        gameOrientation = 0;
        
        // Ads are switched off here whatever the field's initial value, so onCreateGame builds no
        // ad overlay, and showAd, initInterstitials, prepareInterstital and showInterstitial do
        // nothing unless setHasAds(true) is called later.
        hasAd = false;
        hasOfferwalls = true;
        
        // The IAP helper is created before the game view so canDisplayPurchaseIap always has a
        // helper to query while the activity lives; onDestroy purges it and sets the field to
        // null.
        iapHelper = new IapHelper(this);
        iapHelper.onCreate();
        
        // While this activity is in front, hardware volume keys adjust the music stream, except
        // when onKeyDown consumes them for map zoom.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the resource handler first
        ResHandler.setup(this, packageName);        
        // read options
        readOptions();
        
        // The order matters: resources are set up and options read before onCreateGame builds the
        // view and renderer.
        onCreateGame();
    }
    
    
    /**
     * Builds the GL content only once, guarded by glView == null, so a later call from the
     * more-games play button does nothing; the renderer bounds come from the display metrics, e.g.
     * a 1920x1080 display gives Rect(0, 0, 1920, 1080).
     */
    private void onCreateGame() {
        
        if (glView == null) {
            // prepare the game
            final DisplayMetrics dm = FrameworkWrapper.getDisplayMetrics();
            Rect bounds = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
          
            // creating our custom renderer
            setContentView(R.layout.main);
            glView = (GLSurfaceView) findViewById(R.id.GLSurface);
            loader = (ImageView) findViewById(R.id.Default);
            renderer = new GLRenderer(this, bounds, glView);
            // The renderer is set as the surface's event delegate, so surface events reach the
            // same object the director later draws through.
            glView.setEventDelegate(renderer);
            

            // create another view above the gl view, over that we will draw
            // the ad
            if (getInstance().hasAds()) {

                // The ad overlay is a full-width RelativeLayout aligned to the top, laid over the
                // GL layout with addContentView and handed to setLayout; only then is the ad
                // manager initialised and its listener registered.
                RelativeLayout layout = new RelativeLayout(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.TOP;
                layout.setVisibility(View.VISIBLE);
                layout.bringToFront();
                addContentView(layout, layoutParams);
                getInstance().setLayout(layout);
                
                // init the ad manager
                AdManager.init("MyAds");
                AdManager.registerBackendListener(mAdBackendListener);
            }
            
            // enable input if there is focus initially
            glView.onWindowFocusChanged(true);
            // wake lock
            setWakeLock(glView);
            // request extra config values from server
            requestExtraValues(getInstance());

            // From here on onKeyDown swallows BACK and lets MENU through.
            gameStarted = true;
        }
        
    }
    
    /**
     * Any user interaction hides the action bar again.
     */
    public void userInteraction() {
        Main.getInstance().hideActionBar();
    }
    
    /**
     * Destroy everything possible
     */
    public void onDestroy () {
    	
        // Each backend listener is unregistered from its manager and set to null, and the null
        // checks make a second pass harmless; then ads, sound and the IAP helper are released.
        super.onDestroy();
        
        if (mAdBackendListener != null) {
            AdManager.unregisterBackendListener(mAdBackendListener);
            mAdBackendListener = null;
        }

        if (mMoreGamesListener != null) {
            MoreGamesManager.unregisterBackendListener(mMoreGamesListener);
            mMoreGamesListener = null;
        }
        
        if (mDialogListener != null) {
            DialogManager.unregisterBackendListener(mDialogListener);
            mDialogListener = null;
        }
        
        if (mVirtualCurrencyListener != null) {
            VirtualCurrencyManager.unregisterBackendListener(mVirtualCurrencyListener);
            mVirtualCurrencyListener = null;
        }
               
        AdManager.dispose("MyAds");
        Sound.dispose();
        
        if (iapHelper != null) {
            iapHelper.purge();
            iapHelper = null;
        }

        // Killing the own process ends the app right after cleanup, so static state such as
        // instance, the Sound fields and the UserProfile counters starts fresh on the next launch;
        // any cleanup must run before this line.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    
    /**
     * Handling key down events
     *
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Returns whether the key was consumed. MENU goes to the platform only once the game view
        // exists and is swallowed before that, while BACK reaches the platform only before the
        // game starts and is swallowed afterwards.
        boolean consumed;

        switch(keyCode) {
        
        case KeyEvent.KEYCODE_MENU : {
            if (gameStarted) {
                consumed = super.onKeyDown(keyCode, event);
            } else {
                consumed = true;    
            }
            break;
        }
        
        case KeyEvent.KEYCODE_BACK : {
            if (!gameStarted) {
                consumed = super.onKeyDown(keyCode, event);
            } else {
                consumed = true;    
            }
            break;
        }
        // In zoom mode each volume-up press adds 0.05 to the map scale, e.g. 1.00 becomes 1.05,
        // and the key counts as consumed even with no current map; outside zoom mode, returning
        // false lets the platform change the music volume.
        case KeyEvent.KEYCODE_VOLUME_UP : { 
            
            if (BackgroundMap.MAP_ENABLE_ZOOM_MODE) {
                BackgroundMap map = BackgroundMap.currentMap();
                if (map != null) {
                    map.setScale(map.scale() + 0.05f);
                }
                consumed = true;
            } else {
                consumed = false;
            }
            break;
        }
        // Mirrors volume-up and subtracts 0.05 per press; no bound is applied here, and the result
        // goes straight to setScale.
        case KeyEvent.KEYCODE_VOLUME_DOWN : {
            
            if (BackgroundMap.MAP_ENABLE_ZOOM_MODE) {
                 BackgroundMap map = BackgroundMap.currentMap();
                if (map != null) {
                    map.setScale(map.scale() - 0.05f);
                }
                consumed = true;    
            } else {
                consumed = false;
            }
            break;
        }
        // Every other key is reported as consumed and never reaches super.onKeyDown.
        default : {
            consumed = true;
        }
      }
      return consumed;
    }
    
    
    /**
     * Interstitials are set up only when ads are enabled; this runs from
     * DownloadValuesTask.storeStuff, once the backend weights have been read.
     */
    public void initInterstitials() {
        if (getInstance().hasAds()) {
            ProductFlavorsConfig.initInterstitials();
            InterstitialManager.init("DefaultInterstitials");
        }
    }
    
    /**
     * Both currency modules are initialised whatever the ad flag says, after the flavour config
     * has prepared them; this also runs from storeStuff.
     */
    public void initOfferwalls() {
        ProductFlavorsConfig.initVirtualCurrency();
        VirtualCurrencyManager.init("FyberVirtualCurrency");
        VirtualCurrencyManager.init("IronSourceVirtualCurrency");
    }
    
    /**
     * the cocos2d application has started, finish the initialisation of
     * the games
     */
    public void applicationDidFinishLaunching() {
        
        // The listener is registered before init and display, so a play-button press from the
        // more-games screen is caught.
        MoreGamesManager.registerBackendListener(mMoreGamesListener);
        MoreGamesManager.init("MyMoreGames");
        MoreGamesManager.displayMoreGames("MyMoreGames");
      
        // The director type is set before the first sharedDirector() call below.
        Director.setDirectorType();
        
    	CCDirector director = CCDirector.sharedDirector();
        director.setOpenGLView(renderer);

        // The animation interval is in seconds per frame, so 1/60 is about 0.0167 s, which means
        // 60 frames per second.
        director.setAnimationInterval(1.0f / 60.0f);
        // Texel stretching is switched off globally before any texture is loaded.
        ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL = false;
        
        // Display FPS ?
        director.setDisplayFPS(false);
        
        // set the texture format
        CCTexture2D.setDefaultAlphaPixelFormat(CCTexture2D.Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888);
        
        // disable depth test
        CCDirector.sharedDirector().setDepthTest(false);
        
        // set 2d projection
        CCDirector.sharedDirector().setProjection(CCDirector.ccDirectorProjection.kCCDirectorProjection2D);
        
        // load the splash scene in this initialization call, nothing else
        CCScene scene = CCScene.node(SplashScene.class);
        // The splash scene is the only scene started here; the loader image is hidden and
        // applicationStarted set only after it runs.
        CCDirector.sharedDirector().runWithScene(scene);
        
        // hide the loader image
        setLoaderVisibility(false);
        
        // mark the app as started
        applicationStarted = true;
    }
    
    /**
     * Does nothing; resuming is handled by onResume, onWindowFocusChanged and resumeApplication.
     */
    public void onAppResumed() { 
    }
    
    /**
     * Activity paused
     */
    protected void onPause() {
    	// The director and sound are paused and the profile saved only after the engine has
    	// launched; before that there is no running director to pause.
    	super.onPause();
    	    	
    	if (applicationStarted) {
	    	// pause the game director when displayed
	        CCDirector.sharedDirector().pause();
	        // call sound
	        Sound.onSystemPause();
            // The profile may not be loaded yet, so saving is skipped when it is null.
            if (UserProfile.currentProfile() != null) {
                UserProfile.currentProfile().saveToDisk();
            }
    	}
 
    	// Whether or not the engine has started, any dialog recorded in currentDialog is dismissed
    	// and the reference cleared on every pause.
    	if (currentDialog != null) {
    	    currentDialog.dismiss();
    	    currentDialog = null;
    	}
    	
    	// we might only have focus after that call
    	this.resumeWaitForResume = true;
    }
    
    /**
     * Resume activity
     */
    protected void onResume() {
    	// Clears the resume wait, reports the last page name to analytics again and tries to
    	// resume; the director actually resumes only if focus is already there.
    	super.onResume();
    	
    	// request resume of the director
    	resumeWaitForResume = false;
    	// Passes getLastPageName() back into logEnterView; before any view has been logged that
    	// value is null.
    	getInstance().logEnterView(getInstance().getLastPageName());
    	resumeApplication();
    }
    
    /**
     * Window focus changed
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Losing focus sets resumeWaitForFocus and stops all sound effects, while gaining focus
    	// hides the system UI and action bar again; the GL view is told about the change only once
    	// it exists. In both cases resumeApplication is tried, so whichever of onResume and focus
    	// gain arrives last does the real resume.
    	super.onWindowFocusChanged(hasFocus);
    	
    	// we might only have focus after that call
    	this.resumeWaitForFocus = !hasFocus;
    	
    	if (hasFocus) {
            hideSystemUI();
            hideActionBar();
    	}
    	
        if (glView != null) {
            glView.onWindowFocusChanged(hasFocus);
        }
        
        if (!hasFocus) {
        	Sound.stopAllSfx();
        }
        
        resumeApplication();
    }
    /**
     * Resumes only when all three conditions hold: the engine has launched, onResume has run since
     * the last pause, and the window has focus. For example, on return from another app, onResume
     * alone leaves resumeWaitForFocus true, and nothing happens until focus arrives.
     */
    private void resumeApplication() {
        // request resume of the director, later returns if not ready yet
        if (applicationStarted && !resumeWaitForResume && !resumeWaitForFocus) {
            CCDirector.sharedDirector().resume();
            // resume music, but not right when we started the app and enter the loader dialog        
            if (CCDirector.sharedDirector().runningScene().getChildByTag(88881337) == null) {
                Sound.onSystemResume();
            }
        }
    }

    
    /**
     * Configuration changed
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    	// After launch the new configuration is passed to the game as asynchronous message 3;
    	// before launch it is dropped.
    	super.onConfigurationChanged(newConfig);
    	if (applicationStarted) {
    	    GameEventDispatcher.sharedDispatcher().queueAsyncMessage(3, newConfig);
    	}
    }

    /**
     * The content lost and thus need to be reloaded
     *
     */
    public void onContextLost(GL10 gl) {
        // After the GL context is lost, the director reloads the textures it holds so they can be
        // drawn again.
        CCDirector.sharedDirector().reloadTextures();
    }
    
    /**
     * Sets the loader image visible
     */
    public void setLoaderVisibility(boolean visible) {
        // Both branches post to the UI thread, because Android allows view changes only there;
        // GONE also removes the loader image from layout, unlike INVISIBLE.
        if (visible) {
            runOnUiThread(new Runnable() {
                public void run() {
                    loader.setVisibility(View.VISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    loader.setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * Handle the touch event
     */
    public boolean onTouchEvent(MotionEvent me) {
        
        // Touches return false until the engine has launched; after that the touch dispatcher
        // decides whether the event is handled.
        return applicationStarted ? CCTouchDispatcher.handleActivityEvent(me) : false;
    }
    
    /**
     * A new runnable on the GL thread
     * 
     * @param runnable the runnable
     */
    public void runOnGlThread(Runnable runnable) {
    	// Queues the runnable on the renderer, which is null until onCreateGame has run.
    	renderer.queueEvent(runnable);
    }
    
    /**
     * Reads the options
     */
	public void readOptions() {
		
		// Each setting has a default for a first run: music on at 0.5, effects on at 0.75,
		// vibration on and firstStart true; the keys must match the ones in writeOptions exactly.
		SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		
		Sound.musicEnabled = mPrefs.getBoolean("musicEnabled", true);
        Sound.volumeMusic = mPrefs.getFloat("volumeMusic", 0.5f);
        Sound.sfxEnabled = mPrefs.getBoolean("sfxEnabled", true);
        Sound.volumeSfx = mPrefs.getFloat("volumeSfx", 0.75f);
        GameConfig.ControlsConfig.VIBRA =  mPrefs.getBoolean("vibraEnabled", true);
        isFirstStart = mPrefs.getBoolean("firstStart", true);
    }
    
    /**
     * Writes the options
     */
	public void writeOptions() {
		
		// Writes all six values in one editor, and commit stores them synchronously before
		// returning.
		SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("musicEnabled", Sound.musicEnabled);
		ed.putFloat("volumeMusic", Sound.volumeMusic);
		ed.putBoolean("sfxEnabled", Sound.sfxEnabled);
		ed.putFloat("volumeSfx", Sound.volumeSfx);
		ed.putBoolean("vibraEnabled", GameConfig.ControlsConfig.VIBRA);
		ed.putBoolean("firstStart", isFirstStart);
		ed.commit();
    }
    
    /**
     * Tell the ad manager we need an ad
     */
    public void showAd() {
        
        // With ads on, the map bounds are refreshed first, then an ad is requested and its size
        // stored in adHeight and adWidth; with ads off nothing happens and the stored size stays
        // unchanged.
        if (getInstance().hasAds()) {
            
            // fixes the problem with the background moving upwards sometimes when popups appear    
            BackgroundMap map = BackgroundMap.currentMap();  
            if (map != null) {
                map.updateMapBounds();
            }
            
            // request the ad manager            
            AdManager.requestAd("MyAds");
            adHeight = AdManager.getAdHeight("MyAds");
            adWidth = AdManager.getAdWidth("MyAds");
            
            Log.d("Ad", "height: " + adHeight + " widht: " + adWidth);
        }
    }
    
    /**
     * Hides the add again
     */
    public void hideAd() {
        
        // Only changes the banner's visibility, whatever the ad flag says.
        AdManager.setAdVisibility("MyAds", false);
    }
    
    /**
     * removeAd
     */
    public void removeAd() {
        // The flag is cleared first so later calls to showAd and the interstitial methods do
        // nothing, then the current banner is hidden.
        getInstance().setHasAds(false);
        hideAd();
    }
    
    /**
     * Gets the add width without scaling
     */
    public float getAdWidth() {
        // Returns the width saved by the last showAd with ads enabled, or 0 if that never
        // happened.
        return adWidth;
    }
    
    /**
     * Gets the ad height without scaling
     */
    public float getAdHeight() {
        return adHeight;
    }
    
    /**
     * Gets the add width with scaling
     */
    public float getScaledAdWidth() {
        // Asks the ad manager on each call instead of using the stored values, so it reflects the
        // ad's current size.
        return AdManager.getAdWidth("MyAds");
    }
    
    /**
     * Gets the add height with scaling
     */
    public float getScaledAdHeight() {
        return AdManager.getAdHeight("MyAds");
    }
    
    /**
     * prepareInterstital
     */
    public void prepareInterstital() {
        
        // The request is posted to the UI thread and is skipped entirely when ads are disabled.
        if (getInstance().hasAds()) {
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    InterstitialManager.requestInterstitial("DefaultInterstitials");
                }
            });
        }     
    }
    
    /**
     * showInterstitial
     */
    public void showInterstitial() {
        
        // Readiness is checked on the UI thread at show time, so a call made before the
        // interstitial has loaded shows nothing and does not wait for it.
        if (getInstance().hasAds()) {
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                
                    if (InterstitialManager.isInterstitialReady("DefaultInterstitials")) {
                        InterstitialManager.showInterstitial("DefaultInterstitials");
                    }
                }                
            });
        }
    }
    
    /**
     * Is an interstitial ready ?
     */
    public boolean isInterstitalReady() {
        
        // Returns false with ads off and true when the manager has an interstitial ready;
        // otherwise the offerwall flag decides. onCreate sets that flag to true and nothing in
        // this class changes it, so with ads on this returns true even when no interstitial is
        // loaded.
        if (!getInstance().hasAds()) {
            return false;
            
        } else if (InterstitialManager.isInterstitialReady("DefaultInterstitials")) {
            return true;
        } else {
            return getInstance().hasOfferwalls();
        }
    }
    
    /**
     * Has ads ?
     *
     * @return true if advertising is used
     */
    public boolean hasAds() {
        // onCreate sets this to false, so it stays false unless setHasAds(true) is called.
        return hasAd;
    }
    
    /**
     * Sets has ad
     * 
     * @param value 
     */
    public void setHasAds(boolean value) {
        // Only changes the flag; it neither creates nor removes the ad overlay, which onCreateGame
        // builds once.
        hasAd = value;
    }

    /**
     * Has offer walls ?
     *
     * @return true if one one of the offerwalls is enabled
     */
    public boolean hasOfferwalls() {
        // Set to true in onCreate and not changed anywhere else in this class.
        return hasOfferwalls;
    }
    
    /**
     * Starts the activitiy
     */
    protected void onStart() {
        // The multitouch flag is worked out again on every start: it is false when the device
        // lacks the multitouch feature or when the configuration feature checked just above is
        // present, and true otherwise. Once bluestacksScreenEnabled is true it stays true for the
        // life of the process.
        super.onStart();

        if (Configuration.getFeature("bluestacks") != null) {
            bluestacksScreenEnabled = true;
        }
        
        final PackageManager pm = ResHandler.getContext().getPackageManager();
        final boolean hasMultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        if (!hasMultiTouch) {
            multitouchEnabled = false;

        } else if (bluestacksScreenEnabled) {
            multitouchEnabled = false;

        } else {
            multitouchEnabled = true;
        }
    }
    
    /**
     * Stops the activitiy
     */
    protected  void onStop() {
        super.onStop();
    }
    
    /**
    * Logs a view (i.e. an activity to appear to be a separate dialog screen)        
    */
    public void logEnterView(String pageName) {
           
        // The page name gets the package name as a prefix and is sent only when it differs from
        // the last one sent; for example, entering "Shop" twice produces a single view event for
        // "<package>/Shop".
        String fullPageName = getPackageName() + "/" + pageName;  
        //Sends the ViewName only if it has been changed
        if (!fullPageName.equals(mLastPageName)) {
            AnalyticsManager.enterView("MyAnalytics", fullPageName);     
            mLastPageName = fullPageName;
        }       
    }
    
    /**
    * Log an event
    * @param eventName Name of the Event 
    */
    public void logEvent(String eventName) {
       
        // This and the two methods below all report to the "MyAnalytics" module that onCreate
        // initialises.
        AnalyticsManager.logEvent("MyAnalytics", eventName);
    }
    
    /**
    * Log an event
    * @param category the event category
    * @param action the event action
    * @param label the event label
    */    
    public void logEventWithParameters(String category, String action, String label) {
        
        AnalyticsManager.logEventWithParameters("MyAnalytics", category, action, label);
    }    
    
    /**
    * Log an event
    * @param category the event category
    * @param action the event action
    * @param label the event label
    * @param value the event value
    */    
    public void logEventWithParametersWithValue(String category, String action, String label, int value) {
        
        AnalyticsManager.logEventWithParametersAndValue("MyAnalytics", category, action, label, value);        
    }
    
    /**
    * Returns the last viewName
    */   
    public String getLastPageName() {    
        // Returns the full prefixed name last sent by logEnterView, not the bare page name that
        // was passed in.
        return mLastPageName;
    }
    
    /**
     * Null until logEnterView first sends a view.
     */
    private String mLastPageName = null;
    
    /**
     * Gets the main application instance
     */
    public static Main getInstance() {
        // Null until onCreate has run.
        return instance;
    }
    
    
    /**
     * Sets the wake lock, is called in the initialisation phase 
     *
     * @param surface the gl view
     */
    private void setWakeLock(View surface) {
        // The screen stays on unless the "keepscreenon.disabled" feature is configured; a null
        // surface is ignored.
        if (surface != null) {
            surface.setKeepScreenOn(Configuration.getFeature("keepscreenon.disabled") == null);
        }
    }
    
    /**
     * Create options menu
     */
    @TargetApi(14)
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        
        // On API 14 or later, a device with a hardware menu key gets the menu variant without
        // action items, and every other device gets the full menu; returning true lets the menu
        // show.
        final MenuInflater inflater = getMenuInflater();
        if (Build.VERSION.SDK_INT >= 14 && ViewConfiguration.get(this).hasPermanentMenuKey()) {
            inflater.inflate(R.menu.settings_no_actions, menu);            
            
        } else {
            inflater.inflate(R.menu.settings, menu);
        }
        return true;
    }
    
    /**
     * Prepare options menu
     */
    @TargetApi(11)
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Runs before each display of the menu so the items match the current state; the vibration
        // title joins the label, a space and the on or off word.
        android.view.MenuItem item;
        
        item = menu.findItem(R.id.settings_vibra);
        if (!GameConfig.ControlsConfig.VIBRA) {
            item.setIcon(R.drawable.settings_vibra_off);
            item.setTitle(this.getString(R.string.T_MENU_OPTIONS_VIBRATION)+" " +this.getString(R.string.T_MENU_OFF));
            
        } else {
            item.setIcon(R.drawable.settings_vibra_on);
            item.setTitle(this.getString(R.string.T_MENU_OPTIONS_VIBRATION)+" " +this.getString(R.string.T_MENU_ON));
        }
        // The debug item is shown only when the debug-menu config flag is set.
        item = menu.findItem(R.id.settings_debug);
        item.setVisible(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU);
        
        // On API 11 or later the vibration item is hidden on devices without a vibrator.
        if (Build.VERSION.SDK_INT >= 11) {
            item = menu.findItem(R.id.settings_vibra);
            final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            item.setVisible(v.hasVibrator());
        }
        
        // The item is also hidden when the vibration feature is disabled or when CAN_ENABLE_VIBRA is
        // false.
        if ((Configuration.getFeature("vibration.disabled") != null) || (!GameConfig.ControlsConfig.CAN_ENABLE_VIBRA)) {
            // This check runs last, so a configured vibration-disabled feature or CAN_ENABLE_VIBRA
            // being false hides the item even on devices that can vibrate.
            menu.findItem(R.id.settings_vibra).setVisible(false);
        }
        return true;
    }
    
    /**
     * Option selected
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Returns true for every item handled here, and false for any other so the platform can
        // handle it.
        boolean ret;
        
        switch (item.getItemId()) {
            case android.R.id.home: {
                hideActionBar();
                ret = true;
                break;
            }
            case R.id.settings_vibra:
            {
                // The vibration flag is flipped and saved at once through writeOptions, and the
                // item's icon and title are updated the same way as in onPrepareOptionsMenu.
                GameConfig.ControlsConfig.VIBRA = !GameConfig.ControlsConfig.VIBRA;
                instance.writeOptions();
                if (!GameConfig.ControlsConfig.VIBRA) {
                    item.setIcon(R.drawable.settings_vibra_off);
                    item.setTitle(this.getString(R.string.T_MENU_OPTIONS_VIBRATION)+" " +this.getString(R.string.T_MENU_OFF));
    
                } else {
                    item.setIcon(R.drawable.settings_vibra_on);
                    item.setTitle(this.getString(R.string.T_MENU_OPTIONS_VIBRATION)+" " +this.getString(R.string.T_MENU_ON));
                }
                hideActionBar();
                ret =  true;
                break;
            }
            case R.id.settings_sound:
            {
                // Activity.showDialog calls onCreateDialog the first time this id is shown and
                // onPrepareDialog before every showing, so the sound widgets are refreshed each
                // time.
                showDialog(DIALOG_SOUND_SETTINGS);
                ret = true;
                break;
            }
            case R.id.settings_debug:
            {                
                // debug menu dialog
                showDialog(2000);
                // The debug dialog's id 2000 matches the case in onCreateDialog and
                // onPrepareDialog.
                hideActionBar();
                ret =  true;
                break;
            }
            case R.id.settings_rate_me:
            {
                // The forced request type is passed to the dialog manager as its ordinal int.
                DialogManager.requestDialog("MyRateMe", DialogRequestType.DIALOG_REQUEST_TYPE_FORCED.ordinal());
                hideActionBar();
                ret =  true;
                break;
            }
            case R.id.settings_info:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String appName;
                try {
                    // The app name comes from the package manager's label; if the lookup fails,
                    // the localised app-name string is used.
                    final ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
                    appName = (String)getPackageManager().getApplicationLabel(applicationInfo);
                    
                } catch (NameNotFoundException e) {
                   appName = ResHandler.getString(R.string.T_APPNAME);
                }
                
                String version = "1.0.0";
                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pinfo.versionName;
                    
                } catch (NameNotFoundException e) {                 
                    //Nothing to do; keep default version info
                }
                
                final StringBuilder infoText = new StringBuilder();
                infoText.append(ResHandler.getString(R.string.T_COPYRIGHT)).append("\n");
                infoText.append(ResHandler.getString(R.string.T_VENDOR)).append("\n");
                infoText.append(appName).append("\n");
                
                // The support-mail line and the privacy button both depend on the same
                // "privacy.policy" feature.
                if (Configuration.getFeature("privacy.policy") != null) {
                    infoText.append(ResHandler.getString(R.string.T_SUPPORTMAIL)).append("\n");
                }                
                infoText.append("v").append(version);
                
                builder.setMessage(infoText.toString());
                builder.setCancelable(false);
                
                
                final boolean hasPrivacy = Configuration.getFeature("privacy.policy") != null;
                if (hasPrivacy) {
                    // The privacy URL comes from the feature's config, and the built-in address is
                    // used when the config holds none.
                    String configUrl = Configuration.getFeatureConfigString("privacy.policy", "url");
                    if (configUrl == null) {
                        configUrl = "http://play.example/privacy";
                    }
                    
                    final String url = configUrl;
                    // The privacy button dismisses the dialog, clears currentDialog, hides the
                    // action bar and opens the URL through an ACTION_VIEW intent.
                    builder.setNegativeButton(ResHandler.getString(R.string.T_PRIVACY_POLICY), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            instance.currentDialog = null;
                            Main.this.hideActionBar();
                            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            instance.startActivity(i);
                        }
                    });
                }
                                
                // The OK button does the same cleanup as the other exits, so currentDialog does
                // not keep pointing at a closed dialog.
                builder.setPositiveButton(ResHandler.getString(R.string.T_INAPP_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        instance.currentDialog = null;
                        Main.this.hideActionBar();
                    }
                });
                
                // setCancelable(false) turns off the default back-key dismissal, so this listener
                // dismisses the dialog on BACK itself and does the same cleanup; other keys pass
                // through.
                builder.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        boolean consumed;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                dialogInterface.dismiss();
                                instance.currentDialog = null;
                                Main.this.hideActionBar();
                                consumed = true;
                                break;
                            default:
                                consumed = false;
                        }
                        return consumed;
                    }
                });
                // The shown dialog is recorded in currentDialog, so onPause can dismiss it.
                instance.currentDialog = builder.show();
                logEvent("INFO VIEWED");
                ret = true;
                break;
            }
            default:
            {
                // Unhandled item ids return false so the platform processes them.
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Id of the sound settings dialog, passed to showDialog and matched in onCreateDialog and
     * onPrepareDialog; the debug menu uses id 2000.
     */
    public static final int DIALOG_SOUND_SETTINGS = 1;
    
    /**
	 * Create dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called only the first time showDialog is used for an id, so this builds the dialog shell
		// and onPrepareDialog binds the values and listeners. Before instance is set, and for ids
		// not listed here, the call goes to super.
		Dialog dialog;
		if (instance != null) {
			
		    switch (id) {
			
				case DIALOG_SOUND_SETTINGS: {
					dialog = new Dialog(this);
			        dialog.setContentView(R.layout.dialog_sound_settings);
			        dialog.setTitle(ResHandler.getString(R.string.T_MENU_OPTIONS_SOUND));
			        dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			        
			        // The sound dialog is recorded in currentDialog only here, at creation, while
			        // SoundDismissListener clears it on every dismissal.
			        instance.currentDialog = dialog;
			        break;
				}
			
				// debug menu dialog
				case 2000: {
						dialog  = new DebugMenu(this);
						break;
				}
			
				default:
				    dialog = super.onCreateDialog(id);
			}
            
		} else {
		    dialog = super.onCreateDialog(id);
		}
        return dialog;
	}
    
	/**
	 * Prepare dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every display, so the widgets are refreshed from the current Sound fields
		// each time, not from their state at the last dismissal.
		switch (id) {
			case DIALOG_SOUND_SETTINGS:
			{
				// a checkbox was clicked
		        final CheckboxClickedListener cbListener = new CheckboxClickedListener();
		        final VolumeChangedListenerListener sbListener = new VolumeChangedListenerListener();
		        CheckBox box = (CheckBox) dialog.findViewById(R.id.sfx_checkbox);
		        box.setChecked(Sound.sfxEnabled);
		        box.setText(ResHandler.getString(R.string.T_MENU_OPTIONS_SOUNDFX));
		        box.setOnCheckedChangeListener(cbListener);
		        // Init fx volume
		        SeekBar bar = (SeekBar)dialog.findViewById(R.id.sfx_volume);
		        // Volumes from 0 to 1 are shown as progress from 0 to 100 and truncated, e.g.
		        // 0.755 becomes 75.
		        bar.setProgress((int)(Sound.volumeSfx*100));
		        bar.setOnSeekBarChangeListener(sbListener);
		        
		        // Init mucic checkbox
		        CheckBox box2 = (CheckBox) dialog.findViewById(R.id.music_checkbox);
		        box2.setChecked(Sound.musicEnabled);
		        box2.setText(ResHandler.getString(R.string.T_MENU_OPTIONS_MUSIC));
		        box2.setOnCheckedChangeListener(cbListener);
		        // Init music volume
		        SeekBar bar2 = (SeekBar)dialog.findViewById(R.id.music_volume);
		        bar2.setProgress((int)(Sound.volumeMusic*100));
		        bar2.setOnSeekBarChangeListener(sbListener);
		        
		        // on dismiss
		        dialog.setOnDismissListener(new SoundDismissListener());
                // ok
		        final Button okButton = (Button) dialog.findViewById(R.id.sound_settings_ok);
		        // Dismissing by id through the managed-dialog API still fires the dismiss listener
		        // set above.
		        okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog(DIALOG_SOUND_SETTINGS);
					}
	            });
		        
		        // BACK dismisses the dialog directly, and the dismiss listener still runs, so
		        // settings are saved on this path too.
		        dialog.setOnKeyListener(new OnKeyListener() {
    				@Override
    				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    					boolean consumed;
				        switch (keyCode) {
				            case KeyEvent.KEYCODE_BACK:
				                dialogInterface.dismiss();
				                consumed = true;
				                break;
				            default:
				                consumed = false;
				        }
				        return consumed;
				    }
		        });
		        
	            break;
			}
			
			// debug menu dialog
			case 2000:
			{
			    // The cast holds because id 2000 is built as a DebugMenu in onCreateDialog.
			    final DebugMenu dialogDebugMenu = (DebugMenu)dialog;
			    dialogDebugMenu.prepareValues();   
			    break;
			}
			default: {
				super.onPrepareDialog(id, dialog);
			}
		}
	}
	
	/**
	 * Applies checkbox changes while the dialog is open: the effects box only sets its flag, while
	 * the music box also calls updateSettings so playback follows at once; other view ids are
	 * ignored.
	 */
	public static class CheckboxClickedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          switch (buttonView.getId()) {
              case R.id.sfx_checkbox: {
                  Sound.sfxEnabled = buttonView.isChecked();
                  break;
              }
              case R.id.music_checkbox: {
                  Sound.musicEnabled = buttonView.isChecked();
                  Sound.updateSettings();
                  break;
              }
          }
        }
    }
    
    /**
     * Music volume follows the slider while it is being dragged, but the effects volume is applied
     * only when the drag ends.
     */
    public static class VolumeChangedListenerListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled, so the setProgress calls in onPrepareDialog do not
            // change any volume.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.music_volume: {
                        // updateSettings runs only when the music volume crosses zero, e.g. 0 to
                        // 10 or 30 to 0; a change from 30 to 40 calls only updateVolumes.
                        final int oldVolume = (int) (Sound.volumeMusic * 100);
                        final int newVolume = seekBar.getProgress(); 
                                
                        Sound.volumeMusic = newVolume / 100f; 
                        
                        Sound.updateVolumes();
                        
                            if (oldVolume <= 0 && newVolume > 0) {
                                Sound.updateSettings();
                            }
                            
                            if (oldVolume > 0 && newVolume <= 0) {
                                Sound.updateSettings();
                            }
                        
                        break;
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the effects volume becomes progress over 100, e.g. 60 gives 0.6, and the
            // explosion sound plays at the new level.
            switch (seekBar.getId()) {
                case R.id.sfx_volume:{
                    Sound.volumeSfx = seekBar.getProgress() / 100.0f; 
                    Sound.updateVolumes();
                    Sound.startSound(Sound.explosionSound);
                    
                    break;
                }
            }
        }
    }
    
    /**
     * On any dismissal, reads all four widgets back into Sound and applies the volumes, calls
     * updateSettings only if musicEnabled changed during this read-back, then clears
     * currentDialog, saves the options and hides the action bar.
     */
    public static class SoundDismissListener implements DialogInterface.OnDismissListener {
        
        @Override
        public void onDismiss(DialogInterface dialog) {
          
            // The old value is taken after the checkbox listener has already applied live changes,
            // so the comparison below catches only a difference between that value and the box.
            final boolean oldMusicSetting = Sound.musicEnabled;

            // read the settings
            // sfx enabled
            final CheckBox box = (CheckBox) ((Dialog) dialog).findViewById(R.id.sfx_checkbox);
            Sound.sfxEnabled = box.isChecked();
            
            // music enabled
            final CheckBox box2 = (CheckBox) ((Dialog) dialog).findViewById(R.id.music_checkbox);
            Sound.musicEnabled = box2.isChecked();
        
            // sfx volume
            final SeekBar bar = (SeekBar)((Dialog) dialog).findViewById(R.id.sfx_volume);
            // Progress is turned back into a 0 to 1 volume, e.g. 75 gives 0.75.
            Sound.volumeSfx = bar.getProgress() / 100.0f; 

            // music volume
            final SeekBar bar2 = (SeekBar)((Dialog) dialog).findViewById(R.id.music_volume);
            Sound.volumeMusic = bar2.getProgress() / 100.0f; 
            
            // update volumes
            Sound.updateVolumes();
            
            if (Sound.musicEnabled != oldMusicSetting) {
                Sound.updateSettings();
            }

            instance.currentDialog = null;
            instance.writeOptions();
            Main.getInstance().hideActionBar();
        }
    }
    
	@TargetApi(11)
	public void onRequestActionBar() {
	    // Acts only on API 11 or later when an action bar exists and is hidden; unlike
	    // showActionBar it runs on the calling thread and does not post to the UI thread.
	    if (Build.VERSION.SDK_INT >= 11 && getInstance().getActionBar() != null && !getInstance().getActionBar().isShowing()) {
	        getInstance().getActionBar().show();
	        
	        if (contentView != null) {
	            if (Build.VERSION.SDK_INT >= 11) {
	                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            }	            
	        }
	    }
	}
    
    @TargetApi(11)
    public void hideActionBar() {
        // Posted to the UI thread; hides the action bar if one exists and puts the content view,
        // when set, into low-profile mode.
        if (Build.VERSION.SDK_INT >= 11) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getInstance().getActionBar() != null) {
                        getInstance().getActionBar().hide();
                    }
                    if (contentView != null) {                    	
                        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
            });
        }
    }
    
    @TargetApi(11)
    public void showActionBar() {
        // The reverse of hideActionBar, also posted to the UI thread.
        if (Build.VERSION.SDK_INT >= 11) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getInstance().getActionBar() != null) {
                        getInstance().getActionBar().show();
                    }
                    if (contentView != null) {                    	
                        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            });
        }
    }
    
    @TargetApi(19)
    public void hideSystemUI () {
        // hide the system bars app runs in fullscreen mode
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Below API 19 the flags stay 0, so on API 11 to 18 the call clears any system UI
                // flags, and below 11 nothing is applied.
                int newUiOptions = 0;
                
                if (Build.VERSION.SDK_INT >= 19) {
                    // Navigation bar hiding
                    newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    
                    // Status bar hiding
                    newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    
                    // Immersive mode: if user interacts with the screen, the
                    // visibility flags get cleared so we have to re-set them on resume
                    // and upon interaction
                    newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
        
                if (Build.VERSION.SDK_INT >= 11) {
                    getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                }
            }
        });
    }
    
    /**
     * The purchase offer is possible only while the helper exists, remove-ads is not yet owned and
     * billing is supported; after onDestroy sets the helper to null this returns false.
     */
    public boolean canDisplayPurchaseIap() {
        return iapHelper != null && !iapHelper.isItemPurchased("remove_ads") && iapHelper.isBillingSupported();
    }
    
    /**
     * Generate a UUID for this device (used by some of the services)
     * 
     * @return the UUID
     */
    public UUID getUuid() {
        
        // Returns the cached UUID if there is one; otherwise it restores the UUID from the
        // "options" preferences, or makes a random one and commits it, so later launches get the
        // same value until app data is cleared.
        final UUID ret;
    	// create a device UUID if we don't already have one
        if (mUuid != null) {
        	ret = mUuid;
        	
        } else {
	    	SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
	    	String deviceID = prefs.getString(P_DEVICE_UUID, null);
	    	
            if (deviceID != null) {
                // The stored string must parse with UUID.fromString, which is the format toString
                // writes below.
                mUuid = UUID.fromString(deviceID);
                if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
                    Log.d(TAG, "UUID restored: "+mUuid.toString());
                }
                
            } else {
                mUuid = UUID.randomUUID();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(P_DEVICE_UUID, mUuid.toString());
                editor.commit();
                if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
                       Log.d(TAG, "UUID created: "+mUuid.toString());
                }
            }
            ret = mUuid;
        }
        return ret;
    }
    
    /**
     * Location of the server property list that DownloadValuesTask reads.
     */
    private static final String SERVER_CONFIG_FILE = "http://play.example/gunsnglory2/android/config.plist";
    
    /**
     * AsyncTask.execute must be called on the UI thread, hence the post; a malformed URL is logged
     * only when the debug menu is enabled, and then no task starts.
     */
    private void requestExtraValues(final Main main) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final URL url = new URL(SERVER_CONFIG_FILE); 
            
                    final DownloadValuesTask task = new DownloadValuesTask();
                    task.setMain(main);
                    task.execute(url);
                    
                } catch (MalformedURLException e) {
                    if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
                        Log.e(TAG, "Couldn't run request extra values properly!", e);
                    }
               }             
            }
        });
    }
    
    /**
     * In the background it first restores the saved weights and then overrides them from each
     * downloaded dictionary; afterwards it saves the weights and initialises interstitials and
     * offerwalls. Every exception is caught inside the loop, so the post step runs even when the
     * download fails, and the last saved or default weights stay in place.
     */
    private class DownloadValuesTask extends AsyncTask<URL, Void, Void> {
        
        /**
         * Must be set through setMain before execute, since both background and post steps read
         * preferences through it.
         */
        private Main mMain;

        void setMain(Main main) {
            mMain = main;
        }
        
        /**
         * Preference keys for the three interstitial weights, one per backend.
         */
        private static final String PREF_INTERSTITIAL_WEIGHT_ADMOB  = "InterstitialWAM";
        private static final String PREF_INTERSTITIAL_WEIGHT_ADCOLONY  = "InterstitialWAC";
        private static final String PREF_INTERSTITIAL_WEIGHT_CHARTBOOST  = "InterstitialWCB";

        /**
         * A preferences file separate from "options", so these weights do not mix with the user
         * settings.
         */
        private static final String PREF_NAME = "EXTRA_VALUES";
        
        @Override
        protected Void doInBackground(URL... params) {
        
            // Stored weights are loaded before any download, so a failed request leaves the last
            // known values in place.
            readPrestoredStuff();

            // download each config file and read the backend weights from it
            for (int i = 0; i < params.length; i++) {
                try {
                    final URL url = params[i];
                    final BufferedInputStream bis = new BufferedInputStream(url.openStream());
                    final NSDictionary dict = NSDictionary.dictionaryWithInputStream(mMain, bis);
                    bis.close();
                
                    readBackendWeights(dict);
                    
                } catch (IOException e) {
                    // I/O problems and any other exceptions are only logged, and the loop moves on
                    // to the next URL.
                    Log.w(TAG, "requestExtraValues - task io exception!", e);

                } catch (Exception e) {
                    Log.w(TAG, "requestExtraValues - task broke down!", e);
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread after the background work, so the saving and
            // initialisation below happen there.
            storeStuff();
        }
        
        private void readPrestoredStuff() {
            final SharedPreferences prefs = mMain.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            
            // Each weight falls back to its current static value when no value has been stored
            // yet.
            UserProfile.weightInterstitialAdmob = prefs.getInt(PREF_INTERSTITIAL_WEIGHT_ADMOB, UserProfile.weightInterstitialAdmob);
            UserProfile.weightInterstitialAdColony = prefs.getInt(PREF_INTERSTITIAL_WEIGHT_ADCOLONY, UserProfile.weightInterstitialAdColony);
            UserProfile.weightInterstitialChartboost = prefs.getInt(PREF_INTERSTITIAL_WEIGHT_CHARTBOOST, UserProfile.weightInterstitialChartboost);
        }
        
        private void storeStuff() {
            final SharedPreferences prefs = mMain.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            final Editor edit = prefs.edit();
            
            edit.putInt(PREF_INTERSTITIAL_WEIGHT_ADMOB, UserProfile.weightInterstitialAdmob);
            edit.putInt(PREF_INTERSTITIAL_WEIGHT_ADCOLONY, UserProfile.weightInterstitialAdColony);
            edit.putInt(PREF_INTERSTITIAL_WEIGHT_CHARTBOOST, UserProfile.weightInterstitialChartboost);
            

            if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
                Log.e("INTERSTITIAL", "Admob     : "+ UserProfile.weightInterstitialAdmob);
                Log.e("INTERSTITIAL", "AdColony: "+ UserProfile.weightInterstitialAdColony);
                Log.e("INTERSTITIAL", "Chartboost: "+ UserProfile.weightInterstitialChartboost);
            }
            edit.commit();
            // Interstitials and offerwalls are initialised only here, after the weights are final.
            initInterstitials();
            initOfferwalls();
        }
    }  
    
    /**
     * A null dictionary is ignored. For each listed section that is itself a dictionary, it reads
     * three backend weights whose keys match in any letter case, skips unknown keys, and leaves a
     * weight unchanged when its value fails number parsing.
     */
    public void readBackendWeights(NSDictionary dict) {

        if (dict != null) {

            // The list holds one section key, so the loop runs once.
            final ArrayList<String> configKeys = new ArrayList<String>();
            configKeys.add("interstitial.manager");

            for (String configKey : configKeys) {
                Object obj = dict.objectForKey(configKey);
                
                // A missing section, or one that is not a dictionary, is skipped without error.
                if (obj instanceof NSDictionary) {
                    final NSDictionary manDict = (NSDictionary)obj;
                    final Set<String> allKeys = manDict.getKeys();
                    for (String key : allKeys) {
                        try {
                            if ("admob".equalsIgnoreCase(key)) {
                                UserProfile.weightInterstitialAdmob = manDict.getIntValue(key);
                                
                            } else if ("chartboost".equalsIgnoreCase(key)) {
                                UserProfile.weightInterstitialChartboost = manDict.getIntValue(key);
                            
                            } else if ("adcolony".equalsIgnoreCase(key)) {
                                UserProfile.weightInterstitialAdColony = manDict.getIntValue(key);
                            }
                        } catch (NumberFormatException e){
                            //ignore exception
                        }
                    }
                }
            }
        }
    }
}
