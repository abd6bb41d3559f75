// Stand-in for the Fyber offer-wall SDK: no offer wall is available on this machine.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;

public class OfferWallRequester {

	private final RequestCallback mCallback;

	private OfferWallRequester(RequestCallback callback) {
		mCallback = callback;
	}

	public static OfferWallRequester create(RequestCallback callback) {
		return new OfferWallRequester(callback);
	}

	/** Answers later on the main looper. */
	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onAdNotAvailable(AdFormat.OFFER_WALL);
			}
		});
	}
}
