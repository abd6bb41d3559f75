package com.hg.framework.listener;

/** Events of the {@link com.hg.framework.manager.VirtualCurrencyManager} modules */
public interface IVirtualCurrencyBackendListener {

	void onCurrencyUpdate(String moduleIdentifier, int deltaCoins);

	void onOfferwallClosed(String moduleIdentifier);
}
