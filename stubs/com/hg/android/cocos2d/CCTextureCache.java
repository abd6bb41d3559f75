// Stand-in for the 2-D engine: the loaded textures, by asset path.
package com.hg.android.cocos2d;

import android.util.Log;

import java.util.HashMap;

public class CCTextureCache {

	private static final CCTextureCache sharedTextureCache = new CCTextureCache();

	private final HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

	public static CCTextureCache sharedTextureCache() {
		return sharedTextureCache;
	}

	public CCTexture2D addImage(String path) {
		CCTexture2D texture = textures.get(path);
		if (texture == null) {
			texture = new CCTexture2D(path);
			textures.put(path, texture);
		}
		return texture;
	}

	/** After a context loss: decodes every cached texture again. */
	public void reloadAllTextures() {
		for (CCTexture2D texture : textures.values()) {
			texture.load();
		}
		Log.i("CCTextureCache", "reloaded " + textures.size() + " textures");
	}
}
