package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Objects kept as JSON text in shared preferences; JSON keys are the field names in snake case.
 */
public class JSONSharedPreferencesStorage {
	public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	/** A missing key gives a fresh object, never null. */
	public static Object get(String key, Class<?> cls, SharedPreferences preferences) {
		return GSON.fromJson(preferences.getString(key, "{}"), cls);
	}
}
