// Stand-in for the 2-D engine: an image from the assets, kept as a bitmap (never uploaded to GL).
package com.hg.android.cocos2d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hg.android.CoreGraphics.ResHandler;

import java.io.IOException;
import java.io.InputStream;

public class CCTexture2D {

	public enum Texture2DPixelFormat {
		kTexture2DPixelFormat_RGBA8888(Bitmap.Config.ARGB_8888);

		final Bitmap.Config config;

		Texture2DPixelFormat(Bitmap.Config config) {
			this.config = config;
		}
	}

	private static Texture2DPixelFormat defaultAlphaPixelFormat = Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888;

	private final String path;
	Bitmap bitmap;

	public static void setDefaultAlphaPixelFormat(Texture2DPixelFormat format) {
		defaultAlphaPixelFormat = format;
	}

	CCTexture2D(String path) {
		this.path = path;
		load();
	}

	/** Decodes the image from the assets in the default pixel format. */
	void load() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = defaultAlphaPixelFormat.config;
		try (InputStream in = ResHandler.getContext().getAssets().open(path)) {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			throw new IllegalStateException("texture " + path + " missing from the assets", e);
		}
	}
}
