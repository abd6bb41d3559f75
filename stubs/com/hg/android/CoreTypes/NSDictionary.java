// Stand-in for the 2-D engine: a property-list dictionary, parsed by dd-plist.
package com.hg.android.CoreTypes;

import android.content.Context;
import android.util.Log;

import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.Set;

public class NSDictionary extends NSObject {

	private final com.dd.plist.NSDictionary dict;

	private NSDictionary(com.dd.plist.NSDictionary dict) {
		this.dict = dict;
	}

	/** Parses a plist; null when the stream holds no readable dictionary. */
	public static NSDictionary dictionaryWithInputStream(Context context, InputStream in) {
		try {
			return new NSDictionary((com.dd.plist.NSDictionary) PropertyListParser.parse(in));
		} catch (Exception e) {
			Log.w("NSDictionary", "no dictionary read", e);
			return null;
		}
	}

	/** A nested dictionary comes back as NSDictionary, other values as String, Number or Boolean. */
	public Object objectForKey(String key) {
		com.dd.plist.NSObject value = dict.objectForKey(key);
		if (value instanceof com.dd.plist.NSDictionary) {
			return new NSDictionary((com.dd.plist.NSDictionary) value);
		}
		return value == null ? null : value.toJavaObject();
	}

	public Set<String> getKeys() {
		return dict.keySet();
	}

	/** @throws NumberFormatException when the value is not a number */
	public int getIntValue(String key) {
		Object value = objectForKey(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(String.valueOf(value));
	}
}
