package com.hg.framework.listener;

import com.hg.framework.manager.billing.BillingError;

/** Events of the {@link com.hg.framework.manager.BillingManager} modules */
public interface IBillingBackendListener {

	void onRequestPurchaseSuccess(String moduleIdentifier, String productId, int quantity);

	void onRequestPurchaseFailure(String moduleIdentifier, String productId, BillingError errorCode);

	void onTransactionRestored(String moduleIdentifier, String productId, int quantity);

	/** all item information has been received */
	void onReceivedItemInformation(String moduleIdentifier);

	void onInAppPurchaseSupported(String moduleIdentifier, boolean isSupported);

	/** the information of one item */
	void onCreateNativeItemInformation(String moduleIdentifier, String productId, String title, String price);
}
