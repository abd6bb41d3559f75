// Stand-in for Google Play games services: the description of a saved game, as it was when it was read.
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class SnapshotMetadata implements Parcelable {

	private final String mSnapshotId;
	private final String mUniqueName;
	private final String mDescription;
	private final long mPlayedTime;
	private final long mLastModified;
	private final Uri mCoverImageUri;

	SnapshotMetadata(String snapshotId, String uniqueName, String description, long playedTime, long lastModified, Uri coverImageUri) {
		mSnapshotId = snapshotId;
		mUniqueName = uniqueName;
		mDescription = description;
		mPlayedTime = playedTime;
		mLastModified = lastModified;
		mCoverImageUri = coverImageUri;
	}

	public String getSnapshotId() {
		return mSnapshotId;
	}

	public String getUniqueName() {
		return mUniqueName;
	}

	public String getTitle() {
		return mUniqueName;
	}

	public String getDescription() {
		return mDescription;
	}

	/** @return the played time in milliseconds */
	public long getPlayedTime() {
		return mPlayedTime;
	}

	public long getLastModifiedTimestamp() {
		return mLastModified;
	}

	/** @return the cover image for the {@link com.google.android.gms.common.images.ImageManager}, or null */
	public Uri getCoverImageUri() {
		return mCoverImageUri;
	}

	/** @return this: the metadata never changes */
	public SnapshotMetadata freeze() {
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSnapshotId);
	}
}
