/*
 * Each animation is given its own listener just before it starts, and that listener starts the
 * next index when the animation ends. The add calls fill two parallel lists that stay the same
 * length, and startAnimation begins at index 0. On an empty chain, startAnimation throws
 * IndexOutOfBoundsException.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * View animations played one after another; the listener hears the start of the first and the end
 * of the last.
 */
public class AnimationsChain {

	private final List<View> views = new ArrayList<View>();
	private final List<Animation> animations = new ArrayList<Animation>();
	private final Animation.AnimationListener listener;

	public AnimationsChain(Animation.AnimationListener listener) {
		this.listener = listener;
	}

	public AnimationsChain add(View view, Animation animation) {
		views.add(view);
		animations.add(animation);
		return this;
	}

	public void startAnimation() {
		start(0);
	}

	private void start(final int index) {
		Animation animation = animations.get(index);
		// This replaces any listener the animation already had, so the chain's listener hears
		// about the animations only through this one.
		animation.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (index == 0 && listener != null)
					listener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (index + 1 < animations.size())
					start(index + 1);
				else if (listener != null)
					listener.onAnimationEnd(animation);
			}
		});
		views.get(index).startAnimation(animation);
	}
}
