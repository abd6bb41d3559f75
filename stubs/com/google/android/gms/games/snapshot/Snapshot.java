// Stand-in for Google Play games services: an opened saved game; it remembers the version it was opened at.
package com.google.android.gms.games.snapshot;

public final class Snapshot {

	private final SnapshotMetadata mMetadata;
	private final SnapshotContents mContents;
	final int version;

	Snapshot(SnapshotMetadata metadata, byte[] data, int version) {
		mMetadata = metadata;
		mContents = new SnapshotContents(data);
		this.version = version;
	}

	public SnapshotMetadata getMetadata() {
		return mMetadata;
	}

	public SnapshotContents getSnapshotContents() {
		return mContents;
	}
}
