/*
 * Defines the operations of one saved-game module, most of them keyed by a snapshot identifier.
 * Only the availability check returns a value. Snapshot contents travel as raw bytes beside a
 * description and a played time, and a conflict is resolved by naming it and giving the data to
 * keep.
 */
package com.hg.framework.manager;

/** Backend of a {@link CloudStorageManager} module */
public interface CloudStorageBackend extends ModuleBackend {

	void login();

	void logout();

	boolean isCloudStorageAvailable();

	void showSnapshots(String title, boolean allowAdd, boolean allowDelete);

	void loadSnapshots(boolean forceReload);

	void openSnapshot(String snapshotIdentifier, boolean createIfNotExists);

	/** @param duration played time in seconds */
	void saveSnapshot(String snapshotIdentifier, String description, long duration, byte[] data);

	void deleteSnapshot(String snapshotIdentifier);

	void resolveSnapshotConflict(String snapshotIdentifier, String conflictIdentifier, String description, long duration, byte[] data);

	void requestCoverImage(String snapshotIdentifier);
}
