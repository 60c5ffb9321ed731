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

	/** Starts the activity of the intent as a child shown on top of the content. */
	public void startChildActivity(Intent intent) {
		String id = intent.getComponent().getClassName() + "#" + children.size();
		Window window = getLocalActivityManager().startActivity(id, intent);
		((ViewGroup) findViewById(getContentViewId())).addView(window.getDecorView(), getContentViewLayoutParams());
		children.push(id);
	}

	/** Finishes the top child and removes its view. */
	public void popActivity() {
		Window window = getLocalActivityManager().destroyActivity(children.pop(), true);
		if (window != null) {
			((ViewGroup) findViewById(getContentViewId())).removeView(window.getDecorView());
		}
	}

	/** A child that finishes itself is popped; the screen stays. */
	@Override
	public void finishFromChild(Activity child) {
		popActivity();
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
