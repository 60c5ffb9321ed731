/*
 * Each post wraps its runnable in a guard that checks liveness again when it runs, so work queued
 * before closure is still skipped.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;

/**
 * Posts to a handler until its owner is closed or the wrapper is disposed; later posts are dropped.
 */
public class HandlerWrapper {
	private final Handler handler;
	private final ClosableEntity closableEntity;
	private volatile boolean disposed = false;

	@Inject
	public HandlerWrapper() {
		// With no owner, only dispoce stops posts; runnables run on the main thread.
		this(null, new Handler(Looper.getMainLooper()), null);
	}

	public HandlerWrapper(Context context, Handler handler, ClosableEntity closableEntity) {
		this.handler = handler;
		this.closableEntity = closableEntity;
	}

	private boolean isAlive() {
		return !disposed && (closableEntity == null || !closableEntity.isClosed());
	}

	private Runnable guard(final Runnable runnable) {
		return new Runnable() {
			@Override
			public void run() {
				if (isAlive()) {
					runnable.run();
				}
			}
		};
	}

	public boolean post(Runnable runnable) {
		// False when not alive, otherwise whatever the handler returns for the post.
		return isAlive() && handler.post(guard(runnable));
	}

	public boolean postDelayed(Runnable runnable, long delayMillis) {
		return isAlive() && handler.postDelayed(guard(runnable), delayMillis);
	}

	public Handler getHandler() {
		return handler;
	}

	public void dispoce() {
		disposed = true;
		// Removes every pending callback and message on this handler, including ones posted
		// directly through getHandler.
		handler.removeCallbacksAndMessages(null);
	}
}
