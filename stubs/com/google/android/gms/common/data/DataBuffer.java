// Stand-in for Google Play games services: a list of loaded entries; no entry can be read after release().
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> {

	private final ArrayList<T> mItems;

	public DataBuffer(List<T> items) {
		mItems = new ArrayList<>(items);
	}

	public int getCount() {
		return mItems.size();
	}

	public T get(int index) {
		return mItems.get(index);
	}

	public void release() {
		mItems.clear();
	}
}
