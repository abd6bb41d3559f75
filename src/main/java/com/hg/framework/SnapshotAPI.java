/*
 * Wraps Google Play Games saved-game (snapshot) calls in static methods that all follow one
 * pattern. Each method checks sign-in with isAuthorized, calls Games.Snapshots, and blocks on
 * await() where the call returns a pending result. Any exception is caught and logged through
 * FrameworkWrapper, so callers see only a result object or null. A null return means the player
 * was not signed in or the call threw. A non-null result still carries its own status, which the
 * caller must check.
 */
package com.hg.framework;

import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;

/**
 * Wraps the static snapshot API calls; any exception is logged and a null result is returned instead.
 */
class SnapshotAPI {
	
	/**
	 * See {@link com.google.android.gms.games.snapshot.Snapshots#commitAndClose(GoogleApiClient, Snapshot, SnapshotMetadataChange)}
	 */
	static Snapshots.CommitSnapshotResult commitAndClose (GameHelper gameHelper, Snapshot snapshot,  SnapshotMetadataChange metadataChange) {
		// Stays null when isAuthorized fails or the call throws, so null covers both "not signed
		// in" and "error".
		Snapshots.CommitSnapshotResult commitSnapshotResult = null;
		try {
			if(isAuthorized(gameHelper)) {
					// await() blocks the calling thread until the commit finishes, so this method
					// is synchronous.
					commitSnapshotResult = Games.Snapshots.commitAndClose(gameHelper.getApiClient(), snapshot,  metadataChange).await();
			}
		} catch (final Exception e) {
			FrameworkWrapper.logError("Error getting saving snapshot: " + e.getMessage());
		}
		return commitSnapshotResult;
	}
	
	/**
	 * see {@link com.google.android.gms.games.snapshot.Snapshots#delete(GoogleApiClient, SnapshotMetadata)}
	 */
	static Snapshots.DeleteSnapshotResult delete(GameHelper gameHelper, SnapshotMetadata meta) {
		Snapshots.DeleteSnapshotResult deleteSnapshotResult = null;
		try {
			if(isAuthorized(gameHelper)) {
					deleteSnapshotResult = Games.Snapshots.delete(gameHelper.getApiClient(), meta).await();
			}
		} catch (final Exception e) {
			FrameworkWrapper.logError("Error getting deleting snapshot: " + e.getMessage());
		}
		return deleteSnapshotResult;
	}
	
	/**
	 * see {@link com.google.android.gms.games.snapshot.Snapshots#getSelectSnapshotIntent(GoogleApiClient, String, boolean, boolean, int)}
	 */
	static Intent getSelectSnapshotIntent(GameHelper gameHelper, String title, boolean allowAddButton, boolean allowDelete) {
		Intent snapshotIntent = null;
		try {
			if(isAuthorized(gameHelper)) {
				// DISPLAY_LIMIT_NONE puts no cap on how many snapshots the picker lists. No await
				// is needed because an Intent comes back directly, and the caller starts it for a
				// result.
				snapshotIntent = Games.Snapshots.getSelectSnapshotIntent(gameHelper.getApiClient(), title, allowAddButton, allowDelete, Snapshots.DISPLAY_LIMIT_NONE);
			}
		} catch (final Exception e) {
			FrameworkWrapper.logError("Error getting snapshot intent: " + e.getMessage());
		}
		return snapshotIntent;
	}
	
	/**
	 * see {@link com.google.android.gms.games.snapshot.Snapshots#getSnapshotFromBundle(Bundle)}
	 */
	static SnapshotMetadata getSnapshotFromBundle(Intent data) {
		SnapshotMetadata snapshotMetadata = null;
		try {
			// Unlike the other methods this needs no signed-in client. A null Intent throws here,
			// and that exception is caught, so the method returns null.
			snapshotMetadata = Games.Snapshots.getSnapshotFromBundle(data.getExtras());
		} catch (final Exception e) {
			FrameworkWrapper.logError("Error getting snapshot from bundle: " + e.getMessage());
		}
		return snapshotMetadata;
	}
	
	/**
	 * see {@link com.google.android.gms.games.snapshot.Snapshots#load(GoogleApiClient, boolean)}
	 */
	static Snapshots.LoadSnapshotsResult load(GameHelper gameHelper, boolean forceReload) {
		Snapshots.LoadSnapshotsResult loadSnapshotsResult = null;
		try {
			if(isAuthorized(gameHelper)) {
				loadSnapshotsResult = Games.Snapshots.load(gameHelper.getApiClient(), forceReload).await();
			}
		} catch (final Exception e) {
			FrameworkWrapper.logError("Error loading snapshots for current player: " + e.getMessage());
		}
		return loadSnapshotsResult;
	}
	
	/**
	 * See {@link com.google.android.gms.games.snapshot.Snapshots#open(GoogleApiClient, String, boolean)}
	 */
	static Snapshots.OpenSnapshotResult open(GameHelper gameHelper, String fileName, boolean create) {
		Snapshots.OpenSnapshotResult openSnapshotResult = null;
		try {
			if(isAuthorized(gameHelper)) {
					// When create is true, a missing fileName produces a new snapshot instead of
					// failing.
					openSnapshotResult = Games.Snapshots.open(gameHelper.getApiClient(), fileName, create).await();
			}
		} catch (final Exception e) {
			FrameworkWrapper.logError("Error opening snapshot: " + e.getMessage());
		}
		return openSnapshotResult;
	}
	
	/**
	 * See {@link com.google.android.gms.games.snapshot.Snapshots#resolveConflict(GoogleApiClient, String, String, SnapshotMetadataChange, com.google.android.gms.games.snapshot.SnapshotContents)}
	 */
	static Snapshots.OpenSnapshotResult resolveConflict(GameHelper gameHelper, String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContents resolvedContents) {
		Snapshots.OpenSnapshotResult openSnapshotResult = null;
		try {
			if(isAuthorized(gameHelper)) {
				// Returns the same result type as open, so the caller can handle the outcome of
				// resolving a conflict the same way it handles an open.
				openSnapshotResult = Games.Snapshots.resolveConflict(gameHelper.getApiClient(), conflictId, snapshotId, metadataChange, resolvedContents).await();
			}
		} catch (final Exception e) {
			FrameworkWrapper.logError("Error resolving conflict: " + e.getMessage());
		}
		return openSnapshotResult;
	}
	
	private static boolean isAuthorized (GameHelper gameHelper) {
		// The checks run in this order so that a null gameHelper is rejected before any method is
		// called on it. The client must exist and the player must be signed in.
		return gameHelper != null && gameHelper.getApiClient() != null && gameHelper.isSignedIn();
	}
}
