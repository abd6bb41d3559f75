/*
 * Ad backend that answers every ad request with a NO_FILL failure. It reports a size of zero and
 * does nothing on every other call.
 */
package com.hg.framework.dummy;

import com.hg.framework.manager.AdBackend;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;

import java.util.HashMap;

/**
 * Ad backend for builds without ads: it never has an ad to show.
 */
public class AdBackendDummy implements AdBackend
{
    /**
     * Kept only to name this module in the failure event.
     */
    private final String mModuleIdentifier;

    public AdBackendDummy(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
    }

    @Override
    public void init() { }

    @Override
    public void dispose() { }

    @Override
    public void requestAd()
    {
        // Fires at once on the calling thread, so listeners get the failure before requestAd()
        // returns.
        AdManager.fireOnRequestAdFailure(mModuleIdentifier, AdError.NO_FILL);
    }

    @Override
    public float getAdWidth()
    {
        // Width and height are both 0, because no ad ever exists.
        return 0;
    }

    @Override
    public float getAdHeight()
    {
        return 0;
    }

    @Override
    public void setAdVisibility(boolean visible) { }

    @Override
    public void startRemoveAdButtonAnimation() { }

    @Override
    public void stopRemoveAdButtonAnimation(boolean resetButton) { }
}
