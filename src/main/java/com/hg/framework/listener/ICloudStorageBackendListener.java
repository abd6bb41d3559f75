/*
 * Callbacks through which cloud storage modules report login, listing, opening, saving and
 * deleting snapshots, conflicts, and the snapshot UI. Each callback is tagged with the module
 * identifier. Snapshot contents come through the onCreateNative... calls. These carry the
 * description, played seconds, last-modified time and raw bytes, apart from the plain success and
 * failure events.
 */
package com.hg.framework.listener;

/** Events of the {@link com.hg.framework.manager.CloudStorageManager} modules */
public interface ICloudStorageBackendListener {

	void onLoginSuccess(String moduleIdentifier);

	void onLoginFailure(String moduleIdentifier);

	void onPendingSnapshotReceived(String moduleIdentifier, String snapshotIdentifier, boolean isNew);

	void onSnapshotUIClosed(String moduleIdentifier);

	void onSnapshotSelected(String moduleIdentifier, String snapshotIdentifier, boolean isNew);

	/**
	 * Carries one snapshot's full contents. data holds the raw snapshot bytes.
	 */
	void onCreateNativeSnapshot(String moduleIdentifier, String snapshotIdentifier, String description, long playedSeconds, long lastModified, byte[] data);

	/**
	 * Lists only the identifiers. Their contents come through onCreateNativeSnapshot().
	 */
	void onLoadSnapshotsSuccess(String moduleIdentifier, String[] snapshotIdentifiers);

	void onLoadSnapshotsFailure(String moduleIdentifier);

	void onOpenSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier, boolean isNew);

	void onOpenSnapshotFailure(String moduleIdentifier, String snapshotIdentifier);

	/**
	 * The conflict has its own identifier. It links this event to the local and remote data
	 * reported by the two conflict data callbacks.
	 */
	void onOpenSnapshotConflict(String moduleIdentifier, String snapshotIdentifier, String conflictIdentifier);

	void onCreateNativeConflictDataLocal(String moduleIdentifier, String conflictIdentifier, String snapshotIdentifier, String description, long playedSeconds, long lastModified, byte[] data);

	void onCreateNativeConflictDataRemote(String moduleIdentifier, String conflictIdentifier, String snapshotIdentifier, String description, long playedSeconds, long lastModified, byte[] data);

	void onSaveSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier);

	void onSaveSnapshotFailure(String moduleIdentifier, String snapshotIdentifier);

	void onDeleteSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier);

	void onDeleteSnapshotFailure(String moduleIdentifier, String snapshotIdentifier);

	/**
	 * pngData holds the snapshot's cover image as PNG bytes.
	 */
	void onCreateNativeCoverImage(String moduleIdentifier, String snapshotIdentifier, byte[] pngData);
}
