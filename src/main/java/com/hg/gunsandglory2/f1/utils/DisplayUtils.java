package com.hg.gunsandglory2.f1.utils;

import android.content.Context;

public class DisplayUtils {

	/** Converts density independent pixels to pixels, rounded. */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
