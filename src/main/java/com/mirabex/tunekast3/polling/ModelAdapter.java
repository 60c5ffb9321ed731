package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

/**
 * What PollingController polls: where and how often, how to load it and what counts as a change.
 */
public interface ModelAdapter<T> {

	void loadAdditionalContent(T model, int typeOfLoading, Runnable onComplete);

	void load(String url, int typeOfLoading, DataCallback<T> callback);

	boolean isUpdated(T model, T loaded);

	String getPollingUrl(T model);

	/** Milliseconds between two loads. */
	int getPollingTime(T model);
}
