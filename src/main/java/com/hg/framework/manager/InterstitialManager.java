/*
 * Passes interstitial ad calls to modules by identifier. It has no listeners, so readiness is
 * learned only by polling isInterstitialReady. An identifier that was not created or was already
 * disposed is logged by the registry, and requests for it then do nothing.
 */
package com.hg.framework.manager;

import java.util.HashMap;

/** Interstitial ad modules */
public class InterstitialManager {

	private static final ModuleRegistry<InterstitialBackend> sModules = new ModuleRegistry<InterstitialBackend>("InterstitialManager", InterstitialBackend.class);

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

	public static void requestInterstitial(String moduleIdentifier) {
		final InterstitialBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.requestInterstitial();
	}

	public static boolean isInterstitialReady(String moduleIdentifier) {
		final InterstitialBackend backend = sModules.get(moduleIdentifier);
		// Returns false both for an unknown module and for one that is not ready, so callers can't
		// tell the two apart from the result.
		return backend != null && backend.isInterstitialReady();
	}

	public static void showInterstitial(String moduleIdentifier) {
		final InterstitialBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.showInterstitial();
	}
}
