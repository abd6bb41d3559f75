package com.hg.framework.manager;

/** Backend of an {@link AdManager} module: a banner ad */
public interface AdBackend extends ModuleBackend {

	void requestAd();

	float getAdWidth();

	float getAdHeight();

	void setAdVisibility(boolean visible);

	void startRemoveAdButtonAnimation();

	void stopRemoveAdButtonAnimation(boolean resetButton);
}
