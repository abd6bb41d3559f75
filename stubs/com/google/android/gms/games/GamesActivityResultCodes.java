// Stand-in for Google Play games services: result codes of the Play Games screens.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

	/** the player signed out in the screen */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
	public static final int RESULT_SEND_REQUEST_FAILED = 10007;
}
