/*
 * Each setter looks its view up under the root afresh on every call.
 */
package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds and sets up the views under one root view; ids that are absent are skipped.
 */
public class ViewContainer {
	private final View root;
	/**
	 * Ids whose touch listener was already set; an id is added only when its view was found.
	 */
	private final Set<Integer> touchListenerSet = new HashSet<Integer>();

	public ViewContainer(View root) {
		this.root = root;
	}

	public View getView(int id) {
		return root.findViewById(id);
	}

	public ImageView getImageView(int id) {
		// Throws ClassCastException when the view is not an ImageView; an absent id gives null.
		return (ImageView) getView(id);
	}

	public void setOnClickListener(int id, View.OnClickListener listener) {
		View view = getView(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
		View view = getView(id);
		// Later calls for the same id are ignored, even with another listener.
		if (view != null && touchListenerSet.add(id)) {
			view.setOnTouchListener(listener);
		}
	}

	public void setVisibility(int id, int visibility) {
		View view = getView(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public void setText(int id, String text) {
		TextView view = (TextView) getView(id);
		if (view != null) {
			view.setText(text);
		}
	}
}
