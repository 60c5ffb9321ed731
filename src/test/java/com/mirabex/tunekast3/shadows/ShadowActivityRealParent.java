package com.mirabex.tunekast3.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: an activity embedded in an ActivityGroup answers getParent() with its real parent,
 * and its finish() asks that parent to finish it, as the framework does.
 */
@Implements(Activity.class)
public class ShadowActivityRealParent extends ShadowActivity {
	@RealObject private Activity realActivity;

	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected void finish() {
		Activity parent = getParent();
		if (parent != null) {
			parent.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}
}
