package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.R;

/**
 * The splash shown when the app comes back from background: it stays
 * BaseAdActivity.SHOW_RESUME_SPLASH_TIME ms, then finishes with RESULT_OK.
 */
public class ResumeSplashActivity extends Activity {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable close = new Runnable() {
		@Override
		public void run() {
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resume_splash);
		handler.postDelayed(close, BaseAdActivity.SHOW_RESUME_SPLASH_TIME);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(close);
		super.onDestroy();
	}
}
