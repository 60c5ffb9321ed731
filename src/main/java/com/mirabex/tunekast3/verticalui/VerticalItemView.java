package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the main list's cells. The cell is inflated from its layout, given its controller and
 * then initialized before its setters are called.
 */
public class VerticalItemView extends RelativeLayout {

	protected VerticalUiController controller;

	public VerticalItemView(Context context) {
		super(context);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initialize() {
	}

	public void clearBlockData() {
	}

	/**
	 * The natural height of the cell's content.
	 */
	public int getViewHeight() {
		measure(0, 0);
		return getMeasuredHeight();
	}
}
