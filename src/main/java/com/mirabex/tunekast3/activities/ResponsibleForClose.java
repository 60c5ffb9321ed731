package com.mirabex.tunekast3.activities;

/**
 * A screen that closes itself in its own way (e.g. with an animation) instead of a plain finish().
 */
public interface ResponsibleForClose {

	void closeActivity();
}
