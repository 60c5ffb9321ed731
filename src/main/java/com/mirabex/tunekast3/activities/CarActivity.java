/*
 * Runs the car-mode screen, a full-screen touch surface that shows playback status and turns
 * gestures into audio commands: a single tap plays or pauses radio, a horizontal drag changes
 * volume, and a double tap starts weather audio. The status label first takes a snapshot of the
 * controller's UI state in setupAudioStatusBar, and broadcasts keep it current after that. The
 * receiver is registered there and unregistered in onDestroy. The screen opens with a sliding
 * animation posted from onCreate. Closing runs the reverse animation and then pops this activity
 * from its parent. A car-mode-closed broadcast goes out only when the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	@InjectView(R.id.car_mode_background)
	private View backgroundImage;

	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;

	@InjectView(R.id.car_mode_exit)
	private View exitButton;

	@Inject
	private AudioServiceController controller;

	@Inject
	private StorageDAO storageDAO;

	@Inject
	private TestingHelper testingHelper;

	@Inject
	private UiCalculations uiCalculations;

	private GestureDetector detector;
	private RelativeLayout rootLayout;
	private float screenWidth;

	/**
	 * Maps each audio broadcast to a status string. Buffering and resume actions show connecting,
	 * play actions show playing, and pause or stop actions show stopped. ReconnectedStream only
	 * shows a toast and leaves the label as it is. The first action is compared case-sensitively
	 * and the others ignore case.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.mirabex.WLSSAMAudioUiController.BufferingRadio".equals(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WLSSAMAudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WLSSAMAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WLSSAMAudioUiController.PlayRadio".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.WLSSAMAudioUiController.PauseRadio".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.WLSSAMAudioUiController.PlayEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.WLSSAMAudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WLSSAMAudioUiController.PauseEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.WLSSAMAudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.WLSSAMAudioUiController.ReconnectedStream".equalsIgnoreCase(intentAction)) {
				CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
			}
		}
	};

	/**
	 * Lists the same ten actions the receiver checks, so a new action must be added both here and
	 * in onReceive.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.BufferingEpisode");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.BufferingEpisodePercent");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.BufferingRadio");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.PlayEpisode");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.PlayRadio");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.PauseEpisode");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.PauseRadio");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.ResumeEpisode");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.StoppedEpisode");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.ReconnectedStream");

		return intentFilter;
	}

	/**
	 * The label update is queued through handlerWrapper instead of being set directly, so
	 * broadcast handlers and the setup code change the label only inside a posted task.
	 */
	private void changeStatus(final int stringId) {
		handlerWrapper.post(new Runnable() {
			public void run() {
				playStatusLabel.setText(stringId);
			};
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_mode_activity);

		Intent intent = getIntent();
		// Uses the "ScreenWidth" extra when the caller supplies it, and otherwise the display
		// width in pixels. This width only sizes the views until the open animation ends.
		int intentWidth = intent.getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);

		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});

		detector = new GestureDetector(new CustomGestureDetector());
		// Every touch on the background is handed to the gesture detector, and the detector's
		// result is ignored.
		backgroundImage.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});

		// The open animation is posted, so it runs after onCreate returns instead of inside it.
		handlerWrapper.post(new Runnable() {
			public void run() {
				getShareOpenAnimationChain().startAnimation();
			}
		});

		setupAudioStatusBar();
		setupSizes(intentWidth);

	}

	/**
	 * Sets the label from the controller's current state before any broadcast arrives. An
	 * unavailable service shows stopped and an empty state shows connecting. ReconnectedStream and
	 * unknown states fall through to stopped, whereas the receiver shows a toast for
	 * ReconnectedStream. The receiver is registered whichever branch runs.
	 */
	private void setupAudioStatusBar() {
		if (!controller.getRawIsMediaServiceAvalable()) {
			changeStatus(R.string.car_mode_status_stopped);
		} else {
			String controllerUiState = controller.getCurrentUiState();
			if (TextUtils.isEmpty(controllerUiState)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else {
				if ("com.mirabex.WLSSAMAudioUiController.BufferingRadio".equals(controllerUiState)
						|| "com.mirabex.WLSSAMAudioUiController.BufferingEpisode".equals(controllerUiState)
						|| "com.mirabex.WLSSAMAudioUiController.BufferingEpisodePercent".equals(controllerUiState)
						|| "com.mirabex.WLSSAMAudioUiController.ResumeEpisode".equals(controllerUiState)) {
					changeStatus(R.string.car_mode_status_connecting);
				} else if ("com.mirabex.WLSSAMAudioUiController.PlayRadio".equals(controllerUiState)
						|| "com.mirabex.WLSSAMAudioUiController.PlayEpisode".equals(controllerUiState)) {
					changeStatus(R.string.car_mode_status_playing);
				} else if ("com.mirabex.WLSSAMAudioUiController.PauseRadio".equals(controllerUiState)
						|| "com.mirabex.WLSSAMAudioUiController.PauseEpisode".equals(controllerUiState)
						|| "com.mirabex.WLSSAMAudioUiController.StoppedEpisode".equals(controllerUiState)
						|| "com.mirabex.WLSSAMAudioUiController.ReconnectedStream".equals(controllerUiState)) {
					changeStatus(R.string.car_mode_status_stopped);
				} else {
					changeStatus(R.string.car_mode_status_stopped);
				}
			}
		}

		// Registration comes after the snapshot, so later broadcasts overwrite the initial label.
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}

	/**
	 * Looks the root layout up once and caches it. onDestroy clears the cache.
	 */
	private RelativeLayout getLayout() {
		if (rootLayout == null)
			rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);

		return rootLayout;
	}

	/**
	 * When the slide-in ends, the layout is made visible and setupSizes runs again with the
	 * layout's measured width, replacing the intent-based width used in onCreate.
	 */
	private AnimationsChain getShareOpenAnimationChain() {
		return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
			public void onAnimationEnd(Animation animation) {
				getLayout().setVisibility(View.VISIBLE);
				setupSizes(getLayout().getMeasuredWidth());
			}

		});
	}

	/**
	 * Scales the exit button from the screen width while keeping its designed aspect ratio. For
	 * example, with a default width of 480, an exit size of 120x60 and a width of 720:
	 * widthRelation = 0.25, the button is 180 wide, and 180 * 0.5 gives 90 high. The int casts
	 * truncate. The method also stores screenWidth, which onScroll divides by.
	 */
	private void setupSizes(final float width) {
		final float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
		screenWidth = width;
		final float exitButtonWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
		final float exitButtonHeight = getResources().getDimension(R.dimen.car_mode_exit_height);

		final float sizeRelation = exitButtonHeight / exitButtonWidth;

		// Exit button keeps its aspect ratio and scales with the screen width
		final float widthRelation = exitButtonWidth / defaultWidth;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
		params.width = (int) (widthRelation * width);
		params.height = (int) (widthRelation * width * sizeRelation);
		exitButton.setLayoutParams(params);

		// These setups run on every setupSizes call, so each runs twice: once in onCreate and once
		// after the open animation.
		uiCalculations.setup(R.id.car_mode_background_play, this);
		uiCalculations.setup(R.id.car_mode_background_volume, this);
		uiCalculations.setup(R.id.car_mode_background_weather, this);

	}

	@Override
	protected void onPause() {
		// isFinishing separates a real close from an ordinary pause, so the closed broadcast with
		// the "CarMode" extra is sent only once the activity is ending.
		if (isFinishing()) {
			final Intent intent = new Intent();

			intent.setAction("com.mirabex.WLSSAM.actionCarModeClosed");
			intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");

			getApplicationContext().sendBroadcast(intent);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Every boolean callback returns false. Only double tap, scroll and confirmed single tap have
	 * behavior.
	 */
	private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements
			GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Each gate has its own message: the "gps_enabled" preference (false when unset), an
			// enabled location provider, and a non-null latest location. Weather audio starts only
			// if it is not already playing, otherwise the double tap does nothing. This path uses
			// the controller from audioUiController, not the injected field.
			if (preferences.getBoolean("gps_enabled", false)) {
				if (locationProvider.isAnyLocationProviderEnabled()) {
					final LocationPair locationPair = locationProvider.getLastestLocationPair();
					if (locationPair != null)
					{
						final AudioServiceController audioController = audioUiController.getController();
						if (!audioController.isWeatherAudioPlay()) {
							audioController.startWeatherAudio(new WeatherAudioListener() {
								// Holds whatever state the controller hands over before weather
								// audio plays, so onAudioStopped can pass it back to
								// restoreCurrent. It stays null if it was never set.
								private Object audioServiceStoreData;

								public void setStoredAudioServiceState(Object data) {
									audioServiceStoreData = data;
								}

								public void onFailReceiveWeather() {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.weather_service_unavalable));
								}

								public void onFailReceiveLocation() {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.gps_get_location_problems));
								}

								public void onAudioStopped() {
									audioController.restoreCurrent(audioServiceStoreData);
								}

								public void onErrorFromService(String error) {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.weather_incorrect_location));
								}
							});
						}
					} else
						DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
				}

				else
					DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
			}

			else
				DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Horizontal scroll changes the volume proportionally to the screen width
			final float val = - distanceX / screenWidth;
			final int newVolume = controller.getVolume() + (int) (controller.getMaxVolume() * val);		
			LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
			controller.setVolume(newVolume);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// This fires only after GestureDetector rules out a double tap, so a double tap never
			// also toggles play.
			if (controller.isRadioPlaying()) {
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
			} else {
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}

			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}
	
	/**
	 * At the end of the slide-out, getParent() is cast to BaseExtendedActivity and this activity
	 * is popped, so the screen must be hosted in a parent of that type.
	 */
	private AnimationsChain getShareCloseAnimationChain() {
		return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {

			@Override
			public void onAnimationStart(Animation animation) {
				super.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});
	}

	/**
	 * Guards closeActivity so repeated exit taps start the close animation only once. It is never
	 * reset.
	 */
	private boolean closePressed;

	@Override
	public void closeActivity() {
		if (!closePressed) {

			closePressed = true;

			getShareCloseAnimationChain().startAnimation(); // Animation on click
		}
	}
	

	@Override
	protected void onDestroy() {
		// Drops the cached layout and unregisters the receiver that setupAudioStatusBar
		// registered.
		rootLayout = null;
		audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}
	
	/**
	 * The positive button carries the don't-allow label: it stores false and runs onDialogNo. The
	 * negative button carries the OK label: it stores true and runs onDialogYes. Cancelling counts
	 * as no. commit writes the preference synchronously, and a null callback is skipped.
	 */
	public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.use_your_current_location_message).setPositiveButton(
				R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						preferences.edit().putBoolean("gps_enabled", false).commit();
						if (onDialogNo != null)
							onDialogNo.run();
					}
				}).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				preferences.edit().putBoolean("gps_enabled", true).commit();
				if (onDialogYes != null)
					onDialogYes.run();

			}
		}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				preferences.edit().putBoolean("gps_enabled", false).commit();
				if (onDialogNo != null)
					onDialogNo.run();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void showGPSSettingsDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog cannot be cancelled with back. Opening settings shows an error message when
		// launchGPSOptions returns false.
		builder.setMessage(R.string.gps_disabled_all_providers).setCancelable(false)
				.setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

						if (!locationProvider.launchGPSOptions()) {
							DialogUtils.showMessageBox(CarActivity.this,
									CarActivity.this.getString(R.string.gps_fail_to_open_settings));
						}
					}
				}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {

				// Cancelling goes through the OnCancelListener below, which dismisses the dialog.
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			
			public void onCancel(DialogInterface dialog) {
				
				dialog.dismiss();
			}
		});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
