package com.mirabex.tunekast3.polling;

/**
 * Shows a changed model that PollingController loaded.
 */
public interface UIAdapter<T> {

	void updateUI(T model, Runnable onComplete);
}
