// Stand-in for Google Play games services: status codes of results.
package com.google.android.gms.games;

/**
 * Only some of the real class's status codes are declared here.
 */
public final class GamesStatusCodes {

	public static final int STATUS_OK = 0;
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
	public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
	public static final int STATUS_REQUEST_UPDATE_FAILED = 2001;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	public static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;
	public static final int STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE = 6500;
	public static final int STATUS_MATCH_ERROR_INVALID_MATCH_STATE = 6502;
	public static final int STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS = 6504;
	public static final int STATUS_MATCH_NOT_FOUND = 6506;
	public static final int STATUS_QUEST_NOT_OPEN = 8000;
	public static final int STATUS_MILESTONE_NOT_CLAIMABLE = 8003;
}
