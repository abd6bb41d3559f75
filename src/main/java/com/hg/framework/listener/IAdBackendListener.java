/*
 * Callbacks through which ad modules report, by module identifier, ad request results, presenting
 * and dismissing an ad, leaving the app, and presses of the remove-ad button.
 */
package com.hg.framework.listener;

import com.hg.framework.manager.AdError;

/** Events of the {@link com.hg.framework.manager.AdManager} modules */
public interface IAdBackendListener {

	void onPressRemoveAdButton(String moduleIdentifier);

	void onPresentAd(String moduleIdentifier);

	void onLeaveApplication(String moduleIdentifier);

	void onRequestAdSuccess(String moduleIdentifier);

	/**
	 * errorCode gives the reason for the failure, for example NO_FILL from the dummy ad backend.
	 */
	void onRequestAdFailure(String moduleIdentifier, AdError errorCode);

	void onDismissAd(String moduleIdentifier);
}
