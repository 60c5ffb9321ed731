/*
 * Hosts the radio player screen: it restores the station profile, navigation, page layout and
 * alarm settings from storage, then builds the vertical list, menu, audio player, timer strip and
 * ad banner, and registers its broadcast receivers. Lifecycle hooks tie these together: onLoad or
 * onRestore fill the shared model fields that onCreate then reads, resume re-reads the alarm state
 * and may start a pending alarm, and onPause tears everything down through clean() once the
 * activity is finishing. A changed station profile is fetched in the background after a delay and
 * is kept only for saving. Switching station restarts this activity with the chosen station's
 * extras, and onSave skips persisting in that case.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.AdMarvelFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.vector.Vector2i;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.NotificationUtils;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Calendar;

import roboguice.inject.InjectView;

public class MainActivity extends BaseAdActivityGroup {
	/**
	 * Broadcast action that the car mode screen's closing is matched against; EXTRA_CAR_MODE_TYPE
	 * must equal TYPE_CAR_MODE for the receiver to act.
	 */
	public static final String	ACTION_CAR_MODE_CLOSED	= "com.mirabex.WLSSAM.actionCarModeClosed";
	public static final String	EXTRA_CAR_MODE_TYPE		= "EXTRA_CAR_MODE_TYPE";
	public static final String	TYPE_CAR_MODE			= "CarMode";

	/**
	 * Action that SliderOrCurrentMasterBroadcastReceiver is registered for, so slider and current
	 * master item clicks reach this activity.
	 */
	public static final String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED = "com.mirabex.WLSSAM.sliderOrCurrentMasterItemClicked";
	
	public static final String LINE1 	= "line1";
	public static final String LINE2 	= "line2";
	public static final String IMG_URL 	= "img_url";
	public static final String IMG_MD5 	= "img_md5";
	public static final String ATN_TYPE = "action_type";
	public static final String ATN_URL 	= "action_url";
	public static final String ATN_GUID = "action_guid";
	/**
	 * Boolean extra that marks a launch from an alarm; onCreate copies it into alarmSetup, which
	 * then drives the wake lock and the waiting player state.
	 */
	public static final String EXTRA_START_AND_PLAY_ALARM = "EXTRA_START_AND_PLAY_ALARM";

	public static final String EXTRA_START_ONE_MINUTE_BEFORE = "EXTRA_START_ONE_MINUTE_BEFORE";
	
	public static final String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED = "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";
	
	/**
	 * Delay in milliseconds before the station profile refresh starts; it is passed to postDelayed
	 * in updateStationProfile.
	 */
	private static final int GET_NEW_STATION_PROFILE = 5000;
	@Inject private ImageLoader imageLoader;
	@Inject private ImageDecoder imageDecoder;
	
	private MetadataChangedReceiver metadataChangedReceiver;
	/**
	 * stationProfile is the profile the screen was built from; stationProfileForSave is what
	 * onSave writes, and a background refresh replaces only that one.
	 */
	private StationProfile stationProfile, stationProfileForSave;
	private NavigationControl navigationControl;
	private AlarmSetup alarmSetup;
	@Inject protected NielsenHelper nielsenHelper;
	private PageMaster pageMaster;
	private MenuController menuController;
	private TimerViewSetup timerViewSetup;
	
	private TunekastReceiver sliderOrCurrentMasterBroadcastReceiver;
	private TunekastReceiver menuBroadcastReceiver;
	private TunekastReceiver smsBroadcastReceiver;
	private TunekastReceiver carModeClosedReceiver;
	private IntentFilter sliderOrCurrentMasterIntentFilter;
	private IntentFilter menuIntentFilter;
	private IntentFilter carModeClosedIntentFilter;

	@Inject public TestingHelper testingHelper;
	
	/**
	 * Count of SMS part results received so far for the current message; reset to zero once all
	 * parts are in.
	 */
	private int sentSmsParts = 0;
	/**
	 * Set when any part of the current SMS reports a result other than RESULT_OK; decides which
	 * message is shown after the last part.
	 */
	private boolean sentSmsWithError = false;
	
	/**
	 * Partial wake lock taken for alarm starts; it is held non reference counted, so one release
	 * frees it however often it was acquired.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Set in onLoad and cleared on first use in updateStationProfile, so the profile is refetched
	 * once per load rather than on every resume.
	 */
	private boolean needReloadStationProfile = false;
	
	@Inject private DownloadServiceAccessor downloadServiceAccessor;
	@Inject private ChangeMultistationHelper changeMultistationHelper;
	
	@Inject private VerticalUiController verticalUiController;

	/**
	 * Gates disposal of the audio UI controller in clean(); the audio controller is disposed only
	 * while this is false.
	 */
	boolean CloseFromMultistationNotCloseAudioService;
	@Inject private MediaServiceFacade mediaServiceFacadeForStopAudioFromMultistation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass call comes first; alarmSetup, stationProfile and the injected views must
		// already be set when the lines below read them.
		super.onCreate(savedInstanceState);
		
		timerViewSetup = new TimerViewSetup(this);
		// Each launch recomputes the alarm flags from the intent: a normal launch clears the
		// external alarm flag, an alarm launch also asks for the radio to play, and the played
		// flag starts false either way.
		if (getIntent() != null) {
			alarmSetup.setAlarmSetExternal(getIntent().getBooleanExtra(EXTRA_START_AND_PLAY_ALARM, false));
			alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
			alarmSetup.setAlarmPlayed(false);
		}

		// A partial wake lock keeps the CPU running while the screen may be off, so an alarm or
		// pre-alarm launch can get as far as starting playback; any earlier lock is released first
		// so only one is held.
		if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
			if ( (wakeLock != null) && wakeLock.isHeld() )
				wakeLock.release();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
		// The flags just set are persisted because resume() reloads alarmSetup from storage and
		// would otherwise see the old values.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		metadataChangedReceiver = new MetadataChangedReceiver();
		metadataChangedReceiver.registerReceiver(this, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
		CloseFromMultistationNotCloseAudioService = false;
		downloadServiceAccessor.initialize();
		// Order matters: the sizes pass is only posted and runs after layout, the vertical UI
		// needs pageMaster and stationProfile, and the audio service is told whether this is a
		// recreation so it does not autoplay.
		initializeSizesUi();
		showFirstStartOverlay();
		initializeVerticalUi();
		initializeMenuUi();
		initializeAudioService(savedInstanceState != null);
		initializeTimerUi();
		initializeAdBanner();
		registerSliderReceiver();
		registerMenuReceiver();
		registerSmsReceiver();
		registerCarModeClosedReceiver();
	}

	/**
	 * Wires the station switch helper to this activity: before loading it marks the finish as a
	 * station change so onSave skips persisting, and when loading ends it restarts this activity
	 * for the new station.
	 */
	private void initializeVerticalUi() {
		changeMultistationHelper.setStationProfile(stationProfile);
		changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {
			@Override
			public void run() {
				restartActivityForMultistation(null);
			}
		});
		changeMultistationHelper.setBeforeStartLoading(new Runnable() {
			@Override
			public void run() {
				isFinishingFromChangeStation = true;
			}
		});
		// The vertical list gets the handler and the page model, and its RSS headlines come from
		// the current station profile.
		verticalUiController.initialize(this,verticalListView, pageMaster, handlerWrapper, changeMultistationHelper);		
		verticalUiController.setRssHeadlines(stationProfile.getRssHeadlines());
	}

	/**
	 * Launches a fresh instance of this activity, explicitly targeted at this package and class,
	 * copying any extras from data so the new instance sees the chosen station; this instance
	 * finishes afterwards, which runs onPause with isFinishing true.
	 */
	private void restartActivityForMultistation(Intent data) {
		Intent intent = new Intent(MainActivity.class.toString());
		intent.setPackage(getPackageName());
		intent.setClass(getApplicationContext(), MainActivity.class);
		if (data != null && data.getExtras() != null) {
			intent.putExtras(data.getExtras());			
		}
		startActivity(intent);
		finish();
	}
	

	/**
	 * Makes the whole timer strip open the alarm screen, then decides whether it shows and what it
	 * says, from the shutdown delay and the alarm flags.
	 */
	private void initializeTimerUi() {
		View.OnClickListener listener = new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				openAlarmSetup(MainActivity.this);
			}
		};
		this.timerLayout.setOnClickListener(listener);
		this.timerTextHit.setOnClickListener(listener);
		this.timerTextLabel.setOnClickListener(listener);
		this.timerTextTimer.setOnClickListener(listener);
		
		Calendar calendarNow;
		String labelMessage = "";
		String hintMessage = "";
		String timerMessage = "";
		boolean shutdownNeedShow = false;
		boolean alarmNeedShow = false;

		if (alarmSetup.getShutdownDelay() != -1) {
			// delta is the time left of the shutdown timer. A value of -1 for the delay means no
			// shutdown timer.
			long delta = alarmSetup.getShutdownSetTime() + alarmSetup.getShutdownDelay() - Calendar.getInstance().getTimeInMillis();
			// Example: delay 600000 ms set 240000 ms ago gives delta 360000 ms, so d is 360 and
			// the text shows 6 minutes 0 seconds.
			if (delta > 0) {
				shutdownNeedShow = true;
				// More than the whole delay left means a set time ahead of now: it restarts at now
				// and is persisted, and the full delay is shown.
				if (delta > alarmSetup.getShutdownDelay()) {
					alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
					storageDAO.backupData(AlarmSetup.class, alarmSetup);
					delta = alarmSetup.getShutdownDelay();
				}
				// Milliseconds are truncated to whole seconds before splitting into minutes and
				// seconds.
				int d = (int) (delta / 1000);
				int minute = d / 60;
				int second = d % 60;
				timerMessage = String.format(getString(R.string.main_timer_shutdown_timer), minute, second);
				hintMessage = getString(R.string.main_timer_shutdown_hint);
				labelMessage =  getString(R.string.main_timer_shutdown_label);
			}
		}
		
		// Computes the time left until the pre-start time, rolling to tomorrow if that time has
		// passed today, and shows it as hours and minutes.
		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			alarmNeedShow = true;
			int hour;
			int minute;
			calendarNow = Calendar.getInstance();
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			c.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			// Example: at 22:30:15 with a pre-start of 06:00 the target becomes tomorrow's 06:00.
			if (calendarNow.after(c)) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			// Subtracting the current clock fields from the target turns it into a duration in the
			// hour and minute fields; Calendar carries borrows across the day. Continuing the
			// example, 06:00 minus 22:30:15 leaves 07:29:45.
			c.add(Calendar.HOUR_OF_DAY, -calendarNow.get(Calendar.HOUR_OF_DAY));
			c.add(Calendar.MINUTE, -calendarNow.get(Calendar.MINUTE));
			c.add(Calendar.SECOND, -calendarNow.get(Calendar.SECOND));
			c.add(Calendar.MILLISECOND, -calendarNow.get(Calendar.MILLISECOND));
			
			// The extra minute makes partial minutes round up: 07:29:45 becomes 07:30:45, so the
			// strip reads 7 hours 30 minutes.
			c.add(Calendar.MINUTE, 1);
			
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			timerMessage = String.format(getString(R.string.main_timer_alarm_timer), hour, minute);
			hintMessage = getString(R.string.main_timer_alarm_hint);
			labelMessage = getString(R.string.main_timer_alarm_label);
		}
		
		if (!alarmNeedShow && !shutdownNeedShow) {
			this.timerLayout.setVisibility(View.GONE);
		} else {
			this.timerLayout.setVisibility(View.VISIBLE);
			// The text views are filled here only when a shutdown timer runs; if an alarm is also
			// set, its strings were computed last and are the ones shown.
			if (shutdownNeedShow) {
				this.timerTextLabel.setText(labelMessage);
				this.timerTextTimer.setText(timerMessage);
				this.timerTextHit.setText(hintMessage);
			}


			// timerViewSetup is queued on the handler so it runs after this setup, whenever the
			// strip is visible.
			if (handlerWrapper != null)
				handlerWrapper.post(timerViewSetup);
			
		}
	}
	
	/**
	 * Opens the alarm settings screen through the app helper, with the intent explicitly bound to
	 * AlarmActivity in this package.
	 */
	public void openAlarmSetup(Context context) {
		Intent intent = new Intent();

		intent.setClass(context, AlarmActivity.class);
		intent.setPackage(this.getPackageName());
		MirabexAppUtils.openActivity(context, AlarmActivity.class, intent);
	}
	
	/**
	 * Request code 300 is matched in onActivityResult; is_first false tells the station list it is
	 * opened from a running player.
	 */
	public void openMultiStations(Context context) {
		Intent intent = new Intent();
		intent.setClass(this, MultistationActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra("is_first", false);
		startActivityForResult(intent, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 300: {
				// Only result code 600 with data counts as a chosen station: the flag makes onSave
				// skip persisting, clean() releases this instance, and the restart copies the
				// data's extras.
				if (resultCode == 600 && data != null) {
					isFinishingFromChangeStation = true;
					clean();
					restartActivityForMultistation(data);				
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Destroyed without finishing (recreated), onPause did not tear down: the receivers and
		// the wake lock that onCreate took are released here, while the audio plays on.
		if (!isFinishing()) {
			if (metadataChangedReceiver != null)
				metadataChangedReceiver.unregisterReceiver(this);
			unregistreAllReceivers();
			if (wakeLock != null && wakeLock.isHeld()){
				wakeLock.release();
			}
		}
		super.onDestroy();
		LogFactory.get().i(MenuController.class, "Main activity... destroy end");
	}

	/**
	 * Releases everything this activity set up: controllers, receivers, ad views, the wake lock
	 * and the handler, then nulls the model and helper fields. It runs from onPause when finishing
	 * and before a station switch restart, so nothing here may be used afterwards.
	 */
	private void clean() {
		if (menuController != null) {
			menuController.dispose();
			menuController = null;
		}
		
		if (verticalUiController != null) {
			verticalUiController.dispose();
		}
		
		getIntent().putExtras(new Bundle());
		
		// Marks this activity as no longer the running instance and stops the timer used while
		// radio runs in the background.
		MirabexAppUtils.setRunningInstance(this, false);
		MirabexAppUtils.destroyRadioInBackgroundTimer();

		if (metadataChangedReceiver != null)
			metadataChangedReceiver.unregisterReceiver(this);
		
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		
		if (audioUiController != null && CloseFromMultistationNotCloseAudioService == false) {
			audioUiController.dispose();
		}
		
		if (interstitialController != null) {
			interstitialController.dispose();
			interstitialController = null;
		}

		// Receivers are unregistered before the handler is disposed, so no broadcast posts into a
		// handler that is going away.
		unregistreAllReceivers();
		if (wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
		}
		if (handlerWrapper != null)
			handlerWrapper.dispoce();
		
		mirabexHttpUtils = null;
		wakeLock = null;
		mediaServiceFacadeForStopAudioFromMultistation = null;
		this.imageLoader = null;
		this.imageDecoder = null;
		this.metadataChangedReceiver = null;
	    this.stationProfile = null;
		this.stationProfileForSave = null;
		this.navigationControl = null;
		this.menuController = null;
	    this.sliderOrCurrentMasterBroadcastReceiver = null;
	    this.menuBroadcastReceiver = null;
	    this.smsBroadcastReceiver = null;
	    this.sliderOrCurrentMasterIntentFilter = null;
	    this.menuIntentFilter = null;
		this.adBannerTimer = null;
		this.alarmSetup = null;
		this.timerViewSetup = null;
		LogFactory.get().i(MenuController.class, "Main activity... Clean");
	}
    
    /**
     * Replaces any held wake lock with a fresh partial one that expires by itself after 3000 ms,
     * enough to keep the CPU awake while the alarm screen opens for the station's alarm URL.
     */
    void runAlarm() {
		if ((wakeLock != null ) && (wakeLock.isHeld())) {
			wakeLock.release();
			wakeLock = null;
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity 2");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(3000);
    	AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);
    }

	/**
	 * True while the car mode screen is over this one; the ad banner timer is not started then,
	 * and the car mode closed broadcast clears it.
	 */
	private boolean isCarModeShown = false;
	/**
	 * Set when this activity finishes because of a station switch; onSave reads it to skip saving
	 * once and then resets it.
	 */
	private boolean isFinishingFromChangeStation = false;

	public void setCarModeShown(boolean isCarModeShown) {
		this.isCarModeShown = isCarModeShown;
	}
	
	public boolean isCarModeShown() {
		return isCarModeShown;
	}
	
	/**
	 * Suppresses the banner refresh timer while car mode is shown; the car mode closed receiver
	 * calls this again after clearing the flag.
	 */
	@Override
	protected void startAdBannerTimer() {
		if(!isCarModeShown)
			super.startAdBannerTimer();
	}
	
	@Override
	protected void resume() {
		// The alarm state is reloaded from storage on every resume, so changes saved by the alarm
		// screen or by onCreate are seen here.
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		
		audioUiController.updateViewAfterRecume();
		
		handlerWrapper.post(timerViewSetup);
		
		// An external alarm that has not yet played opens the alarm screen and skips the normal
		// resume, including interstitial polling and the superclass resume.
		if (alarmSetup.isAlarmSetExternal() && alarmSetup.isAlarmPlayed() == false) {
			runAlarm();
		} else {
			
			// On a normal resume the wake lock taken by onCreate for an alarm or pre-alarm is no
			// longer needed and is released.
			if ( (wakeLock != null) && wakeLock.isHeld() ) {
				wakeLock.release();
				wakeLock = null;
			}
			
			interstitialController.startPollIfNotRun();
			
			super.resume();
		}
		
		if (verticalUiController != null) {
			verticalUiController.onResumeActivity(this);
		}
		
		// Runs last so the refresh is queued only after the screen is resumed; it does anything
		// only once per onLoad.
		updateStationProfile();
	}

	/**
	 * Shows the first start help overlay unless the stored preference says not to; tapping hides
	 * it for now, and the checkbox writes the preference immediately, so unchecking it brings the
	 * overlay back on the next start.
	 */
	private void showFirstStartOverlay() {
		boolean doNotShowAgain = preferences.getBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", false);
		if (!doNotShowAgain) {
			View layout = findViewById(R.id.main_first_start_layout);
			layout.setVisibility(View.VISIBLE);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
			CheckBox box = (CheckBox) layout.findViewById(R.id.main_first_start_do_not_show);
			box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						preferences.edit().putBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", isChecked).commit();
					}
			});
		} else {
			findViewById(R.id.main_first_start_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches a fresh profile for the current station: after a 5000 ms delay on the handler it
	 * starts a thread that requests the profile, and on success stores it in temporary storage
	 * under the last station key and pushes its ad and stream settings into the interstitial
	 * controller and StationLoaderHelper.
	 */
	private void updateStationProfile() {
        if (needReloadStationProfile) {
        	needReloadStationProfile = false;
        	// storageDAO is copied into a final local so the callback, which may run after this
        	// method returns, keeps a reference to it.
        	final StorageDAO localStorageDAO = storageDAO;
        	handlerWrapper.postDelayed(new Runnable() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							final String url = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);
							DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
								@Override
								public void onTimeout(SocketTimeoutException e) {
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, timeout.", e);
								}
								@Override
								public void onReady(StationProfile data) {
									if (data != null) {
										String key = StationLoaderHelper.getLastStationProfileKey(MainActivity.this);
										LogFactory.get().i(StationLoaderHelper.class, "Update Station Profile for: " + key);
										localStorageDAO.backupDataToTemp(key, data);

										final StationProfile newData = data;
										interstitialController.adInterstitialShowDelay().set(newData.getAdInerstitialDelay());
										interstitialController.skipInterstitialAfterVideo().set(newData.getAdInerstitialSkip());
										interstitialController.skipInterstitialAfterBackground().set(newData.getAdInerstitialBackgroundSkip());
										interstitialController.adVideoRestartDelay().set(newData.getAdPrerollVideoRestartInBackground());
										StationLoaderHelper.setCallSign(MainActivity.this, newData.getCallSign());
										StationLoaderHelper.setStationGroupName(MainActivity.this, newData.getGroupName());
										StationLoaderHelper.setStationStreamUrlSrc(MainActivity.this, newData.getStreamUrlSrc());
										StationLoaderHelper.setPrerollAudioUrl(MainActivity.this, newData.getPrerollAudioUrl());
										
										handlerWrapper.post(new Runnable() {
											@Override
											public void run() {
												// Assigned on the handler thread; only
												// stationProfileForSave changes, so onSave persists
												// the new profile while the screen keeps showing the
												// one it was built from.
												stationProfileForSave = newData;
												omnitureHelper.onAppStart(MainActivity.this, newData.getCallSign());
												interstitialController.enabledAdAudioVideo().set(newData.isPrerollVideoPrerollAudioEnabled());
											}
										});
									}
								}
								@Override
								public void onError(Exception e) {
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, error.", e);
								}
							};
							// With no stored profile URL the default profile request is used;
							// otherwise the profile is fetched from that URL without
							// reinitialising the master data.
							if (TextUtils.isEmpty(url)) {
								mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
							} else {
								mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
							}
						}
					}).start();		
				}
			}, GET_NEW_STATION_PROFILE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");
		
		// Pausing stops the vertical UI and the interstitial sync and poll timers; resume starts
		// the poll again.
		if (verticalUiController != null) {
			verticalUiController.onPauseActivity(this);
		}
		
		interstitialController.stopAdSync();
		interstitialController.stopPollTimer();
		
		// Teardown happens here on finishing; a destroy without finishing releases the receivers
		// and the wake lock in onDestroy().
		if (isFinishing()) {
			clean();
		}
	}

	@Override
	public void onBackPressed() {
		// While the menu is open, back closes it instead of offering to leave.
		if (menuController.getMenuState() == MenuController.MENU_OPENED) {
			menuController.changeMenuState(MenuController.MENU_CLOSED);
		} else {
			showContinueInBackgroundDialog();
		}		
	}
	
	private int resultNowPlayingHeight;
	private int resultCurrentMasterImageHeight;
	@InjectView(R.id.mainRoot) private ViewGroup rootLayout;
	@InjectView(R.id.mainLayout) private RelativeLayout mainLayout;

	@InjectView(R.id.playerFrame) private RelativeLayout playerFrame;
	@InjectView(R.id.admarvel_view) private AdMarvelView adView;
	@InjectView(R.id.admarvel_view_layout) private RelativeLayout adLayout;
	@InjectView(R.id.admarvel_view_layout_background) private RelativeLayout adViewLayoutBackground;
	@InjectView(R.id.timerLayout) public RelativeLayout timerLayout;
	@InjectView(R.id.timerTextViewTimer) public TextView timerTextTimer;
	@InjectView(R.id.timerTextViewHint) public TextView timerTextHit;
	@InjectView(R.id.timerTextViewLabel) public TextView timerTextLabel;
	@InjectView(R.id.verticalList) private ListView verticalListView;

    /**
     *  initializing all sizes
     */
    private void initializeSizesUi() {
    	// Posted to the root view so it runs after the first layout pass, when the measured sizes
    	// below are known.
    	rootLayout.post(new Runnable() {
			@Override
			public void run() {
				// The screen size is the smaller of the stored size and the measured main layout,
				// defaulting to the measured size when nothing is stored.
				int screenHeight = preferences.getInt("SHARED_SCREEN_HEIGHT", mainLayout.getMeasuredHeight());
				int screenWidth  = preferences.getInt("SHARED_SCREEN_WIDTH", mainLayout.getMeasuredWidth());
				
				if (mainLayout.getMeasuredHeight() < screenHeight) screenHeight = mainLayout.getMeasuredHeight();
				if (mainLayout.getMeasuredWidth() < screenWidth) screenWidth = mainLayout.getMeasuredWidth();
				
				// With no ad size available the ad slot is taken as the full width with zero
				// height, so the layout maths below still works.
				Vector2i adSizes = UiCalculations.getOrCalcAdViewSizes(pageMaster, MainActivity.this, false);
				if (adSizes == null) {
					adSizes = new Vector2i(screenWidth, 0);
				}
				int nowHeight = (int)getResources().getDimension(R.dimen.current_item_layout_height);
				int tickerHeight = (int)getResources().getDimension(R.dimen.ticker_height);
				int currentMasterWidth = screenWidth;
				// The current master image is square, as tall as the screen is wide.
				int currentMasterHeight = currentMasterWidth;
				int playerHeight = uiCalculations.get(R.id.main_player, CalculationTypes.Height);
				int playerTopPadding = (int)getResources().getDimension(R.dimen.player_radio_top_padding);
				// delta is the height left under the image and the player; blockHeight is what the
				// ad, now playing row and ticker need together.
				int delta = screenHeight - currentMasterHeight - (playerHeight + playerTopPadding);
				int blockHeight = adSizes.y + nowHeight + tickerHeight;
				
				int resultCurrentMasterImageHeight, resultNowPlayingHeight, resultAdTopMarigin, resultTickerTopMargin;
				resultCurrentMasterImageHeight = currentMasterHeight;
				// Example: screen height 1200, width 720, player 200 plus padding 20 gives delta
				// 260; with ad 100, now playing 80 and ticker 40 the block is 220, so it fits
				// below the image: now playing 80, ad top 800, ticker top 180.
				if (delta > blockHeight) {
					resultNowPlayingHeight = nowHeight;
					resultAdTopMarigin = resultCurrentMasterImageHeight + nowHeight;
					resultTickerTopMargin = blockHeight - tickerHeight;
				} else if (delta <= 0) {
					resultNowPlayingHeight = blockHeight;
					resultAdTopMarigin = resultCurrentMasterImageHeight - blockHeight + nowHeight;
					resultTickerTopMargin = resultAdTopMarigin + resultNowPlayingHeight - tickerHeight;
				} else {
					// Partial room: the block is pushed up into the image by the missing height.
					// With delta 150, ad top is 650; 650 plus 80 exceeds 720, so the ad and ticker
					// sit at 720 and now playing keeps 80. With delta 50, ad top is 550; then now
					// playing is 170, ad top 630 and ticker top 690.
					resultAdTopMarigin = resultCurrentMasterImageHeight - (blockHeight - delta);
					if (resultAdTopMarigin + nowHeight > resultCurrentMasterImageHeight) {
						resultNowPlayingHeight = nowHeight;
						resultTickerTopMargin = resultCurrentMasterImageHeight;
						resultAdTopMarigin = resultCurrentMasterImageHeight;
					}
					else {
						resultNowPlayingHeight = blockHeight - delta; 
						resultAdTopMarigin = resultCurrentMasterImageHeight - resultNowPlayingHeight + nowHeight;
						resultTickerTopMargin = resultAdTopMarigin + adSizes.y - tickerHeight;
					}
				}
				// Only these two results are kept in fields, for the getters; the ad and ticker
				// margins are not applied to views here.
				MainActivity.this.resultCurrentMasterImageHeight = resultCurrentMasterImageHeight;  
				MainActivity.this.resultNowPlayingHeight = resultNowPlayingHeight;
				
				
				
				// The ad background fills the width and the ad container takes the image width,
				// both at the ad height.
				RelativeLayout.LayoutParams adLayoutParamsBackground = (RelativeLayout.LayoutParams) adViewLayoutBackground.getLayoutParams();
				adLayoutParamsBackground.width = ViewGroup.LayoutParams.MATCH_PARENT;
				adLayoutParamsBackground.height = adSizes.y;
				adViewLayoutBackground.setLayoutParams(adLayoutParamsBackground);				
				
				RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();				
				adLayoutParams.width = currentMasterWidth;
				adLayoutParams.height = adSizes.y;
				adLayout.setLayoutParams(adLayoutParams);
				
				// The root height, from the stored screen height or the measured root, is handed
				// to uiCalculations before the views below are registered with it.
				int rootHeight = preferences.getInt("SHARED_SCREEN_HEIGHT", rootLayout.getMeasuredHeight());
				uiCalculations.setRootLayoutHeight(rootHeight);
				View view = findViewById(R.id.verticalLayout);
				uiCalculations.setup(R.id.verticalLayout, view);
				
				view = findViewById(R.id.main_first_start_tap_to_continue);
				uiCalculations.setup(R.id.main_first_start_tap_to_continue, view);
				
				view = findViewById(R.id.main_first_start_volume_bar);
				uiCalculations.setup(R.id.main_first_start_volume_bar, view);
				
				view = findViewById(R.id.main_first_start_staton_site);
				uiCalculations.setup(R.id.main_first_start_staton_site, view);
				
				view = findViewById(R.id.main_first_start_mute);
				uiCalculations.setup(R.id.main_first_start_mute, view);
				
				view = findViewById(R.id.main_first_start_ticker);
				uiCalculations.setup(R.id.main_first_start_ticker, view);
				
				view = findViewById(R.id.main_first_start_more_info);
				uiCalculations.setup(R.id.main_first_start_more_info, view);				
				
				view = findViewById(R.id.main_first_start_scroll_page);
				uiCalculations.setup(R.id.main_first_start_scroll_page, view);
				
				view = findViewById(R.id.main_first_start_more_info_image);
				uiCalculations.setup(R.id.main_first_start_more_info_image, view);
				
				view = findViewById(R.id.admarvel_view_layout_background);
				uiCalculations.setup(R.id.admarvel_view_layout_background, view);
			}
		});    	
    }
	
    /**
     *  customize menu
     */
	private void initializeMenuUi() {
		// The menu exists only when navigation data was restored; onBackPressed and onKeyDown read
		// menuController without a null check.
		if (this.navigationControl != null) {
			this.menuController = new MenuController(this, navigationControl, rootLayout);
		}
	}
	
	/**
	 * initializing audio service and audio ui
	 */
	private void initializeAudioService(boolean isRestore) {
		// The audio UI controller can already be initialised from an earlier instance; then the
		// player view is only reattached and shown as stopped, without starting playback.
		if (audioUiController.isInited()) {
			audioUiController.addRadioPlayerView(playerFrame, rootLayout);
			audioUiController.displayRadioStopped();
		} else {
			audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(), stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl(), stationProfile.getStreamAlertUrl());
			audioUiController.addRadioPlayerView(playerFrame, rootLayout);

			// Any active or pending alarm makes the player wait for it rather than start playing
			// now.
			boolean useAlarm = ( alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm() );
			if (useAlarm && ( alarmSetup.isAlarmPlayed() == false) ) {
				audioUiController.displayRadioWaiting();
			} else if (isRestore) { // on recreation not play
				audioUiController.displayRadioStopped();
			} else {
				audioUiController.onPlayRadio();
			}
		}		
	}

	private void registerMenuReceiver(){
		getMenuBroadcastReceiver().registerReceiver(this, getMenuIntentFilter());
	}

	private void registerSliderReceiver(){
		getSliderOrCurrentMasterBroadcastReceiver().registerReceiver(this, getSliderOrCurrentMasterIntentFilter());
	}

	/**
	 * Receives the "sms_sent" results, one broadcast per sent part.
	 */
	private void registerSmsReceiver(){
		getSmsBroadcastReceiver().registerReceiver(this, new IntentFilter("sms_sent"));
	}
	
	/**
	 * Each receiver and filter getter creates its object on first use and returns the same one
	 * afterwards, so register and unregister act on one instance.
	 */
	private TunekastReceiver getMenuBroadcastReceiver(){
		if (menuBroadcastReceiver == null){
			menuBroadcastReceiver = new MenuBroadcastReceiver(this, omnitureHelper, nielsenHelper);
		}
		return menuBroadcastReceiver;
	}
	
	private IntentFilter getMenuIntentFilter(){
		if (menuIntentFilter == null){
			menuIntentFilter = new IntentFilter();
			menuIntentFilter.addAction("com.mirabex.WLSSAM.menuItemClicked");
		}
		return menuIntentFilter;
	}
	
	private TunekastReceiver getSmsBroadcastReceiver(){
		if (smsBroadcastReceiver == null){
			smsBroadcastReceiver = new TunekastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (getResultCode() != Activity.RESULT_OK) {
						sentSmsWithError = true;
					}
					
					sentSmsParts++;
					
					// The part count comes from each broadcast and defaults to 1. Example: for a 3
					// part message whose second part fails, the error flag is set then, and on the
					// third broadcast the failure message is shown and both counters reset.
					if (sentSmsParts == intent.getIntExtra(SmsStationActivity.SMS_PARTS_COUNT, 1)) {
						if (sentSmsWithError) {
							NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_failed_message));
						} else {
							NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_success_message));
						}
						sentSmsParts = 0;
						sentSmsWithError = false;
					}
				}
			};
		}
		return smsBroadcastReceiver;
	}
	
	private IntentFilter getSliderOrCurrentMasterIntentFilter(){
		if (sliderOrCurrentMasterIntentFilter == null){
			sliderOrCurrentMasterIntentFilter = new IntentFilter();
			sliderOrCurrentMasterIntentFilter.addAction(ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
		}
		return sliderOrCurrentMasterIntentFilter;
	}

	private TunekastReceiver getSliderOrCurrentMasterBroadcastReceiver(){
		if (sliderOrCurrentMasterBroadcastReceiver == null){
			sliderOrCurrentMasterBroadcastReceiver = new SliderOrCurrentMasterBroadcastReceiver(this);
		}
		return sliderOrCurrentMasterBroadcastReceiver;
	}
	
	@Override
	protected int getContentViewId() {
		return R.id.main_empty_layout;
	}

	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
    protected int getExtendedActivityLayoutId() {
		return R.layout.main_screen;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back key press is consumed when onExiting() returns false; otherwise the event goes on
		// to the superclass.
		if ( event.getAction() == KeyEvent.ACTION_DOWN ){
		     switch ( event.getKeyCode() ){
		         case KeyEvent.KEYCODE_BACK:
		        	 if (onExiting() == false) {
		        		 return true;
		        	 }
		     }
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the options menu only when debug logging is off.
		if (!Application.DEBUG_LOG) {
			if ( keyCode == KeyEvent.KEYCODE_MENU ) {
				menuController.optionsButtonIsPressed();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks whether to exit the named station; OK stops the download service, flags the download
	 * manager to stop and finishes, which runs clean() through onPause.
	 */
	public void showExitDialog(){
		String stationName = stationProfile.getDisplayStationName();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage("Exit " + stationName + "?");
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 downloadServiceAccessor.destroy();
				 downloadManager.setNeedStop();
				 finish();
			}
		});
		
		builder.setNegativeButton(R.string.cancel_button, null);
		
		builder.show();
	}
	
	/**
	 * Back outside the menu lands here: OK keeps the radio playing by moving the task to the
	 * background, while Exit app stops downloads and finishes this activity.
	 */
	public void showContinueInBackgroundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.continue_radio_in_background));
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveTaskToBack(true);
			}
		});
		
		builder.setNeutralButton("Exit app", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadServiceAccessor.destroy();
				downloadManager.setNeedStop();
				finish();
			}
		});
		
		builder.setNegativeButton("Cancel", null);
		
		builder.show();
	}

	/**
	 * Loads the models that onCreate relies on from storage and clears any shutdown timer,
	 * persisting that so a fresh start never shows an old shutdown countdown.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();
		
		stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
		stationProfileForSave = stationProfile;
		navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);
		pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);

		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		alarmSetup.setShutdownDelay(-1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		// Requests the single delayed profile refresh that resume() will start.
		needReloadStationProfile = true;
		interstitialController.startPollTimer(false, false);
	}

	@Override
	protected void onSave() {
		
		// The flag is reset after skipping so a later save of a new instance is not skipped too.
		if (isFinishingFromChangeStation) { //When we are changing multistation we should not save these staff
			isFinishingFromChangeStation = false;
		} else {
			super.onSave();
			
			// The profile goes to temporary storage under the last station key, which is also
			// where onRestore and the background refresh read and write it.
			storageDAO.backupDataToTemp(StationLoaderHelper.getLastStationProfileKey(this), stationProfileForSave);
			storageDAO.backupData(NavigationControl.class, navigationControl);
			storageDAO.backupData(PageMaster.class, pageMaster);
		}
	}
	
	@Override
	protected void onRestore() {
		super.onRestore();
		
		// Reads the profile from the temporary slot written by onSave or by the refresh, not from
		// the default slot that onLoad reads.
		stationProfile = (StationProfile) storageDAO.restoreDataFromTempWithParam(StationProfile.class, StationLoaderHelper.getLastStationProfileKey(this), Boolean.FALSE);
		stationProfileForSave = stationProfile;
		navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);
		pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
	}
	
	@Override
	protected AdMarvelView getAdMarvelView() {
		return adView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adLayout;
	}
	
	private AdRequestProperties adRequestProperties;
	/**
	 * Returns null while no page model is loaded; once built the properties are cached, so a later
	 * page model does not rebuild them.
	 */
	@Override
	protected AdRequestProperties getAdBannerProperties() {
		AdRequestProperties result = null;
		if (pageMaster != null) {
			if(adRequestProperties == null) {
				adRequestProperties = new AdRequestProperties(pageMaster);
			}
			result = adRequestProperties;
		}	
		return result;
	}

	private AdMarvelView.AdMarvelViewListener adMarvelViewListener = null;
	
	/**
	 * Public entry for other classes to stop the banner refresh timer.
	 */
	public void cancelAdBannerTimer() {
		stopAdBannerTimer();
	}
	
	@Override
	protected InterstitialController.AdMetadataReceiver getAdMetadataReceiver() {
		return mainActivityAdMetadataReceiver;
	}
	
	/**
	 * Ad metadata can arrive off the UI thread, so the work is posted to the handler: the ad
	 * string is stored under "ak" in the external ad parameters, the poll timer restarts and an
	 * interstitial is requested.
	 */
	private InterstitialController.AdMetadataReceiver mainActivityAdMetadataReceiver = new InterstitialController.AdMetadataReceiver() {
		@Override
		public void onAdMetadata(final String adString) {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					externalAdParameters.put("ak", adString);
					LogFactory.get().i(InterstitialController.class, "Main activity: call Interstitial, restart timer");
					interstitialController.startPollTimer(false, true);
					requestAdInterstitial();
				}});
		}
	};

	/**
	 * Values computed by the layout pass in initializeSizesUi; they stay 0 until that posted
	 * runnable has run.
	 */
	public int getResultNowPlayingHeight() {
		return resultNowPlayingHeight;
	}
	public int getResultCurrentMasterImageHeight() {
		return resultCurrentMasterImageHeight;
	}
	
	public MetadataChangedReceiver getMetadataChangedReceiver() {
		return metadataChangedReceiver;
	}
	
	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public MenuController getMenuController() {
		return menuController;
	}

	public HandlerWrapper getHandler() {
		return handlerWrapper;
	}
	public StorageDAO getStorageDAO() {
		return storageDAO;
	}

	public AlarmSetup getAlarmSetup() {
		return alarmSetup;
	}

	public AdMarvelFactory getAdMarvelFactory() {
		return adMarvelFactory;
	}

	public int getMeasuredWidthOfMainLayout() {
		return mainLayout.getMeasuredWidth();
	}
	
	public LocationProvider getLocationProvider() {
		return locationProvider;
	}
	
	/**
	 * The positive button carries the "don't allow" label and the negative one the OK label;
	 * cancelling counts as a refusal. Each choice stores "gps_enabled" and runs the matching
	 * callback when one is given.
	 */
	public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.use_your_current_location_message)
				.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("gps_enabled", false).commit();
						if (onDialogNo != null) {
							onDialogNo.run();
						}
					}
				}).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("gps_enabled", true).commit();
						if (onDialogYes != null) {
							onDialogYes.run();
						}
					}
				}).setCancelable(true).setOnCancelListener(new AlertDialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						preferences.edit().putBoolean("gps_enabled", false).commit();
						if (onDialogNo != null) {
							onDialogNo.run();
						}
					}
				}).create().show();
	}
	
	/**
	 * Not cancelable by touching outside; the settings button tries to open the location settings
	 * and shows a message box if that fails.
	 */
	public void showGPSSettingsDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.gps_disabled_all_providers)
				.setCancelable(false)
				.setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(!locationProvider.launchGPSOptions()) {
							DialogUtils.showMessageBox(MainActivity.this, getString(R.string.gps_fail_to_open_settings));
						}
					}
				})
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new AlertDialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	/**
	 * Uses the lazy getters, so each of the four receivers is unregistered through the same
	 * instance that was registered.
	 */
	private void unregistreAllReceivers() {
		getSliderOrCurrentMasterBroadcastReceiver().unregisterReceiver(this);
		getMenuBroadcastReceiver().unregisterReceiver(this);
		getSmsBroadcastReceiver().unregisterReceiver(this);
		getCarModeClosedReceiver().unregisterReceiver(this);
	}

	private void registerCarModeClosedReceiver() {
		getCarModeClosedReceiver().registerReceiver(this, getCarModeClosedIntentFilter());
	}
	
	private TunekastReceiver getCarModeClosedReceiver() {
		if (carModeClosedReceiver == null) {
			carModeClosedReceiver = new TunekastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Acts only on the car mode closed action whose type extra is exactly
					// "CarMode"; the flag change and banner restart are posted so they run on the
					// handler thread.
					if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction())) {
						String type = intent.getStringExtra(EXTRA_CAR_MODE_TYPE);
						if (!TextUtils.isEmpty(type) && TYPE_CAR_MODE.equals(type)) {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									isCarModeShown = false;
									startAdBannerTimer();
								}
							});
						}
					}					
				}
			};
		}
		return carModeClosedReceiver;
	}

	private IntentFilter getCarModeClosedIntentFilter() {
		if (carModeClosedIntentFilter == null) {
			carModeClosedIntentFilter = new IntentFilter();
			carModeClosedIntentFilter.addAction(ACTION_CAR_MODE_CLOSED);
		}		
		return carModeClosedIntentFilter;
	}
	
	/**
	 * Gives other classes the controller behind the audio UI.
	 */
	public AudioServiceController getAudioServiceController() {
		return audioUiController.getController();
	}
}
