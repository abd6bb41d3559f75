/*
 * Provides a virtual-currency backend on the Fyber SDK. The constructor reads and validates its
 * configuration. init starts the shared SDK through SponsorpayManager, creates the Handler and
 * obtains an activity request code, so it must run before any other call. requestOffers asks for
 * an offer wall; onAdAvailable launches it with that request code, and its result in
 * onActivityResult starts a currency poll and reports the wall closed. Each poll's callback
 * reschedules currencyRunner through scheduleCurrencyUpdate and forwards positive coin deltas to
 * VirtualCurrencyManager. dispose releases the SDK reference, unregisters the listener and cancels
 * any waiting poll.
 */
package com.hg.framework;

import android.content.Intent;
import android.os.Handler;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.util.HashMap;

public class VirtualCurrencyBackendSponsorpay implements VirtualCurrencyBackend, IActivityResultListener, RequestCallback {
	
	/**
	 * Poll delays in seconds. The index moves up one entry per successful poll until it reaches
	 * the last entry, 300. A failed poll keeps the current delay.
	 */
	private static final int[] sTimerData = { 1, 10, 30, 60, 120, 300 };
	/**
	 * Index into sTimerData, kept in the range 0 to 5. requestCurrencyUpdate resets it to 0.
	 */
	private int mTimerIndex = 0;
	
	private final String mModuleIdentifier;

	/**
	 * Created in init. A Handler built with no arguments uses the Looper of the thread that calls
	 * init, so polls run on that thread.
	 */
	private Handler mCurrencyHandler;

	// configuration keys used in the backendData map passed during construction
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";

	private final boolean mEnableDebugLogs;

	private final String mApplicationIdentifier;
	private final String mApplicationSecret;

	/**
	 * Assigned by PluginRegistry in init. It is used both to launch the offer wall and to pick out
	 * that wall's result in onActivityResult.
	 */
	private int mCurrencyRequestCode;

	/**
	 * Posted on mCurrencyHandler. Every response, success or error, schedules the next poll, so
	 * once started the loop keeps running until dispose.
	 */
	private Runnable currencyRunner = new Runnable() {
		@Override
		public void run() {
			// Builds a new requester for each poll and passes mCurrencyCallback, so every answer
			// ends in scheduleCurrencyUpdate.
			VirtualCurrencyRequester.create(mCurrencyCallback).request(FrameworkWrapper.getActivity());
		}
	};

	private VirtualCurrencyCallback mCurrencyCallback = new VirtualCurrencyCallback() {
		
		// The request itself could not be made. Passing false keeps the current delay, so the
		// retry waits as long as the last poll did.
		@Override
		public void onRequestError(RequestError requestError) {
			if (mEnableDebugLogs) {
				final StringBuilder buffer = new StringBuilder();
				buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onVirtualCurrencyRequestError()\n");
				buffer.append("    Response: ").append(requestError.getDescription()).append("\n");
				buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(buffer.toString());
			}
			// if the request failed, we try again until the update is successful
			scheduleCurrencyUpdate(false);
        }
		
		@Override
        public void onSuccess(VirtualCurrencyResponse response) {
			if (mEnableDebugLogs) {
				final StringBuilder buffer = new StringBuilder();
				buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onVirtualCurrencySuccess()\n");
				buffer.append("    Coins: ").append(response.getDeltaOfCoins()).append("\n");
				buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(buffer.toString());
			}
			// The SDK gives the delta as a double, rounded up here. For example 2.1 becomes 3, 0.4
			// becomes 1 and -1.5 becomes -1. Because of the check below, only results above zero
			// reach VirtualCurrencyManager.
			final int coinDelta = (int)Math.ceil(response.getDeltaOfCoins());
			if (coinDelta > 0)
			{
			    VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, coinDelta);
			}
			// On success of the transaction, we start the next timer
			scheduleCurrencyUpdate(true);
		}
		
