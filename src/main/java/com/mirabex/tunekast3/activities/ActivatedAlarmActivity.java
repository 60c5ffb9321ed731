/*
 * Shows the screen for an alarm that has gone off and runs its sound, weather page and ads.
 * onCreate acquires a short screen wake lock, loads the saved AlarmSetup and builds the weather
 * URL. It then loads the page into the WebView and starts the sound, either directly or after
 * weather audio when GPS is used. The off, snooze and back controls each persist a changed
 * AlarmSetup through storageDAO. onResume starts a one-shot auto-close timer, a periodic ad timer
 * and the ad metadata receiver; onPause stops the ad parts and, when the activity is finishing,
 * also cancels the auto-close timer and unregisters the audio broadcast receiver.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class ActivatedAlarmActivity extends BaseActivity {

	/**
	 * Snooze length in minutes, added to Calendar.MINUTE in the snooze handler: pressing snooze at
	 * 7:55 reschedules for 8:05.
	 */
	public static final int SNOOZE_DELAY = 10;

	@Inject
	private AudioUiController audioUiController;

	@Inject
	private AudioServiceController audioServiceController;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private UiCalculations uiCalculations;

	@Inject
	private InterstitialController interstitialController;

	@InjectView(R.id.activated_alarm__webview)
	private WebView webView;

	@InjectView(R.id.activated_alarm_indicatior)
	private RelativeLayout indicatorLayout;

	@InjectView(R.id.activated_alarm_indicator_image_view)
	private ImageView indicatorImage;

	@InjectView(R.id.activated_alarm_now)
	private TextView alarmNow;

	@InjectView(R.id.activated_alarm__off_button)
	private Button offButton;

	@InjectView(R.id.activated_alarm_snooze_button)
	private Button snoozeButton;

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	/**
	 * The "hh" pattern gives a two-digit 12-hour hour, so 13:05 formats as "01" and midnight as
	 * "12".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("hh");

	/**
	 * Set by the receiver once a PlayRadio broadcast arrives; after that, a stream error no longer
	 * triggers the alarm-sound fallback.
	 */
	private boolean isRadioStarted = false;
	/**
	 * Ensures the stream-error fallback (pause radio, loop the alarm sound) runs at most once.
	 */
	private boolean isBeepStartPlaying = false;

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	private String openingWebUrl;
	private PowerManager.WakeLock wakeLock;
	/**
	 * One-shot auto-close timer; created in onResume only while null and cancelled in onPause only
	 * when the activity is finishing.
	 */
	private Timer timer = null;

	@Inject
	private CardUtils cardUtils;

	/**
	 * True only when the custom file was found and is playing; the delayed switch-over then leaves
	 * that sound alone instead of stopping it.
	 */
	private boolean isPlayCustom;

	@Inject
	private TestingHelper testingHelper;

	/**
	 * True from onCreate until the off button, the snooze button or the delayed switch-over first
	 * stops the alarm, so stopPlayAlarm is called at most once across those three paths.
	 */
	private boolean NeedStopAlarm;

	private AlarmSetup alarmSetup;

	private boolean isExternalAlarm;

	/**
	 * Filled by the metadata receiver under key "ak", merged into the next ad request and then
	 * cleared, so each value is sent once.
	 */
	private HashMap<String, Object> externalAdParameters = new HashMap<String, Object>();

	/**
	 * Ad request properties for the main page
	 */
	private AdRequestProperties pageMasterAdProperties = null;
	/**
	 * This timer used for period ad requesting
	 */
	private Timer adTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken before the layout is set so the screen turns on; the acquire times out on its own
		// after 5000 ms.
		wakeLock();
		setContentView(R.layout.activated_alarm);
		
		stateController.setCalledForAlarm(false);
		stateController.setCalledForPreAlarm(false);
		LogFactory.get().i(StateController.class, "ActiatedAlarmActivity");
		stateController.loadBreakingNewsLastPlayed();
		stateController.save();
	
		// A missing extra becomes an empty string, so the later replaceParameter and loadUrl calls
		// get a non-null URL.
		openingWebUrl = getIntent().getStringExtra("alarm_url");
		if (openingWebUrl == null) {
			openingWebUrl = "";
		}
		// Every button handler below changes and re-saves this one restored instance.
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		isExternalAlarm = alarmSetup.isNeedPlayRadio();
		NeedStopAlarm = true;
		openingWebUrl = mirabexHttpUtils.setCommonDynamicParameters(openingWebUrl);
		
		// With the testing feature on, fixed coordinates replace the lat and lon parameters before
		// the page is loaded.
		if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", TestingHelper.FAKE_LATITUDE);
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", TestingHelper.FAKE_LONNGITUDE);
		}

		initializeUi();
		initializeWeatherWebView();
		setupWeatherAudio();
		audioServiceReceiver.registerReceiver(getApplicationContext(), getIntentFilter());
		initializeAd();
	}

	@SuppressWarnings("deprecation")
	private void initializeUi() {
		headerTitleTextView.setText(R.string.alarm_activated_title);
		// Example: at 14:07 this yields hour "02", minute "07" and the PM string.
		String hour = getHourInFormated(Calendar.getInstance());
		String minute = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
		String amOrPm;
		if(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM){
			amOrPm = getString(R.string.alarm_am);
		} else{
			amOrPm = getString(R.string.alarm_pm);
		}
		alarmNow.setText(String.format(getString(R.string.alarm_activated_timer), hour, minute, amOrPm));
		// Off stops the alarm if it has not been stopped yet, pauses the radio and any weather
		// audio, and copies the alarm time into the pre-start fields. It then marks the alarm as
		// played and not set and releases the wake lock. It does not finish the activity; the
		// auto-close timer or a back action does that.
		offButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NeedStopAlarm) {
					NeedStopAlarm = false;
					audioUiController.stopPlayAlarm();
				}
				if (!audioUiController.isRadioStopped()) {
					audioUiController.onPauseRadio();
				}
				
				if (audioServiceController.isWeatherAudioPlay()) {
					audioServiceController.stopWeatherAudio();
				}
				
				alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
				alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
				alarmSetup.setAlarmPlayed(true);
				alarmSetup.setAlarmSetExternal(false);
				alarmSetup.setAlarmSet(false);
				// Incremented on both off and snooze, so each wait started by startWaitPediod gets
				// a code different from the previous one.
				alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				wakeUnlock();

			}
		});

		snoozeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NeedStopAlarm) {
					NeedStopAlarm = false;
					audioUiController.stopPlayAlarm();
				}
				if (!audioUiController.isRadioStopped()) {
					audioUiController.onPauseRadio();
				}
				// Calendar handles the day rollover: a snooze at 23:55 gives hour 0, minute 5.
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MINUTE, SNOOZE_DELAY);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);

				alarmSetup.setPreStartHour(hour);
				alarmSetup.setPreStartMinute(minute);
				alarmSetup.setAlarmPlayed(false);
				alarmSetup.setAlarmSetExternal(false);
				alarmSetup.setAlarmSet(true);
				alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				// The new hour and minute give the sleep time; the wait is then started with the
				// newly incremented pending-intent code before the activity closes.
				long sleepTime = AlarmSetup.getNextAlarmTime(hour, minute, null);

				AlarmSetup.startWaitPediod(ActivatedAlarmActivity.this, hour, minute, sleepTime, alarmSetup.getLastPendingIntentCode());
				wakeUnlock();
				finish();
			}
		});
		// Clears only the set flag and saves; no audio is stopped here.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmSetup.setAlarmSet(false);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				finish();
			}
		});

	}
	
	private void initializeWeatherWebView() {
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// Posted to the view's queue so the indicator is shown once the view is ready; it is
		// hidden again when the page finishes loading.
		webView.post(new Runnable() {

			@Override
			public void run() {
				showLoadingimage();
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webView.post(new Runnable() { 

					@Override
					public void run() {
						hideLoadingImage();
					}
				});

			}
		});

		// The page is loaded only when the alarm uses GPS; otherwise the WebView stays empty. Each
		// of the three failure cases (GPS not allowed, no provider enabled, no last location)
		// shows a message, blanks lat and lon, and still loads the page.
		if (alarmSetup.isUseGPS()) {
			boolean gpsEnabled = preferences.getBoolean("gps_enabled", false);
			if (gpsEnabled) {
				if (locationProvider.isAnyLocationProviderEnabled()) {
					if (locationProvider.getLastestLocationPair() != null) {
						webView.loadUrl(openingWebUrl);
					} else {
						DialogUtils.showMessageBox(this, getString(R.string.gps_get_location_problems));
						openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
						openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
						webView.loadUrl(openingWebUrl);
					}

				} else {
					DialogUtils.showMessageBox(this, getString(R.string.gps_disabled_all_providers));
					openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
					openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
					webView.loadUrl(openingWebUrl);
				}
			} else {
				DialogUtils.showMessageBox(this, getString(R.string.gps_disallowed));
				openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
				openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
				webView.loadUrl(openingWebUrl);
			}
		}
	}
	
	private void setupWeatherAudio() {
		if (alarmSetup.isUseGPS()) {
			// With GPS, sound setup is deferred: setupAudio runs only when the adapter passed to
			// startWeatherAudio invokes this Runnable.
			SimpleWeatherAudioListenerAdapter weatherListener = new SimpleWeatherAudioListenerAdapter(new Runnable() {
				
				@Override
				public void run() {
					setupAudio();
				}
			});
			audioServiceController.startWeatherAudio(weatherListener);
		} else {
			setupAudio();
		}
	}
	
	private void setupAudio() {
		// Passed to prepareAlarm for the type-1 sounds. When run, it waits 5000 ms and then, if
		// nothing has stopped the alarm yet, stops the beep (but not the custom file) and starts
		// the radio if it is stopped.
		Runnable doStopPlayAfterPrepared = new Runnable() {
			
			@Override
			public void run() {
				if (handlerWrapper != null) {
					handlerWrapper.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							if (NeedStopAlarm) {
								NeedStopAlarm = false;
								if (!isPlayCustom) {
									audioUiController.stopPlayAlarm();
								}
								if (audioUiController.isRadioStopped()) {
									audioUiController.onPlayRadio();
								}
							}
						}
					}, 5000);
				}
	
			}
		};
		isPlayCustom = false;
		// Type 0 starts the radio and prepares a looping beep with no callback; type 1 plays the
		// custom file or falls back to a beep. Any other value sets up no sound.
		switch (alarmSetup.getPreAlarmType()) {
		case 0:
			audioUiController.onPlayRadio();
			audioUiController.prepareAlarm("beep.mp3", true, null);
			audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
			 
			break;
		case 1:

			// Falls back to the looping beep with a message when there is no SD card or the file
			// is missing.
			boolean customFound = true;
			if (!cardUtils.isSDCardAvailable()) {
				customFound = false;
			} else {
				File tmpAlarm = cardUtils.getPathToAlarmsDir(this, "preAmarm.mp3");
				if (tmpAlarm.exists()) {
					isPlayCustom = true;
					audioUiController.prepareAlarm(tmpAlarm.getAbsolutePath(), false, doStopPlayAfterPrepared);
					audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
					audioUiController.playAlarmOnce();
				} else {
					customFound = false;
				}
			}
			if (!customFound) {
				DialogUtils.showMessageBox(this, getString(R.string.alarm_no_sd_card));
				audioUiController.prepareAlarm("beep.mp3", true, doStopPlayAfterPrepared);
				audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
				audioUiController.playAlarmLoop();
			}
			break;
		}
	}

	private void wakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Alarm");
		// Not reference-counted, so one release frees the lock however many times it was acquired.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(5000);
	}

	private void wakeUnlock() {
		// Checks isHeld because the 5000 ms timed acquire may already have expired; in that case
		// the field keeps its reference.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	/**
	 * Reacts to audio broadcasts. A stream error that comes before any radio start pauses the
	 * radio and loops the alarm sound instead, so the user still hears an alarm.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mirabex.WLSSAMAudioUiController.PlayRadio".equals(intentAction)) {
				isRadioStarted = true;
			} else if ("com.mirabex.WLSSAMAudioUiController.StreamError".equalsIgnoreCase(intentAction)) {
				if (!isRadioStarted && !isBeepStartPlaying) {
					isBeepStartPlaying = true;
					audioUiController.onPauseRadio();
					audioUiController.playAlarmLoop();
				}
			}
		}

	};

	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.PlayRadio");
		intentFilter.addAction("com.mirabex.WLSSAMAudioUiController.StreamError");
		return intentFilter;
	}

	private String getHourInFormated(Calendar calendarForFormat) {
		return sdf.format(calendarForFormat.getTime());
	}

	/**
	 * Shows the indicator in place of the WebView and starts the frame animation in a further post
	 * on the image view, after the background has been set.
	 */
	private void showLoadingimage() {
		handlerWrapper.post(new Runnable() {

			@Override
			public void run() {
				indicatorLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				indicatorImage.setBackgroundResource(R.drawable.activity_indicator_animation);
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImage.getBackground();

				if (indicatorAnimation != null) {
					indicatorImage.post(new Runnable() {

						@Override
						public void run() {
							indicatorAnimation.start();
						}
					});
				}
			}
		});
	}

	private void hideLoadingImage() {
		handlerWrapper.post(new Runnable() {

			@Override
			public void run() {
				// Stops the animation set in showLoadingimage and swaps the WebView back in.
				AnimationDrawable loadingImage = (AnimationDrawable) indicatorImage.getBackground();
				if (loadingImage != null) {
					loadingImage.stop();
				}
				indicatorLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void initializeAd() {
		pageMasterAdProperties = (AdRequestProperties) JSONSharedPreferencesStorage
				.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);

		int resultAdWidth;
		int resultAdHeight;
		// Keeps the ad's aspect ratio at full screen width. For example, a 320x50 ad on a
		// 1080-pixel-wide screen gives a ratio of 0.15625 and a height of 168. Without a size, the
		// container matches its parent's width and wraps its content's height.
		if (pageMasterAdProperties.getWidth() > 0 && pageMasterAdProperties.getHeight() > 0) {
			// If height or width exists we should calculate widht and height of
			// parent view taking into account
			// aspect ratio
			float adAspectRaito = (float) pageMasterAdProperties.getHeight() / pageMasterAdProperties.getWidth();
			resultAdWidth = uiCalculations.getScreenWidth();
			resultAdHeight = (int) (uiCalculations.getScreenWidth() * adAspectRaito);
		} else {
			// Use default properties for ad layout width and height
			resultAdWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		ViewGroup.LayoutParams params = adMarvelContainer.getLayoutParams();
		params.width = resultAdWidth;
		params.height = resultAdHeight;

		adMarvelContainer.setLayoutParams(params);

		// The ad listener may call back off the UI thread, so each visibility change is moved onto
		// it.
		Runnable onReceiveAd = new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adMarvelContainer.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		Runnable onFaledReceiveAd = new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adMarvelContainer.setVisibility(View.GONE);
					}
				});
			}
		};

		adMarvelView.setListener(adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, "ActivatedAlarmActivity"));
		adMarvelView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		adMarvelView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

	}

	private InterstitialController.AdMetadataReceiver adMetadataReceiver = new InterstitialController.AdMetadataReceiver() {

		@Override
		public void onAdMetadata(String adString) {
			externalAdParameters.put("ak", adString);
			startAdTimer();
		}
	};
	
	private Runnable requestAdRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Merges the parsed page parameters with any external ones. The externals are cleared
			// right after, so they apply to this request only.
			if (pageMasterAdProperties != null) {
				Map<String, Object> adParameters = pageMasterAdProperties.getParsedAdParameters();
				adParameters.putAll(externalAdParameters);
				externalAdParameters.clear();
				adMarvelFactory.setAdditionalParams(adParameters);
				adMarvelView.setEnableAutoScaling(true);
				adMarvelView.setEnableFitToScreenForTablets(true);
				adMarvelView.requestNewAd(adParameters, pageMasterAdProperties.getPartnerId(), pageMasterAdProperties.getSiteId(), ActivatedAlarmActivity.this);
			}	
		}
	};

	/**
	 * Use this method to start new ad request
	 */
	private void requestAd() {
		// Timer threads call this; the request itself runs through handlerWrapper.
		handlerWrapper.post(requestAdRunnable);
	}

	/**
	 * Use this method to start ad timer
	 */
	private void startAdTimer() {
		// Stopping first keeps at most one ad timer. The poll time is in seconds: 30 gives a
		// request every 30000 ms starting immediately. A value of 0 or less means no periodic
		// requests.
		stopAdTimer();
		if (pageMasterAdProperties != null) {
			if (pageMasterAdProperties.getPollTime() > 0) {
				adTimer = new Timer("ActivatedAlarm_AdTimer");
				adTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						requestAd();
					}
				}, 0, pageMasterAdProperties.getPollTime() * 1000);
			}
		}
	}

	/**
	 * Use this method to stop ad timer
	 */
	private void stopAdTimer() {
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Same as the header back button: the alarm is marked not set, saved, and the activity
		// closes.
		alarmSetup.setAlarmSet(false);
    	storageDAO.backupData(AlarmSetup.class, alarmSetup);
    	finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The auto-close timer and the audio receiver live until the activity finishes; the ad
		// timer, metadata receiver and wake lock are released on every pause.
		if (isFinishing()) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			audioServiceReceiver.unregisterReceiver(getApplicationContext());
		}
		adMarvelView.pause(this);
		// Paired with startAdTimer and startMetadataReceiver in onResume.
		stopAdTimer();
		interstitialController.stopMetadataReceier(this, adMetadataReceiver);
		wakeUnlock();
	}

	@Override
	protected void onStart() {
		super.onStart();
		adMarvelView.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		adMarvelView.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adMarvelView.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created only when no timer exists, so resuming again does not restart the countdown. The
		// timer thread posts finish() through handlerWrapper.
		if (timer == null) {
			timer = new Timer("AutoCloseAlarmTimer");
			long autoCloseDelay = StationLoaderHelper.getCloseAlarmDelay(ActivatedAlarmActivity.this);
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}, autoCloseDelay);
		}
		adMarvelView.resume(this);
		startAdTimer();
		interstitialController.startMetadataReceiver(this, adMetadataReceiver);
	}

	/**
	 * The save and restore hooks of the base activity have no work to do here.
	 */
	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
	}
}
