// Stand-in for Google Play games services: the metadata to set when a saved game is committed.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Collects optional description, played time and cover image, null when unset; unlike Play Games,
 * it has no public getters and its builder lacks fromMetadata.
 */
public final class SnapshotMetadataChange {

	final String description;
	final Long playedTime;
	final Bitmap coverImage;

	private SnapshotMetadataChange(Builder builder) {
		description = builder.mDescription;
		playedTime = builder.mPlayedTime;
		coverImage = builder.mCoverImage;
	}

	public static final class Builder {
		private String mDescription;
		private Long mPlayedTime;
		private Bitmap mCoverImage;

		public Builder setDescription(String description) {
			mDescription = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			mPlayedTime = playedTimeMillis;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			mCoverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(this);
		}
	}
}
