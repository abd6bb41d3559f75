package com.hg.framework.manager;

/** Backend of a {@link VirtualCurrencyManager} module: an offer wall */
public interface VirtualCurrencyBackend extends ModuleBackend {

	void requestOffers();

	void requestCurrencyUpdate();
}
