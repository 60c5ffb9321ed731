package com.mirabex.tunekast3.polling;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

/**
 * Polls on its own thread: loads the polling URL; when the loaded model is an update, loads its
 * additional content and then updates the UI (not waited for: its onComplete is null); waits the
 * polling time; again, until finish(). The last model is kept across finish and start, so a
 * restart reports only a change.
 */
public class PollingController<T> {
	private static final int LOADING_FIRST = 0;
	private static final int LOADING_NEXT = 1;

	private volatile T model;
	private Poller poller;

	/** With loadAtOnce the first load is made at once, else after one polling time. */
	public synchronized void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean loadAtOnce) {
		finish();
		poller = new Poller(modelAdapter, uiAdapter, loadAtOnce);
		poller.start();
	}

	/** Safe at any time, also when polling never started. */
	public synchronized void finish() {
		if (poller != null) {
			poller.finished = true;
			poller.interrupt();
			poller = null;
		}
	}

	private class Poller extends Thread implements DataCallback<T> {
		private final ModelAdapter<T> modelAdapter;
		private final UIAdapter<T> uiAdapter;
		private final boolean loadAtOnce;
		private volatile boolean finished;
		private int typeOfLoading = LOADING_FIRST;

		Poller(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean loadAtOnce) {
			super("PollingController");
			this.modelAdapter = modelAdapter;
			this.uiAdapter = uiAdapter;
			this.loadAtOnce = loadAtOnce;
		}

		@Override
		public void run() {
			try {
				if (!loadAtOnce) {
					Thread.sleep(modelAdapter.getPollingTime(model));
				}
				while (!finished) {
					modelAdapter.load(modelAdapter.getPollingUrl(model), typeOfLoading, this);
					typeOfLoading = LOADING_NEXT;
					Thread.sleep(modelAdapter.getPollingTime(model));
				}
			} catch (InterruptedException e) {
				LogFactory.get().i(PollingController.class, "Polling finished");
			}
		}

		@Override
		public void onReady(final T loaded) {
			if (finished || !modelAdapter.isUpdated(model, loaded)) {
				return;
			}
			model = loaded;
			modelAdapter.loadAdditionalContent(loaded, typeOfLoading, new Runnable() {
				@Override
				public void run() {
					if (!finished) {
						uiAdapter.updateUI(loaded, null);
					}
				}
			});
		}

		@Override
		public void onError(Exception e) {
			LogFactory.get().e(PollingController.class, "Polling load failed", e);
		}

		@Override
		public void onTimeout(SocketTimeoutException e) {
			LogFactory.get().e(PollingController.class, "Polling load timed out", e);
		}
	}
}
