/*
 * Empty implementations of all three animation callbacks, so a subclass overrides only the ones it
 * needs.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

public class AnimationEndAdapter implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
