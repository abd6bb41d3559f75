// Stand-in for the Fyber offer-wall SDK: answers the coins earned since the last answered request.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.currency.VirtualCurrencyResponse;

public class VirtualCurrencyRequester {

	/** All coins earned so far; it only grows, and only tests in this package add to it. */
	static double sEarned = 0;

	/** The part of sEarned already answered. */
	private static double sAnswered = 0;

	private final VirtualCurrencyCallback mCallback;

	private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
		mCallback = callback;
	}

	public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
		return new VirtualCurrencyRequester(callback);
	}

	/** Answers later on the main looper. */
	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final double delta = sEarned - sAnswered;
				sAnswered = sEarned;
				mCallback.onSuccess(new VirtualCurrencyResponse(delta));
			}
		});
	}
}
