package com.mirabex.tunekast3.controllers;

/**
 * Types of the METADATA_RECEIVED broadcasts (extra "CurrentMasterIntentType").
 */
public class CurrentMasterFactory {
	public static final int INTENT_DEFAULT = 0;
	public static final int INTENT_BREAKING_NEWS = 1;
	public static final int INTENT_BREAKING_NEWS_FINISH = 2;
}
