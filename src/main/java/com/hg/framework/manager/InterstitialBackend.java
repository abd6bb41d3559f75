package com.hg.framework.manager;

/** Backend of an {@link InterstitialManager} module */
public interface InterstitialBackend extends ModuleBackend {

	void requestInterstitial();

	boolean isInterstitialReady();

	void showInterstitial();
}
