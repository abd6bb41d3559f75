// Stand-in for Google Play games services: the data of an opened saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {

	private byte[] mData;

	SnapshotContents(byte[] data) {
		mData = data.clone();
	}

	public byte[] readFully() throws IOException {
		return bytes();
	}

	byte[] bytes() {
		return mData.clone();
	}

	public boolean writeBytes(byte[] content) {
		mData = content.clone();
		return true;
	}
}
