// Stand-in for the 2-D engine: the features configured in assets/features.plist.
package com.hg.android;

import android.content.Context;

import com.hg.android.CoreTypes.NSDictionary;

import java.io.IOException;
import java.io.InputStream;

public class Configuration {

	/** feature name -> dictionary of that feature's config strings */
	private static NSDictionary features;

	public static void init(Context context) {
		try (InputStream in = context.getAssets().open("features.plist")) {
			features = NSDictionary.dictionaryWithInputStream(context, in);
		} catch (IOException e) {
			throw new IllegalStateException("assets/features.plist missing", e);
		}
	}

	/** The feature's config, or null when the feature is not configured. */
	public static Object getFeature(String feature) {
		return features.objectForKey(feature);
	}

	public static String getFeatureConfigString(String feature, String key) {
		Object config = getFeature(feature);
		Object value = config instanceof NSDictionary ? ((NSDictionary) config).objectForKey(key) : null;
		return value == null ? null : value.toString();
	}
}
