/*
 * Forwards the game's view and event logging to analytics modules by identifier. It has no
 * listeners, because none of these calls reports anything back. An unknown identifier is logged by
 * the registry and the event is dropped rather than queued, so anything logged before create or
 * after dispose is lost.
 */
package com.hg.framework.manager;

import java.util.HashMap;

/** Analytics modules: page views and events */
public class AnalyticsManager {

	private static final ModuleRegistry<AnalyticsBackend> sModules = new ModuleRegistry<AnalyticsBackend>("AnalyticsManager", AnalyticsBackend.class);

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

	public static void enterView(String moduleIdentifier, String viewName) {
		final AnalyticsBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.enterView(viewName);
	}

	public static void logEvent(String moduleIdentifier, String eventName) {
		final AnalyticsBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.logEvent(eventName);
	}

	public static void logEventWithParameters(String moduleIdentifier, String category, String action, String label) {
		final AnalyticsBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.logEventWithParameters(category, action, label);
	}

	/**
	 * The value and the three strings reach the backend exactly as given, with no checks here.
	 */
	public static void logEventWithParametersAndValue(String moduleIdentifier, String category, String action, String label, int value) {
		final AnalyticsBackend backend = sModules.get(moduleIdentifier);
		if (backend != null) backend.logEventWithParametersAndValue(category, action, label, value);
	}
}
