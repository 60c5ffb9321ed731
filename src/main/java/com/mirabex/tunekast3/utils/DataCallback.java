/*
 * Receives a load's outcome: the data, a failure, or a socket timeout.
 */
package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

public interface DataCallback<T> {
	void onReady(T data);

	void onError(Exception e);

	void onTimeout(SocketTimeoutException e);
}
