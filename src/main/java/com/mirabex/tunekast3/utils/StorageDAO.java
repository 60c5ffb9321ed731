/*
 * Every slot lives in one private preferences file named storage, with a prefix per namespace, so
 * key x is "temp:x" in one and "persistence:x" in another. Reads and writes go through parse and
 * toJson, which route StationProfile to its own parser and toJson and everything else to the
 * shared snake-case Gson.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.ParserWithParams;
import com.mirabex.tunekast3.parsers.StationProfileParser;

/**
 * Keeps models as JSON text: per class, under a temporary key, or under a persistent key.
 * A class with its own ParserWithParams is read through it, with the given parameter.
 */
public class StorageDAO {
	private static final String PREFIX_CLASS = "class:";
	private static final String PREFIX_TEMP = "temp:";
	private static final String PREFIX_PERSISTENCE = "persistence:";

	private final SharedPreferences storage;

	@Inject
	public StorageDAO(Application application) {
		storage = application.getSharedPreferences("storage", Application.MODE_PRIVATE);
	}

	public static Object parse(Class<?> cls, String json, Object param) {
		if (cls == StationProfile.class) {
			ParserWithParams<StationProfile> parser = new StationProfileParser();
			return param == null ? parser.parse(json) : parser.parseWithParams(json, param);
		}
		return JSONSharedPreferencesStorage.GSON.fromJson(json, cls);
	}

	public static String toJson(Object data) {
		if (data instanceof StationProfile) {
			// Must stay the inverse of the parser used in parse, since stored profiles are read
			// back through it.
			return ((StationProfile) data).toJson();
		}
		return JSONSharedPreferencesStorage.GSON.toJson(data);
	}

	private Object restore(String key, Class<?> cls, Object param, String defaultJson) {
		String json = storage.getString(key, defaultJson);
		// A null default means an absent key gives null without calling the parser.
		return json == null ? null : parse(cls, json, param);
	}

	private void backup(String key, Object data) {
		// Passing null to putString removes the key, so backing up null makes the next restore
		// return its default.
		storage.edit().putString(key, data == null ? null : toJson(data)).commit();
	}

	/** Never null: with nothing stored, a fresh object. */
	public Object restoreData(Class<?> cls) {
		return restoreDataWithParam(cls, null);
	}

	public Object restoreDataWithParam(Class<?> cls, Object param) {
		// PageMaster, for example, is stored under "class:" plus its full class name; the "{}"
		// default gives a parsed empty object instead of null.
		return restore(PREFIX_CLASS + cls.getName(), cls, param, "{}");
	}

	public Object restoreDataFromTemp(Class<?> cls, String key) {
		return restoreDataFromTempWithParam(cls, key, null);
	}

	public Object restoreDataFromTempWithParam(Class<?> cls, String key, Object param) {
		// No default here, so an unknown temp key gives null.
		return restore(PREFIX_TEMP + key, cls, param, null);
	}

	public Object restoreDataFromPersistence(Class<?> cls, String key) {
		return restore(PREFIX_PERSISTENCE + key, cls, null, null);
	}

	public void backupData(Class<?> cls, Object data) {
		backup(PREFIX_CLASS + cls.getName(), data);
	}

	public void backupDataToTemp(String key, Object data) {
		backup(PREFIX_TEMP + key, data);
	}

	public void backupDataToPersistence(String key, Object data) {
		backup(PREFIX_PERSISTENCE + key, data);
	}
}
