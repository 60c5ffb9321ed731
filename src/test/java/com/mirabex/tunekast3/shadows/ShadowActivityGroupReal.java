package com.mirabex.tunekast3.shadows;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Host fix: an ActivityGroup's current activity is the one its LocalActivityManager shows. */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupReal extends ShadowActivityRealParent {
	@RealObject private ActivityGroup realGroup;

	@Implementation
	protected Activity getCurrentActivity() {
		return realGroup.getLocalActivityManager().getCurrentActivity();
	}
}
