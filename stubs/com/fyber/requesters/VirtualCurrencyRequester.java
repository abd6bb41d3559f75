// Stand-in for the Fyber offer-wall SDK: answers the coins earned since the last answered request.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.currency.VirtualCurrencyResponse;

public class VirtualCurrencyRequester {

	/** Coins earned since the last answered request; only tests in this package add to it. */
	static double sEarned = 0;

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
				final double delta = sEarned;
				sEarned = 0;
				mCallback.onSuccess(new VirtualCurrencyResponse(delta));
			}
		});
	}
}
