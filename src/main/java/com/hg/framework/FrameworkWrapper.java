/*
 * Static helpers that the backends share. They give access to the running activity and its
 * resources, a lasting installation id, typed reads of backend configuration strings with
 * defaults, thread details for log lines, and logging under one tag. startup() hands on to the
 * platform start-up.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.UUID;

/**
 * Java side of the framework: start-up, the running activity, backend properties and logging.
 */
public class FrameworkWrapper {

	private static final String LOG_TAG = "HG-Framework";

	private static final String PREFERENCES_NAME = "hg.framework";
	private static final String PREFERENCE_INSTALLATION_ID = "unique.installation.id";

	public static void startup() {
		FrameworkWrapperPlatform.startup();
	}

	/** The running game activity */
	public static Activity getActivity() {
		// Returns whatever Application.getInstance() returns. Every helper here that uses the
		// activity depends on it.
		return Application.getInstance();
	}

	public static String getPackageName() {
		return getActivity().getPackageName();
	}

	public static DisplayMetrics getDisplayMetrics() {
		return getActivity().getResources().getDisplayMetrics();
	}

	/**
	 * A random id, created on the first call and kept in the preferences, so it stays the same
	 * across starts.
	 */
	public static String getUniqueInstallationID() {
		final SharedPreferences prefs = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFERENCE_INSTALLATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit() writes synchronously, so the id is stored before it is returned. Later
			// calls read this id back instead of making a new one.
			prefs.edit().putString(PREFERENCE_INSTALLATION_ID, id).commit();
		}
		return id;
	}

	public static boolean getBooleanProperty(String key, HashMap<String, String> backendData, boolean defaultValue) {
		final String value = backendData.get(key);
		// The value is trimmed, then parsed. Only 'true' in any letter case gives true, so ' TRUE
		// ' is true. 'yes' or '1' gives false, not the default, because only a missing key gives
		// the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static String getStringProperty(String key, HashMap<String, String> backendData, String defaultValue) {
		final String value = backendData.get(key);
		// An empty value is returned as it is. Only a missing key gives the default.
		return value == null ? defaultValue : value;
	}

	/** A value that is not a number gives the default. */
	public static int getIntegerProperty(String key, HashMap<String, String> backendData, int defaultValue) {
		final String value = backendData.get(key);
		if (value != null) {
			try {
				// ' 42 ' gives 42. '4.2' or an empty string logs a warning and falls through to
				// the default.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				logWarning("Property " + key + " is not a number: " + value);
			}
		}
		return defaultValue;
	}

	public static String getThreadInfo() {
		final Thread thread = Thread.currentThread();
		// Gives the thread name, then its id in parentheses, then ' main' when the call runs on
		// the main looper's thread.
		return thread.getName() + " (" + thread.getId() + ")" + (isRunningOnMainThread() ? " main" : "");
	}

	public static boolean isRunningOnMainThread() {
		// A thread without a looper gets null here, so the result is false for it.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void logDebug(String message) {
		Log.d(LOG_TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(LOG_TAG, message);
	}

	public static void logWarning(String message) {
		Log.w(LOG_TAG, message);
	}

	public static void logError(String message) {
		Log.e(LOG_TAG, message);
	}
}
