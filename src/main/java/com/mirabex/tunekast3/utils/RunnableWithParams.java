package com.mirabex.tunekast3.utils;

/**
 * A Runnable that is handed its parameter before it is posted.
 */
public abstract class RunnableWithParams<T> implements Runnable {
	private T param;

	public void setParam(T param) {
		this.param = param;
	}

	public T getParam() {
		return param;
	}
}
