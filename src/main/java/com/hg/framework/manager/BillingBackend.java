package com.hg.framework.manager;

/** Backend of a {@link BillingManager} module: in-app purchases */
public interface BillingBackend extends ModuleBackend {

	void requestInAppPurchaseSupported();

	void requestItemInformation();

	void requestPurchase(String itemIdentifier);
}
