// Stand-in for the 2-D engine: its access to the app's context and resources.
package com.hg.android.CoreGraphics;

import android.content.Context;

public class ResHandler {

	private static Context context;

	public static void setup(Context ctx, String packageName) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}

	public static String getString(int resId) {
		return context.getResources().getString(resId);
	}
}
