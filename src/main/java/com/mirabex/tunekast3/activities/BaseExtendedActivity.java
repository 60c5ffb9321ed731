package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.Window;

import java.util.LinkedList;

/**
 * A screen whose layout holds a container for child activities, pushed on top of each other.
 * onLoad() runs on a fresh start and onRestore() on re-creation, before onCreate returns.
 */
public abstract class BaseExtendedActivity extends BaseActivityGroup {
	private final LinkedList<String> children = new LinkedList<String>();
	private int startedChildren;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(getExtendedActivityLayoutId());
		if (savedInstanceState == null) {
			onLoad();
		} else {
			onRestore();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		onSave();
	}

	protected abstract void onLoad();

	protected abstract void onSave();

	protected abstract void onRestore();

	protected abstract int getContentViewId();

	protected abstract ViewGroup.LayoutParams getContentViewLayoutParams();

	protected abstract int getExtendedActivityLayoutId();

	/**
	 * Starts the activity of the intent as a child shown on top of the content. A child that
	 * finishes while it starts is destroyed once the start returns and is never shown.
	 */
	public void startChildActivity(Intent intent) {
		String id = intent.getComponent().getClassName() + "#" + startedChildren++;
		children.push(id);
		Window window = getLocalActivityManager().startActivity(id, intent);
		if (children.contains(id)) {
			((ViewGroup) findViewById(getContentViewId())).addView(window.getDecorView(), getContentViewLayoutParams());
		} else {
			getLocalActivityManager().destroyActivity(id, true);
		}
	}

	/** Finishes the top child and removes its view. */
	public void popActivity() {
		removeChild(children.peek());
	}

	/**
	 * A child that finishes itself is removed; the screen and the other children stay. The child
	 * that is still starting has no activity in the manager yet.
	 */
	@Override
	public void finishFromChild(Activity child) {
		for (String id : children) {
			Activity activity = getLocalActivityManager().getActivity(id);
			if (activity == null) {
				children.remove(id);
				return;
			} else if (activity == child) {
				removeChild(id);
				return;
			}
		}
	}

	private void removeChild(String id) {
		children.remove(id);
		Window window = getLocalActivityManager().destroyActivity(id, true);
		if (window != null) {
			((ViewGroup) findViewById(getContentViewId())).removeView(window.getDecorView());
		}
	}

	/** Back pops the top child; it returns true only when there is none, so the screen itself handles back. */
	protected boolean onExiting() {
		if (children.isEmpty()) {
			return true;
		}
		popActivity();
		return false;
	}
}
