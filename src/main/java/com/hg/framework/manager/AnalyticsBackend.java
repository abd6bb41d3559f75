/*
 * Takes page views and events for one analytics module; AnalyticsManager forwards each of its
 * logging calls here after looking up the module.
 */
package com.hg.framework.manager;

/** Backend of an {@link AnalyticsManager} module */
public interface AnalyticsBackend extends ModuleBackend {

	void enterView(String viewName);

	void logEvent(String eventName);

	void logEventWithParameters(String category, String action, String label);

	void logEventWithParametersAndValue(String category, String action, String label, int value);
}