		// The server answered with an error. This is handled like onRequestError: the poll is
		// rescheduled without moving the delay index.
		@Override
        public void onError(VirtualCurrencyErrorResponse response) {
			if (mEnableDebugLogs) {
				final StringBuilder buffer = new StringBuilder();
				buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onVirtualCurrencyError()\n");
				buffer.append("    Response: ").append(response.getErrorMessage()).append("\n");
				buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(buffer.toString());
			}
			// if the request failed, we try again until the update is successful
			scheduleCurrencyUpdate(false);
		}

	};

	/**
	 * Debug logging defaults to false. If the ID or the token is missing, every missing key is
	 * logged and the constructor throws, so an instance never exists without both values.
	 */
	public VirtualCurrencyBackendSponsorpay(String moduleIdentifier, HashMap<String, String> backendData) {
		mModuleIdentifier = moduleIdentifier;

		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		mApplicationSecret = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, backendData, null);

		if(mApplicationIdentifier == null || mApplicationSecret == null) {

			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): ctor()\n");
			buffer.append("    ERROR creating the plugin");

			if(mApplicationIdentifier == null) {
				buffer.append("\n    Missing application identifier, use ").append(BACKEND_KEY_APPLICATION_IDENTIFIER).append(" to specifiy a correct identifier");
			}

			if(mApplicationSecret == null) {
				buffer.append("\n    Missing security token, use ").append(BACKEND_KEY_SECURITY_TOKEN).append(" to specifiy a correct token");
			}

			FrameworkWrapper.logError(buffer.toString());
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Sponsorpay module: " + mModuleIdentifier);
		}
	}

	@Override
	public void init() {

		// Throws IllegalArgumentException if another module already started the SDK with a
		// different application ID. Otherwise this adds one to the shared count.
		SponsorpayManager.create(mApplicationIdentifier, mApplicationSecret, FrameworkWrapper.getUniqueInstallationID());

		// Must be set before anything calls scheduleCurrencyUpdate, because that method posts on
		// this handler without a null check.
		mCurrencyHandler = new Handler();

		mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(this);

		if(mEnableDebugLogs) {

			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): init()\n");
			buffer.append("    Application ID: ").append(mApplicationIdentifier).append("\n");
			// Only a mask is logged in place of the secret.
			buffer.append("    Application Secret: ").append("***").append("\n");
			buffer.append("    SDK Version: ").append(Fyber.RELEASE_VERSION_STRING).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
	}

	@Override
	public void dispose() {

		if(mEnableDebugLogs) {
			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): dispose()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}

		// Lowers this module's share of the count in SponsorpayManager. The stored application ID
		// is cleared only when the count reaches zero.
		SponsorpayManager.dispose();
		
        PluginRegistry.unregisterActivityResultListener(mCurrencyRequestCode);
        // Removes a poll that is still waiting, which stops the loop that the callbacks keep
        // rescheduling.
        mCurrencyHandler.removeCallbacks(currencyRunner);
	}

	@Override
	public void requestOffers() {

		if(mEnableDebugLogs) {
			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): requestOffers()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		
		// Passes this as the callback, so the outcome arrives in onAdAvailable, onAdNotAvailable
		// or onRequestError.
		OfferWallRequester.create(this).request(FrameworkWrapper.getActivity());
	}

	@Override
	public void requestCurrencyUpdate() {

		if(mEnableDebugLogs) {
			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): requestCurrencyUpdate()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// After the reset, the first poll waits 1 second and the delay sequence starts again from
		// the beginning.
		mTimerIndex = 0;
		scheduleCurrencyUpdate(false);
	}

	private void scheduleCurrencyUpdate(boolean success) {
		// A worked trace: starting at index 0, the first poll waits 1 s. Each success then moves
		// to 10, 30, 60, 120 and 300 s, and later successes stay at 300 because of the length
		// check. A failure leaves the index where it is.
		if(success && mTimerIndex < sTimerData.length - 1)
			mTimerIndex++;
		// Seconds converted to milliseconds, e.g. 300 becomes 300000. A poll still waiting is
		// replaced, so only one poll loop runs.
		mCurrencyHandler.removeCallbacks(currencyRunner);
		mCurrencyHandler.postDelayed(currencyRunner, sTimerData[mTimerIndex] * 1000);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other registered listeners carry other request codes and are ignored here.
        if(requestCode == mCurrencyRequestCode) {

            if(mEnableDebugLogs) {

                final StringBuilder buffer = new StringBuilder();
                buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onActivityResult()\n");
                buffer.append("    Request Code: ").append(requestCode).append("\n");
                buffer.append("    Result Code: ").append(resultCode).append("\n");
                buffer.append("    Data: ").append(data).append("\n");
                buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(buffer.toString());
            }

            // after closing the offerwall, request currency update
            requestCurrencyUpdate();
            
            // The currency poll is scheduled first, and only then are listeners told that the wall
            // closed.
            VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
        }

    }

	@Override
	public void onRequestError(RequestError requestError) {

		if(mEnableDebugLogs) {

			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onRequestError()\n");
			buffer.append("    Reason: ").append(requestError.getDescription()).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}

		// The offer wall request failed. The same closed event used for a dismissed wall is sent,
		// but no currency poll is started.
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}

	@Override
	public void onAdAvailable(Intent intent) {

		if(mEnableDebugLogs) {

			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onAdAvailable()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// Launching with mCurrencyRequestCode makes the wall's result come back to
		// onActivityResult on this object.
		FrameworkWrapper.getActivity().startActivityForResult(intent, mCurrencyRequestCode);
	}

	@Override
	public void onAdNotAvailable(AdFormat adFormat) {

		if(mEnableDebugLogs) {

			final StringBuilder buffer = new StringBuilder();
			buffer.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onAdNotAvailable()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// No wall is available to show, so this is reported as closed straight away and no
		// currency poll is scheduled.
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}
}
