/*
 * Sends analytics hits to Google Analytics. The constructor reads the debug flag and the tracking
 * id from the backend data, and it throws if the id is missing. init() then creates a tracker for
 * that id from the running activity, and dispose() drops the tracker again. Each view or event
 * call builds one hit and sends it, but only while a tracker exists. Calls made before init() or
 * after dispose() are ignored without any error.
 */
package com.hg.framework;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hg.framework.manager.AnalyticsBackend;

import java.util.HashMap;

/**
 * Analytics on Google Analytics: page views and events go to the tracker of the configured id.
 */
public class AnalyticsBackendGoogle implements AnalyticsBackend
{
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "google.debug.logs";
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "google.application.identifier";

	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mApplicationIdentifier;

	/**
	 * Null until init() and null again after dispose(). Every send method checks it first and does
	 * nothing while it is null.
	 */
	private Tracker mTracker;

	public AnalyticsBackendGoogle(String moduleIdentifier, HashMap<String, String> backendData)
	{
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		// Null when the key is absent, so the check below can turn a missing id into a failed
		// construction.
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		if (mApplicationIdentifier == null)
		{
			FrameworkWrapper.logError("AnalyticsBackendGoogle(" + mModuleIdentifier + "): ctor()\n    ERROR creating the plugin\n    Missing application identifier, use "
					+ BACKEND_KEY_APPLICATION_IDENTIFIER + " to set the tracking id");
			// Construction stops here, so every built instance has a tracking id for init() to
			// use.
			throw new IllegalArgumentException("Failed to create AnalyticsBackend-Google module: " + mModuleIdentifier);
		}
	}

	@Override
	public void init()
	{
		// The running game activity serves as the context for the GoogleAnalytics singleton. Each
		// call to init() makes a new tracker and replaces the old one.
		mTracker = GoogleAnalytics.getInstance(FrameworkWrapper.getActivity()).newTracker(mApplicationIdentifier);
		if (mEnableDebugLogs)
			FrameworkWrapper.logDebug("AnalyticsBackendGoogle(" + mModuleIdentifier + "): init()\n    Tracking id: " + mApplicationIdentifier);
	}

	@Override
	public void dispose()
	{
		mTracker = null;
	}

	@Override
	public void enterView(String viewName)
	{
		if (mTracker == null)
			return;
		// The screen name is set on the tracker itself, so it stays in place for later hits from
		// this tracker until the next enterView() call.
		mTracker.setScreenName(viewName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void logEvent(String eventName)
	{
		// A plain event uses its name as both the category and the action. It carries no label and
		// no value.
		if (mTracker != null)
			mTracker.send(new HitBuilders.EventBuilder().setCategory(eventName).setAction(eventName).build());
	}

	@Override
	public void logEventWithParameters(String category, String action, String label)
	{
		if (mTracker != null)
			mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	@Override
	public void logEventWithParametersAndValue(String category, String action, String label, int value)
	{
		// Builds the same hit as the three-string form, with the int value added to it.
		if (mTracker != null)
			mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}
}
