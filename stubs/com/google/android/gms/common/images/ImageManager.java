// Stand-in for Google Play games services: loads the images that the in-memory service holds (avatars, snapshot covers); no network.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesService;

public final class ImageManager {

	public interface OnImageLoadedListener {
		/** @param drawable the image, or null if there is none under that address */
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context mContext;

	private ImageManager(Context context) {
		mContext = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		Bitmap bitmap = GamesService.of(mContext).getImage(uri);
		Drawable drawable = bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
		new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, drawable, true));
	}
}
