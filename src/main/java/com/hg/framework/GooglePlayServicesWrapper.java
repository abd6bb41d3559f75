/*
 * Shares one Google Play games session among several clients. The first getInstance call builds a
 * GameHelper from the static client flags, registers this object for activity results and
 * lifecycle events, and starts the helper. Clients join through attachClient and leave through
 * detachClient, and each GameHelper callback is passed on to every attached listener in attach
 * order. Activity results and start/stop events go to the helper while it exists. When the last
 * client detaches, the helper is stopped, the registrations are dropped and the singleton is
 * cleared, so the next getInstance builds a fresh one.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;

import com.google.games.GameHelper;
import com.google.games.GameHelper.GameHelperListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The GooglePlayServicesWrapper handles the communication with the Google Games Services API.<br>
 * This wrapper manages an initialization of the {@link GameHelper} instance for all clients of the Games SDK.
 */
class GooglePlayServicesWrapper implements GameHelperListener, IActivityLifecycleListener, IActivityResultListener {

	/**
	 * Created lazily by getInstance and reset to null by dispose.
	 */
	private static GooglePlayServicesWrapper instance = null;

    public static final String BACKEND_KEY_GAME_API = "googleplay.request.game.api";
    public static final String BACKEND_KEY_CLOUD_API = "googleplay.request.cloud.api";

	/**
	 * Read only in init, so these flags must be set before the first getInstance call; a later
	 * change has no effect until the singleton is disposed and rebuilt.
	 */
	public static boolean hasGamesClient = false;
	public static boolean hasCloudClient = false;

	
	/**
	 * Null before init and after dispose; the result and lifecycle callbacks check for that.
	 */
	private GameHelper game_helper = null;		
	private List<GameHelperListener> listeners = new ArrayList<GameHelperListener>();
	/**
	 * Request codes handed out by the plugin registry and passed to GameHelper; dispose uses them
	 * to unregister.
	 */
	private int handleErrorResultCode = 0;
	private int unusedResultCode = 0;
	
	// =====================================================================================
    // Singleton    
	// =====================================================================================
	
	/**
	 * Retrieves the singleton instance of the GooglePlayServicesWrapper. 
	 * @return The GooglePlayServicesWrapper instance.
	 */
	public static GooglePlayServicesWrapper getInstance() {
		// instance is assigned before init runs, so anything reached from init that calls
		// getInstance gets this same object rather than building a second one.
		if (instance == null) {
			instance = new GooglePlayServicesWrapper();
			instance.init();
		}
		
		return instance;
	}
	
	private GooglePlayServicesWrapper() {
	}	
	
	// =====================================================================================
    // Helper    
	// =====================================================================================
	
    private void init() {
    	int request_clients = 0;
    	Activity activity = FrameworkWrapper.getActivity();
    	
		// GameHelper client flags: games client
		if (hasGamesClient) request_clients |= 1;					
		// GameHelper client flags: cloud save clients
    	if (hasCloudClient) request_clients |= 4 | 8;
    	    	    	    	
    	// Registering the same object twice yields two request codes, both stored and handed to
    	// GameHelper.
    	handleErrorResultCode = PluginRegistry.registerActivityResultListener(this);
    	unusedResultCode = PluginRegistry.registerActivityResultListener(this);    	
    	PluginRegistry.registerActivityLifecycleListener(this);
    	
		// The helper is started right away instead of waiting for the activity's next onStart, so
		// a client attaching to an already running activity gets a started helper.
		game_helper = new GameHelper (activity, request_clients, handleErrorResultCode, unusedResultCode);		
		game_helper.setup(this);
		game_helper.onStart(activity);
    }
    
    /**
     * Called only from detachClient, once no listeners remain.
     */
    private void dispose() {
		if (game_helper != null) {
			game_helper.onStop();
			game_helper = null;
		}
		
		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterActivityResultListener(handleErrorResultCode);
		PluginRegistry.unregisterActivityResultListener(unusedResultCode);
		    	
    	instance = null;
    }
    
    // =====================================================================================
    // Getters    
	// =====================================================================================
    
    /**
     * Retrieves the result code that is used for handling errors when communicating with Google Play Services.
     * @return The error result code.
     */
    public int getHandleErrorResultCode () {
    	return handleErrorResultCode;
    }
    
    /**
     * Retrieves the result code that is to be used for the activity result callback.
     * @return The result code that is to be used for the activity result callback.
     */
    int getUnusedResultCode () {
    	return unusedResultCode;
    }
    
	// =====================================================================================
    // Methods 
	// =====================================================================================    
    
    GameHelper attachClient (GameHelperListener listener) {
    	// A client attaching after sign-in has completed gets onSignInSucceeded immediately,
    	// because that event was already delivered to the earlier listeners.
    	if (game_helper.isSignedIn()) listener.onSignInSucceeded(game_helper);
    	listeners.add(listener);
    	return game_helper;
    }
    
    void detachClient (GameHelperListener listener) {
    	listeners.remove(listener);
    	// Dispose also runs if the removed listener was never attached but the list is empty;
    	// afterwards the GameHelper returned by attachClient is stopped and no longer driven by
    	// this wrapper.
    	if (listeners.size() == 0) dispose();
    }	
    
	// =====================================================================================
    // GameHelperListener 
	// =====================================================================================
	
	@Override
	public void onSignInSucceeded (GameHelper helper) {
		for (GameHelperListener listener : listeners) listener.onSignInSucceeded(helper);
	}
	
	@Override
	public void onSignInFailed () {
		for (GameHelperListener listener : listeners) listener.onSignInFailed();
	}
	
	@Override
	public void onSignOut () {
		// Listeners get onPlayServicesWillStop before onSignOut.
		onPlayServicesWillStop();
		for (GameHelperListener listener : listeners) listener.onSignOut();
	}
	
	@Override
	public void onClosedUI() {
		for (GameHelperListener listener : listeners) listener.onClosedUI();
	}

	@Override
	public void onPlayServicesWillStop () {
		for (GameHelperListener listener : listeners) listener.onPlayServicesWillStop();
	}	
    
	// =====================================================================================
    // IActivityResultListener    
    // =====================================================================================	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After dispose the helper is gone and results are dropped.
		if (game_helper != null) game_helper.onActivityResult(requestCode, resultCode, data);
    }
    
	// =====================================================================================
    // IActivityLifecycleListener    
	// =====================================================================================	
    
	@Override public void onCreate() { }
	/**
	 * Restarts the helper with the current activity after onStop stopped it.
	 */
	@Override public void onStart() { if (game_helper != null) game_helper.onStart(FrameworkWrapper.getActivity()); }
	@Override public void onRestart() { }
	@Override public void onResume() { }
	@Override public void onPause() { }
	@Override 
	public void onStop() {
		if (game_helper != null) {
			// Listeners are warned while the helper is still running, before game_helper.onStop.
			onPlayServicesWillStop();
			game_helper.onStop();
		}
	}
	@Override public void onDestroy() { }
    
    // =====================================================================================
}
