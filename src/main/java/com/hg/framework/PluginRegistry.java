package com.hg.framework;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the activity results and lifecycle calls of the game activity on to the framework plugins.
 * Each result listener registration gets its own request code, which is free again once it is
 * unregistered.
 */
public class PluginRegistry {

	/** First request code handed out; codes below are left to the game. */
	private static final int FIRST_REQUEST_CODE = 0x1000;

	private static final HashMap<Integer, IActivityResultListener> sResultListeners = new HashMap<Integer, IActivityResultListener>();
	private static final List<IActivityLifecycleListener> sLifecycleListeners = new CopyOnWriteArrayList<IActivityLifecycleListener>();

	/** @return the request code to start activities with, for results that go to this listener */
	public static synchronized int registerActivityResultListener(IActivityResultListener listener) {
		int requestCode = FIRST_REQUEST_CODE;
		while (sResultListeners.containsKey(requestCode)) {
			requestCode++;
		}
		sResultListeners.put(requestCode, listener);
		return requestCode;
	}

	public static synchronized void unregisterActivityResultListener(int requestCode) {
		sResultListeners.remove(requestCode);
	}

	public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		if (!sLifecycleListeners.contains(listener)) {
			sLifecycleListeners.add(listener);
		}
	}

	public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
		sLifecycleListeners.remove(listener);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		final IActivityResultListener listener;
		synchronized (PluginRegistry.class) {
			listener = sResultListeners.get(requestCode);
		}
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onStart() {
		for (IActivityLifecycleListener listener : sLifecycleListeners) listener.onStart();
	}

	public static void onStop() {
		for (IActivityLifecycleListener listener : sLifecycleListeners) listener.onStop();
	}

	public static void onPause() {
		for (IActivityLifecycleListener listener : sLifecycleListeners) listener.onPause();
	}

	public static void onResume() {
		for (IActivityLifecycleListener listener : sLifecycleListeners) listener.onResume();
	}

	public static void onRestart() {
		for (IActivityLifecycleListener listener : sLifecycleListeners) listener.onRestart();
	}

	public static void onDestroy() {
		for (IActivityLifecycleListener listener : sLifecycleListeners) listener.onDestroy();
	}
}
