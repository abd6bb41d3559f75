/*
 * Gives the game static calls into banner ad modules, each kept by module identifier in one
 * ModuleRegistry, and passes ad request failures on to registered listeners. A module must be
 * created before init or any ad call can find it. A call for an identifier that was never created,
 * failed to build or was disposed is logged by the registry and then does nothing, and the size
 * getters return 0 for it.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.IAdBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Banner ad modules */
public class AdManager {

	private static final ModuleRegistry<AdBackend> sModules = new ModuleRegistry<AdBackend>("AdManager", AdBackend.class);
	/**
	 * addIfAbsent keeps each listener once, compared by equals, so registering twice still gives
	 * one call per event. Iteration runs over a snapshot, so a listener may unregister itself
	 * while an event is being fired.
	 */
	private static final CopyOnWriteArrayList<IAdBackendListener> sListeners = new CopyOnWriteArrayList<IAdBackendListener>();

	public static void configure(int callbackIndex) {
		sModules.configure(callbackIndex);
	}

	public static void create(String moduleIdentifier, String backendClassName, HashMap<String, String> backendData) {
		sModules.create(moduleIdentifier, backendClassName, backendData);
	}

	public static void init(String moduleIdentifier) {
		sModules.init(moduleIdentifier);
	}

	public static void dispose(String moduleIdentifier) {
		sModules.dispose(moduleIdentifier);
	}

	public static void registerBackendListener(IAdBackendListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(IAdBackendListener listener) {
		sListeners.remove(listener);
	}

	public static void requestAd(String moduleIdentifier) {
		final AdBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.requestAd();
	}

	public static float getAdWidth(String moduleIdentifier) {
		final AdBackend backend = sModules.get(moduleIdentifier);
		return backend != null ? backend.getAdWidth() : 0;
	}

	public static float getAdHeight(String moduleIdentifier) {
		final AdBackend backend = sModules.get(moduleIdentifier);
		return backend != null ? backend.getAdHeight() : 0;
	}

	public static void setAdVisibility(String moduleIdentifier, boolean visible) {
		final AdBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.setAdVisibility(visible);
	}

	public static void startRemoveAdButtonAnimation(String moduleIdentifier) {
		final AdBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.startRemoveAdButtonAnimation();
	}

	public static void stopRemoveAdButtonAnimation(String moduleIdentifier, boolean resetButton) {
		final AdBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.stopRemoveAdButtonAnimation(resetButton);
	}

	public static void fireOnRequestAdFailure(String moduleIdentifier, AdError errorCode) {
		// Listeners are called in registration order. One that throws ends the loop, so the
		// listeners after it miss this failure.
		for (IAdBackendListener listener : sListeners) listener.onRequestAdFailure(moduleIdentifier, errorCode);
	}
}
