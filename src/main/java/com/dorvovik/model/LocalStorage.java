/*
 * Wraps one private SharedPreferences file. Reads fall back to fixed defaults, and writes go
 * through apply(), which updates memory at once and saves to disk in the background. A string list
 * is stored as the text of one JSON array under its key.
 */
package com.dorvovik.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

// Settings kept between runs, in one preferences file
public class LocalStorage {

	private static final String PREFS_NAME = "dorvovik";

	private SharedPreferences mPrefs;

	public LocalStorage(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// "" when absent
	public String getString(String key) {
		return mPrefs.getString(key, "");
	}

	public void putString(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	// 0 when absent
	public int getInt(String key) {
		return mPrefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).apply();
	}

	// Kept as a JSON array, so the strings may hold any character; empty when absent
	public Vector<String> getVectorOfString(String key) {
		Vector<String> result = new Vector<String>();
		// Reads with a null default so that an absent key returns an empty vector before any
		// parsing.
		String stored = mPrefs.getString(key, null);
		if (stored == null)
			return result;
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++)
				result.addElement(array.getString(i));
		} catch (JSONException e) {
			// A stored value that fails to parse drops the elements already added, so the caller
			// gets an empty vector rather than part of the list.
			result.clear();
		}
		return result;
	}

	public void putVectorOfString(String key, Vector<String> value) {
		JSONArray array = new JSONArray();
		for (String s : value)
			array.put(s);
		mPrefs.edit().putString(key, array.toString()).apply();
	}
}
