/*
 * Interstitial backend in which every call does nothing and isInterstitialReady() always returns
 * false.
 */
package com.hg.framework.dummy;

import com.hg.framework.manager.InterstitialBackend;

import java.util.HashMap;

/**
 * Interstitial backend for builds without ads: no interstitial is ever ready.
 */
public class InterstitialBackendDummy implements InterstitialBackend
{
    public InterstitialBackendDummy(String moduleIdentifier, HashMap<String, String> backendData) { }

    @Override
    public void init() { }

    @Override
    public void dispose() { }

    /**
     * No request is made and no event follows.
     */
    @Override
    public void requestInterstitial() { }

    @Override
    public boolean isInterstitialReady()
    {
        // Always false. showInterstitial() does nothing either.
        return false;
    }

    @Override
    public void showInterstitial() { }
}
