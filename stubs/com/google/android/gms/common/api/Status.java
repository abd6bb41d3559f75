// Stand-in for Google Play games services: the outcome code of a call.
package com.google.android.gms.common.api;

public final class Status {

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	/** @return one of {@link com.google.android.gms.games.GamesStatusCodes} */
	public int getStatusCode() {
		return mStatusCode;
	}
}
