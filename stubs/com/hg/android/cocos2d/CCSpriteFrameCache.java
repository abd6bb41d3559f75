// Stand-in for the 2-D engine: the sprite frames of the loaded sprite sheets, by name.
package com.hg.android.cocos2d;

import android.content.Context;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CCSpriteFrameCache {

	private static final CCSpriteFrameCache sharedSpriteFrameCache = new CCSpriteFrameCache();

	/** frame name -> size of the frame */
	private final HashMap<String, CGSize> frames = new HashMap<String, CGSize>();

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		return sharedSpriteFrameCache;
	}

	/** Reads the "frames" dictionary of the plist, each with a "frame" rect "{{x,y},{w,h}}", and loads the texture. */
	public void addSpriteFramesWithFile(String plist, String textureFile) {
		Context context = ResHandler.getContext();
		NSDictionary dict;
		try (InputStream in = context.getAssets().open(plist)) {
			dict = NSDictionary.dictionaryWithInputStream(context, in);
		} catch (IOException e) {
			throw new IllegalStateException("sprite sheet " + plist + " missing from the assets", e);
		}
		CCTextureCache.sharedTextureCache().addImage(textureFile);

		NSDictionary frameDicts = (NSDictionary) dict.objectForKey("frames");
		for (String name : frameDicts.getKeys()) {
			String rect = (String) ((NSDictionary) frameDicts.objectForKey(name)).objectForKey("frame");
			String[] numbers = rect.replaceAll("[{} ]", "").split(",");
			CGSize size = new CGSize();
			size.width = Float.parseFloat(numbers[2]);
			size.height = Float.parseFloat(numbers[3]);
			frames.put(name, size);
		}
	}

	CGSize frameSize(String name) {
		return frames.get(name);
	}
}
