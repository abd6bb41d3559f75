/*
 * Connects the framework's virtual currency manager to the IronSource offerwall, with settings
 * read from the backend data. The constructor checks for an application identifier and a user
 * identifier and throws if either is unusable. init then registers for activity lifecycle events,
 * sets up the SDK config and the listener, and starts the SDK for the offerwall unit.
 * requestOffers shows the offerwall or reports it closed at once. Credit polling starts with
 * requestCurrencyUpdate; each poll's callback reposts the runner with a longer delay, up to a cap.
 * mOfferwallVisible links the show, close and pause paths, and the Handler created in init must
 * exist before polling or dispose.
 */
package com.hg.framework;

import android.os.Handler;

import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The backend plugin for VirtualCurrenyPlugin. The backend gets its settings from the backend data.
 * 
 */
public class VirtualCurrencyBackendSupersonic
    implements VirtualCurrencyBackend, OfferwallListener, IActivityLifecycleListener
{
    /**
     * Keys looked up in the backend data map passed to the constructor.
     */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS   = "supersonic.debug.logs";
    private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
    private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
    private static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";

    /**
     * Poll delays in seconds, indexed by mTimerIndex. The index is reset to 0 by
     * requestCurrencyUpdate and moves up one step per rescheduled poll, so the waits run 5, 30,
     * 60, 300, 300, and so on.
     */
    private static final int[] sTimerData = new int[]
        {
            5,              // 5 seconds
            30,             // 30 seconds
            60,             // 60 seconds
            300             // 5 minutes (max)
        };
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mApplicationIdentifier;
    private final String mApplicationName;
    private final boolean mEnableTestMode;
    
    /**
     * Created in init with the no-argument constructor, so it posts to the Looper of the thread
     * that called init, and the runner runs on that thread.
     */
    private Handler mCurrencyHandler;
    /**
     * Position in sTimerData for the next poll. It stays between 0 and sTimerData.length-1.
     */
    private int mTimerIndex = 0;
    /**
     * True from showing the offerwall until it closes or fails to show. onPause reads it so the
     * SDK is not paused while the offerwall is in front.
     */
    private boolean mOfferwallVisible;
    
    /**
     * Each run asks the SDK for credits. If the SDK answers through onOfferwallAdCredited or
     * onGetOfferwallCreditsFailed, both schedule the next run, so polling continues at the capped
     * interval once it has started, until dispose.
     */
    private Runnable mCurrencyRunner = new Runnable()
    {
        @Override
        public void run()
        {
            // Returns nothing here; the answer arrives through onOfferwallAdCredited or
            // onGetOfferwallCreditsFailed, and each of those posts the next run.
            IronSource.getOfferwallCredits();
        }
    };
    
    /**
     * Constructs the backend module from the given backend data.
     * 
     * @param moduleIdentifier
     *            The module ID.
     */
    public VirtualCurrencyBackendSupersonic(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
        
        // reading the generic settings
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        // Defaults to null so the check below can tell that the key is missing.
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
        mApplicationName = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_NAME, backendData, null);
        // Must be assigned before the check below, because getUserIdentifier reads the test mode
        // flag. In test mode the user identifier is a fixed non-empty string, so that part of the
        // check passes.
        mEnableTestMode = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, backendData, false);
        // Rejects a null application identifier or an empty user identifier. The message below
        // names each cause that applies.
        if(mApplicationIdentifier == null || getUserIdentifier().length() == 0)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): ctor()\n");
            buffer.append("    ERROR creating the plugin");
            if(mApplicationIdentifier == null || mApplicationIdentifier.length() == 0)
            {
                buffer.append("\n    Missing application identifier");
                buffer.append(", use ").append(BACKEND_KEY_APPLICATION_IDENTIFIER).append(" to specifiy a correct identifier");
            }
            if(getUserIdentifier().length() == 0)
            {
                buffer.append("\n    Missing user identifier");
                buffer.append(", there was an error creating or retrieving the user identifier");
            }
            FrameworkWrapper.logError(buffer.toString());
            // Throwing here means no module exists without the identifiers that init passes to the
            // SDK.
            throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Supersonic module: " + mModuleIdentifier);
        }
    }

    /**
     * Initializes the plugin
     */
    @Override
    public void init()
    {
        mOfferwallVisible = false;
        mCurrencyHandler = new Handler();
        
        // Any exception from registration or SDK setup is caught and dropped. The method goes on
        // and still prints its debug log.
        try
        {
            PluginRegistry.registerActivityLifecycleListener(this);
            // Set on the shared config object before IronSource.init runs, so the SDK starts with
            // it.
            SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
            if(mEnableTestMode)
            {
                //TEST
                Map<String, String> params = new HashMap<String, String>();
	            // Test mode only: a custom offerwall parameter that asks for demo campaigns.
	            params.put("demoCampaigns", "1");	// receive demo campaigns
	            SupersonicConfig.getConfigObj().setOfferwallCustomParams(params);
	            //END Test
            }
            
            // The listener and the user id are set before init, so the SDK has both when it
            // starts.
            IronSource.setOfferwallListener(this);
            IronSource.setUserId(getUserIdentifier());
            IronSource.init(FrameworkWrapper.getActivity(), mApplicationIdentifier, IronSource.AD_UNIT.OFFERWALL);
        }
        catch(Exception ex)
        {           
        }
        
        if(mEnableDebugLogs)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): init()\n");
            buffer.append("    Application ID: ").append(mApplicationIdentifier).append("\n");
            buffer.append("    Application Name: ").append(mApplicationName).append("\n");
            buffer.append("    User ID: ").append(getUserIdentifier()).append("\n");
            buffer.append("    TestMode: ").append(mEnableTestMode).append("\n");
            buffer.append("    SDK Version: ").append(IronSourceUtils.getSDKVersion()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
    }
    
    /**
     * Cleans up the plugin
     */
    @Override
    public void dispose()
    {
        if(mEnableDebugLogs)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): dispose()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
        PluginRegistry.unregisterActivityLifecycleListener(this);
        // Removes any pending poll. Without this, the credit callbacks would keep reposting the
        // runner after dispose. The handler comes from init, so dispose expects init to have run
        // first.
        mCurrencyHandler.removeCallbacks(mCurrencyRunner);
    }
    
    /**
     * Requests the offers from backend
     */
    @Override
    public void requestOffers()
    {
        if(mEnableDebugLogs)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): requestOffers()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
        
        // When no offerwall is available, the manager gets a closed event right away, so a caller
        // waiting for the close is not left waiting.
        if(IronSource.isOfferwallAvailable())
        {
            // Set before showing, so the pause that the offerwall causes does not pause the SDK.
            mOfferwallVisible = true;
            IronSource.showOfferwall();
        }
        else
        {
            VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
        }
    }

    /**
     * Requests a currency update from the backend server
     */
    @Override
    public void requestCurrencyUpdate()
    {
        if(mEnableDebugLogs)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): requestCurrencyUpdate()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
        
        // Resets the backoff, so the first poll comes after the shortest delay, 5 seconds.
        mTimerIndex = 0;
        scheduleCurrencyUpdate(false);
    }
    
    /**
     * Schedules the runner to perform the update
     * @param updateTimer
     */
    private void scheduleCurrencyUpdate(boolean updateTimer)
    {
        // Advances the delay only when asked, and never past the last entry. For example, index 2
        // becomes 3, giving 300 * 1000 = 300000 ms; at index 3 it stays at 3.
        if(updateTimer && mTimerIndex<sTimerData.length-1)
        {
            ++mTimerIndex;
        }
        // A run still waiting is replaced, so calling this while a poll is pending leaves one run
        // queued.
        mCurrencyHandler.removeCallbacks(mCurrencyRunner);
        // Converts seconds to milliseconds for postDelayed.
        mCurrencyHandler.postDelayed(mCurrencyRunner, sTimerData[mTimerIndex]*1000);     
    }
    
    /**
     * Gets unique user id for ad network
     */
    private String getUserIdentifier()
    {
        // Only logs a warning; the identifier is returned on any thread.
        if(mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread())
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): getUserIdentifier()\n");
            buffer.append("    WARNING: Method should be called on the main UI thread");
            FrameworkWrapper.logWarning(buffer.toString());
        }
        
        // Test mode uses a fixed id; otherwise the framework's installation id is used.
        return mEnableTestMode ? "TestUser" : FrameworkWrapper.getUniqueInstallationID();
    }

    
    //--- IActivityLifecycleListener ---
    @Override
    public void onCreate()
    {
    }
    
    @Override
    public void onStart()
    {
    }
    
    @Override
    public void onRestart()
    {
    }

    @Override
    public void onResume()
    {
    	// Every resume is passed to the SDK, while pauses are filtered by mOfferwallVisible.
    	IronSource.onResume(FrameworkWrapper.getActivity());
    }
    
    @Override
    public void onPause()
    {
        // Skips the SDK pause while the offerwall is showing, so leaving the game activity for the
        // offerwall does not pause the SDK.
        if(!mOfferwallVisible)
        {
        	IronSource.onPause(FrameworkWrapper.getActivity());
        }
    }

    @Override
    public void onStop()
    {
    }
    
    @Override
    public void onDestroy()
    {
    }
    
    //--- OfferwallListener ---

	@Override
	public void onOfferwallAvailable(boolean isAvailable) {
		// Only logs the flag and does not store it; requestOffers asks the SDK directly each time.
		if(mEnableDebugLogs)
        {
			StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallAvailable()\n");
			buffer.append("    Error Code: ").append(isAvailable).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
        }
	}

	@Override
	public void onOfferwallOpened() {
		if(mEnableDebugLogs)
        {
			StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallOpened()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
        }
	}

	@Override
	public void onOfferwallShowFailed(IronSourceError ironSourceError) {
		if(mEnableDebugLogs)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallShowFail()");
            if(ironSourceError != null)
            {
            	buffer.append("\n    Error Code: ").append(ironSourceError.getErrorCode());
            	buffer.append("\n    Error Message: ").append(ironSourceError.getErrorMessage());
            }
            buffer.append("\n    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
		// The offerwall did not show, so the SDK may pause again and the caller hears it closed.
		mOfferwallVisible = false;
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}

	@Override
	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
		if(mEnableDebugLogs)
        {
			StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallAdCredited()\n");
			buffer.append("    Credits: ").append(credits).append("\n");
			buffer.append("    TotalCredits: ").append(totalCredits).append("\n");
			buffer.append("    TotalCreditsFlag: ").append(totalCreditsFlag).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
        }
		
        // Schedules the next poll with a longer delay before the credits are passed on.
        scheduleCurrencyUpdate(true);
		
		// A report of zero or fewer credits is not forwarded to the manager.
		if(credits > 0)
		{
			VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, credits);
		}
		// Returns true in every case, including when no credits are forwarded.
		return true;
	}

	@Override
	public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
		if(mEnableDebugLogs)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onGetOfferwallCreditsFail()");
            if(ironSourceError != null)
            {
            	buffer.append("\n    Error Code: ").append(ironSourceError.getErrorCode());
            	buffer.append("\n    Error Message: ").append(ironSourceError.getErrorMessage());
            }
            buffer.append("\n    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }
        // A failed query also backs off, so repeated failures settle at the 300 second delay.
        scheduleCurrencyUpdate(true);
	}

	@Override
	public void onOfferwallClosed() {
		if(mEnableDebugLogs)
        {
			StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallClosed()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
        }
		
		// The flag is cleared before the manager is told, so later pauses reach the SDK again.
		mOfferwallVisible = false;
        VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
        
        // the user might have watched some video in the offerwall - request an update of the currency.
        // Wait some additional time (5s) to let the server update the values before doing the request.
        requestCurrencyUpdate();
	}
}
