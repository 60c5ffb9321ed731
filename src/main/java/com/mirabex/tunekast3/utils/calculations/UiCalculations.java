package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.vector.Vector2i;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the views set up under each size key; the layouts give their sizes.
 */
@Singleton
public class UiCalculations {
	private final Map<Integer, View> views = new HashMap<Integer, View>();
	private int rootLayoutHeight;

	@Inject private Application application;

	public void setup(int key, View view) {
		if (view != null) {
			views.put(key, view);
		}
	}

	public void setup(int key, ViewContainer container) {
		setup(key, container.getView(key));
	}

	public void setup(int key, Activity activity) {
		setup(key, activity.findViewById(key));
	}

	/** The height of the view last set up under the key, 0 when there is none. */
	public int get(int key, CalculationTypes type) {
		View view = views.get(key);
		return view == null ? 0 : view.getHeight();
	}

	public void setRootLayoutHeight(int rootLayoutHeight) {
		this.rootLayoutHeight = rootLayoutHeight;
	}

	public int getScreenWidth() {
		return application.getResources().getDisplayMetrics().widthPixels;
	}

	/** The banner's size scaled to the screen width, or null when the page master gives none. Nothing is cached, so recalculate changes nothing. */
	public static Vector2i getOrCalcAdViewSizes(PageMaster pageMaster, Context context, boolean recalculate) {
		try {
			int width = Integer.parseInt(pageMaster.getAdWidth());
			int height = Integer.parseInt(pageMaster.getAdHeight());
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			return width > 0 ? new Vector2i(screenWidth, height * screenWidth / width) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
