/*
 * Builds one-step AnimationsChain objects that slide a view horizontally by its own width over 400
 * ms. Opening moves it from one width to the right (1f) to its place (0f), and closing does the
 * reverse.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

/**
 * A screen that slides in from the right when opened and out to the right when closed.
 */
public abstract class AnimatedOpenActivity extends BaseAdActivity {

	private static final long SLIDING_DURATION = 400;

	protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter listener) {
		return new AnimationsChain(listener).add(view, createSliding(1f, 0f));
	}

	protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter listener) {
		return new AnimationsChain(listener).add(view, createSliding(0f, 1f));
	}

	private Animation createSliding(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(SLIDING_DURATION);
		// Fill-after keeps the view at its end position, so a closed view stays off-screen instead
		// of snapping back.
		animation.setFillAfter(true);
		return animation;
	}
}
