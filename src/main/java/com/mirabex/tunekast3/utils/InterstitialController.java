/*
 * Requests, shows and closes full-screen interstitial ads through the AdMarvel SDK, and runs the
 * countdown timer and ad-sync polling that decide when a new one is asked for. Settings live in
 * the default SharedPreferences behind small StoredValue and ShowState wrappers, while whole
 * AdInterstitialData models go through StorageDAO. A request is queued by createInterstitial and
 * paired, oldest first, with the next SDK answer in InterstitialListener; a successful answer can
 * lead to tryDisplayInterstitial, which moves the holder to a close queue that resume later
 * drains. A java.util.Timer counts down and asks the current ad activity to request an
 * interstitial. Player metadata broadcasts and ad-sync ids both pass through fireMetadataReceived
 * to the registered AdMetadataReceivers.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.BaseActivityGroup;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.activities.BaseAdActivityGroup;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Interstitial controller is responsible for showing ads default intersitial ads
 * (like ad marvel) also allow ad sync;
 */
@Singleton
public class InterstitialController {

	public static final int TESTING_AD_LIB_AD_MARVEL = 0;
	public static final int TESTING_AD_LIB_MILLENIAL = 1;


	public static final String MAIN_IMAGE = "MainImage";

	// Store settings
	final private static String SHARED_IS_AD_VIDEO_SHOWN               = "SHARED_IS_INTERSTITIAL_SHOWN";
	final private static String SHARED_SHOW_INTERSTITIAL_DELAY         = "SHARED_SHOW_INTERSTITIAL_DELAY";
	final private static String SHARED_INTERSTITIAL_POOL_TIME          = "SHARED_INTERSTITIAL_POOL_TIME";
	final private static String SHARED_AD_VIDEO_AD_AUDIO_ENABLED       = "SHARED_AD_VIDEO_AD_AUDIO_ENABLED";
	final private static String SHARED_AD_VIDEO_RESTART_DELAYL         = "SHARED_AD_VIDEO_RESTART_DELAYL";
	final private static String SHARED_AD_SYNC_URL                     = "SHARED_AD_SYNC_URL";
	final private static String SHARED_AD_SYNC_STATUS                  = "SHARED_AD_SYNC_STATUS";
	final private static String SHARED_GO_BACKGROUND_TIME              = "SHARED_GO_BACKGROUND_TIME";
	final private static String SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO   = "SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO";
	final private static String SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND = "SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND";
	final private static String SHARED_IS_INTERSTITIAL_WAS_SHOWN       = "SHARED_IS_INTERSTITIAL_WAS_SHOWN";
	final private static String SHARED_INTERSTITIAL_ONCE_DISPLAYED     = "SHARED_INTERSTITIAL_ONCE_DISPLAYED";
	final private static String SHARED_AD_SYNC_POOL                    = "SHARED_AD_SYNC_POOL";

	/**
	 * These three keys belong to StorageDAO and hold whole AdInterstitialData objects, unlike the
	 * preference keys above, which hold single values.
	 */
	final private static String SHARED_CURRENT_MASTER_AD_INTERSTITAL   = "SHARED_CURRENT_MASTER_AD_INTERSTITAL";
	final private static String SHARED_AD_VIDEO_PROPERTIES             = "SHARED_AD_VIDEO_PROPERTIES";
	final private static String SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES = "SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES";

	/**
	 * A typed view of one persisted setting; the implementations here commit on every set and
	 * remove, so a value written is seen by the next get.
	 */
	public static interface StoredValue<T> {
		T      get();
		void   set(T value);
		void   remove();
	}

	/**
	 * A persisted boolean flag: set() stores true, clear() stores false, and remove() deletes the
	 * key so isIt falls back to its default.
	 */
	public static interface ShowState {
		boolean      isIt();      // check value
		void         set();       // set to TRUE
		void         set(boolean val);
		void         clear();
		void         remove();
	}


	/**
	 * Inner, not static, so it reads the controller's preferences field; field initializers build
	 * these adapters before the constructor assigns preferences, which works only because
	 * preferences is read inside each call and never in the adapter constructor.
	 */
	private class ShowStateSimpleAdapter implements ShowState {
		protected String sharedPreferencesConstant;
		public ShowStateSimpleAdapter(String sharedPreferencesConstant) {
			super();
			this.sharedPreferencesConstant = sharedPreferencesConstant;
		}

		@Override
		public void set() {
			// commit writes synchronously on the calling thread, so the flag is stored before set
			// returns.
			preferences.edit().putBoolean(sharedPreferencesConstant, true).commit();
		}
		@Override
		public void set(boolean val) {
			preferences.edit().putBoolean(sharedPreferencesConstant, val).commit();
		}

		@Override
		public boolean isIt() {
			// An absent key reads as false here; enabledAdAudioVideo overrides only this default.
			return preferences.getBoolean(sharedPreferencesConstant, false);
		}
		@Override
		public void clear() {
			preferences.edit().putBoolean(sharedPreferencesConstant, false).commit();
		}

		@Override
		public void remove() {
			// Removing rather than clearing matters where the default differs from false, as in
			// enabledAdAudioVideo.
			preferences.edit().remove(sharedPreferencesConstant).commit();
		}
	}

	/**
	 * A missing key reads as 0, which startPollTimer, startAdSync and getPollingTime treat as
	 * "off".
	 */
	private class CommonNumberStoredValue implements StoredValue<Long> {
		private String sharedPreferencesConstant;

		public CommonNumberStoredValue(String sharedPreferencesConstant) {
			super();
			this.sharedPreferencesConstant = sharedPreferencesConstant;
		}

		@Override
		public Long get() {
			return preferences.getLong(sharedPreferencesConstant, 0);
		}

		@Override
		public void set(Long value) {
			// The value must not be null, since it is unboxed for putLong.
			preferences.edit().putLong(sharedPreferencesConstant, value).commit();
		}

		@Override
		public void remove() {
			preferences.edit().remove(sharedPreferencesConstant).commit();
		}
	}

	private class BooleanStoredValue implements StoredValue<Boolean> {
		private String sharedPreferencesConstant;

		public BooleanStoredValue(String sharedPreferencesConstant) {
			super();
			this.sharedPreferencesConstant = sharedPreferencesConstant;
		}

		@Override
		public Boolean get() {
			// An absent key reads as false, so adInterstitialOnceDisplayed starts out as "never
			// requested".
			return preferences.getBoolean(sharedPreferencesConstant, false);
		}

		@Override
		public void set(Boolean value) {
			preferences.edit().putBoolean(sharedPreferencesConstant, value).commit();
		}

		@Override
		public void remove() {
			preferences.edit().remove(sharedPreferencesConstant).commit();
		}
	}

	private class CommonStringStoredValue implements StoredValue<String> {
		private String sharedPreferencesConstant;

		public CommonStringStoredValue(String sharedPreferencesConstant) {
			super();
			this.sharedPreferencesConstant = sharedPreferencesConstant;
		}

		@Override
		public String get() {
			// A missing key gives an empty string, not null, which is why startAdSync tests the
			// URL with TextUtils.isEmpty.
			return preferences.getString(sharedPreferencesConstant, "");
		}
		@Override
		public void set(String value) {
			preferences.edit().putString(sharedPreferencesConstant, value).commit();
		}

		@Override
		public void remove() {
			preferences.edit().remove(sharedPreferencesConstant).commit();
		}
	}


	/**
	 * Request arguments passed through testingHelper.prepareModelData; the object it returns, not
	 * the one built by the caller, supplies the key, targeting map and ids for the SDK call, and
	 * its targetParams later gains location entries.
	 */
	public class InterstitialRequestInfo {
		public String key;
		public Map<String, Object> targetParams;
		public String partnerId;
		public String siteId;

		public InterstitialRequestInfo() {
		}

		public InterstitialRequestInfo(String key, Map<String, Object> targetParams, String partnerId, String siteId) {
			this.key = key;
			this.targetParams = targetParams;
			this.partnerId = partnerId;
			this.siteId = siteId;
		}
	}

	/**
	 * Called with true when an ad was received and false when it failed; createInterstitial also
	 * calls it with false at once when an ad is already on screen.
	 */
	public interface OperationComplete {
		public void onComplete(boolean isSuccess);
	}

	/**
	 * Stored info about ads
	 */
	private class AdHolder {
		/**
		 * key indexes the ads map; adNetwork, adKey and ad are filled from the SDK callback and
		 * handed back unchanged to displayInterstitial.
		 */
		public String			    key;           // name
		/**
		 * Both flags are set by whichever SDK callback answers this holder; tryDisplayInterstitial
		 * needs both to be true.
		 */
		public boolean				isRequestComplete;
		public boolean				isRequestSuccess;
		public AdMarvelUtils.SDKAdNetwork adNetwork;
		public String 				adKey;
		public AdMarvelAd  			ad;
		public AdMarvelInterstitialAds interstitial;
		/**
		 * onRequestComplete runs after the SDK answers, outside the lock; onClosed runs from
		 * resume once this holder leaves the close queue.
		 */
		public OperationComplete	onRequestComplete;
		public Runnable				onClosed;
		/**
		 * resume finishes these activities when they are non-null.
		 */
		public AdMarvelActivity 	adActivity;
		public AdMarvelVideoActivity adVideo;

		@Override
		public String toString() {
			return "AdHolder [key=" + key + ", isRequestComplete="
					+ isRequestComplete + ", isRequestSuccess="
					+ isRequestSuccess + ", adNetwork=" + adNetwork
					+ ", adKey=" + adKey + ", ad=" + ad + ", interstitial="
					+ interstitial + "]";
		}
	}

	/**
	 * Listen ad marvel event
	 */
	private class InterstitialListener implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {
		/**
		 * The application context, used here only for the debug toasts.
		 */
		private Context context;

		public InterstitialListener(Context context) {
			super();
			this.context = context;
		}

		@Override
		public void onCloseInterstitialAd() {
			// Finishes whatever SDK activities the launch callbacks recorded and forgets them; the
			// queue bookkeeping and onClosed run in resume instead.
			if (testingHelper.isDebuging()) {
				if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
					CustomToast.showBigToast(context,   "on Close Interstitial (just close ad activity).");
				}
				LogFactory.get().i(InterstitialController.class,   "onCloseInterstitialAd - not used, use resume");
			}
			// For marvell on close
			if (videoActivity != null) {
				videoActivity.finish();
				videoActivity = null;
			}
			if (interstitialActivity != null) {
				interstitialActivity.finish();
				interstitialActivity = null;
			}
		}


		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity activity) {
			if (testingHelper.isDebuging()) {
				LogFactory.get().i(InterstitialController.class,   "onAdmarvelActivityLaunched");
				if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
					CustomToast.showBigToast(context,   "Admarvel Activity Launched");
				}
			}
			// Kept so onCloseInterstitialAd can finish this activity.
			interstitialActivity = activity;
		}

		@Override
		public void onAdMarvelVideoActivityLaunched(
				AdMarvelVideoActivity activity) {
			if (testingHelper.isDebuging()) {
				LogFactory.get().i(InterstitialController.class,   "onAdMarvelVideoActivityLaunched");
				if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
					CustomToast.showBigToast(context,   "Video Activity Launched");
				}
			}
			videoActivity = activity;
		}

		@Override
		public void onClickInterstitialAd(String url) {
			if (testingHelper.isDebuging()) {
				LogFactory.get().i(InterstitialController.class,   "onClickInterstitialAd, url=" + url);
				if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
					CustomToast.showBigToast(context,   "Click by ads, url=" + url);
				}
			}
		}

		@Override
		public void onFailedToReceiveInterstitialAd(
				AdMarvelUtils.SDKAdNetwork adNetwork, String adKey,
				int errorCode, AdMarvelUtils.ErrorReason errorReason) {
			// The SDK does not say which request it is answering, so the oldest queued holder
			// takes the answer; the pairing holds only while answers come back in request order.
			AdHolder adHolder = null;
			// Locks the same monitor as the synchronized methods, so queue changes here cannot
			// interleave with createInterstitial or tryDisplayInterstitial.
			synchronized (InterstitialController.this) {
				if (intersititalRequestQueue.size() == 0) {
					if (testingHelper.isDebuging()) {
						LogFactory.get().i(InterstitialController.class,   "fail received: Request queue is Empty!!! sdk=" + adNetwork + ", key=" + adKey + ", code=" + errorCode + ", reson" + errorReason);
						if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
							CustomToast.showBigToast(context, "fail to receive Ads (Request queue is Empty. WTF!!!)");
						}
					}
				} else {
					adHolder = intersititalRequestQueue.getFirst();
					adHolder.adNetwork = adNetwork;
					adHolder.adKey = adKey;
					adHolder.isRequestComplete = true;
					adHolder.isRequestSuccess = false;

					if (testingHelper.isDebuging()) {
						LogFactory.get().i(InterstitialController.class,   "fail received: name=" + adHolder.key + "sdk=" + adNetwork + ", key=" + adKey + ", code=" + errorCode + ", reson" + errorReason);
						if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
							CustomToast.showBigToast(context, "fail to receive AdType=" + adKey + ", code=" + errorCode + ", reson" + errorReason);
						}
					}
					// Dequeued on failure too, so the next answer pairs with the next request; the
					// holder stays in ads, so isRequestComplete is true and isRequestSuccess false
					// for its key.
					intersititalRequestQueue.removeFirst();
				}
			}
			sl.i("at the end of onFailedToReceiveInterstitialAd");
			// The callback runs after the lock is released, so slow work in it does not block
			// other callers of the controller.
			if (adHolder != null && adHolder.onRequestComplete != null) {
				sl.i("befor call holder.onRequestComplete.onComplete(false); holder.onRequestComplete=" + adHolder.onRequestComplete);
				adHolder.onRequestComplete.onComplete(false);
			}
		}

		@Override
		public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork,
				String adKey, AdMarvelAd ad) {
			AdHolder adHolder = null;
			synchronized (InterstitialController.this) {
				if (intersititalRequestQueue.size() == 0) {
					if (testingHelper.isDebuging()) {
						LogFactory.get().i(InterstitialController.class,   "received ad:  Request queue is Empty!!! sdk=" + adNetwork + ", key=" + adKey + ", ad=" + ad);
						if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
							CustomToast.showBigToast(context, "Received ads (Request queue is Empty. WTF!!!)");
						}
					}
				} else {
					// Same oldest-first pairing as the failure path; the ad object is kept so it
					// can be displayed later.
					adHolder = intersititalRequestQueue.getFirst();
					adHolder.adNetwork = adNetwork;
					adHolder.adKey = adKey;
					adHolder.isRequestComplete = true;
					adHolder.isRequestSuccess = true;
					adHolder.ad = ad;

					intersititalRequestQueue.removeFirst();
					if (testingHelper.isDebuging()) {
						LogFactory.get().i(
								InterstitialController.class,
								"received ad:  name=" + adHolder.key + ", sdk=" + adNetwork
										+ ", key=" + adKey + ", ad=" + ad);
						if (testingHelper
								.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
							CustomToast.showBigToast(context,
									"Received ad!!! :  adType=" + adHolder.key
											+ ", sdk=" + adNetwork + ", key="
											+ adKey);
						}
					}
				}
			}
			sl.i("at the end of onReceiveInterstitialAd");
			// With createDefaultOnComplete's callback, this leads straight to
			// tryDisplayInterstitial for the same key.
			if (adHolder != null && adHolder.onRequestComplete != null) {
				sl.i("befor call holder.onRequestComplete.onComplete(true); holder.onRequestComplete=" + adHolder.onRequestComplete);
				adHolder.onRequestComplete.onComplete(true);
			}
		}

		@Override
		public void onRequestInterstitialAd() {
			if (testingHelper.isDebuging()) {
				LogFactory.get().i(InterstitialController.class,   "onRequestInterstitialAd");
			}
		}

	}


	/**
	 * Read by startPollTimer as "a video ad was shown"; only together with
	 * skipInterstitialAfterVideo does it skip the first timed request.
	 */
	private ShowState showAdVideo = new ShowStateSimpleAdapter(SHARED_IS_AD_VIDEO_SHOWN);
	/** Check if ad audio must be used for ad video. */
	private ShowState enabledAdAudioVideo = new ShowStateSimpleAdapter(SHARED_AD_VIDEO_AD_AUDIO_ENABLED) {
		@Override
		public boolean isIt() { // ON by default!!!!
			// Only the read default changes: an absent key means enabled, while set, clear and
			// remove are inherited.
			return preferences.getBoolean(sharedPreferencesConstant, true);
		}
	};

	// Timers

	/** time of POL - delay for each start of interstitial
	 * Delay in sec counting time between the last shown interstitial and the earliest moment for next interstitial load. 	 */
	private StoredValue<Long> adInterstitialShowDelay = new CommonNumberStoredValue(SHARED_SHOW_INTERSTITIAL_DELAY);

	/**
	 * When true, startPollTimer(true, ...) skips the first request that the timer would fire after
	 * a return from background.
	 */
	private ShowState skipInterstitialAfterBackground = new ShowStateSimpleAdapter(SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND);

	/**
	 * A foreground startPollTimer skips its first request only when both this and showAdVideo are
	 * true.
	 */
	private ShowState skipInterstitialAfterVideo = new ShowStateSimpleAdapter(SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO);

	private ShowState isInterstitialWasShown = new ShowStateSimpleAdapter(SHARED_IS_INTERSTITIAL_WAS_SHOWN);

	/**
	 * have showed interstitial
	 */
	private StoredValue<Boolean> adInterstitialOnceDisplayed = new BooleanStoredValue(SHARED_INTERSTITIAL_ONCE_DISPLAYED);

	/**
	 * Pool max wait time (switch to pool mode if >0)
	 *  Pool - wait interval for next interstitial load.
	 **/
	private StoredValue<Long> adInterstitialPool = new CommonNumberStoredValue(SHARED_INTERSTITIAL_POOL_TIME);

	private StoredValue<Long> adVideoRestartDelay = new CommonNumberStoredValue(SHARED_AD_VIDEO_RESTART_DELAYL);

	// Ad sync

	private StoredValue<String> adSyncUrl = new CommonStringStoredValue(SHARED_AD_SYNC_URL);

	/**
	 * A free-form string exposed only through adSync(); nothing in this class reads it.
	 */
	private StoredValue<String> adSync = new CommonStringStoredValue(SHARED_AD_SYNC_STATUS);

	/**
	 * Pool max wait time (switch to pool mode if >0)
	 **/
	private StoredValue<Long> adSyncPool = new CommonNumberStoredValue(SHARED_AD_SYNC_POOL);

	/**
	 * Receives the ad id that fireMetadataReceived pulls from player metadata or from an ad-sync
	 * id.
	 */
	public static interface AdMetadataReceiver {

		void onAdMetadata(String adMetadata);

	}

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private StorageDAO storageDAO;

	@Inject
	private StateController stateController;

	@Inject
	private TestingHelper testingHelper;

	/**
	 * Injected, but startAdSync overwrites it with the current activity's handler wrapper, or with
	 * null, whenever currentActivity is set; ad-sync loads are posted through it.
	 */
	@Inject
	private HandlerWrapper handlerWrapper;

	/** GPS location provider instance used for interstitials. */
	@Inject
	private LocationProvider locationProvider;

	/**
	 * Drives ad-sync polling through adSyncModelAdapter and adSyncUIAdapter.
	 */
	@Inject
	private PollingController<AdSyncData> adSyncPollingController;

	/**
	 * Boolean flag if interface was started.
	 */
	private boolean inited;

	/**
	 * Current starage for interestitial (removable) per type
	 */
	private HashMap<String, AdHolder> ads;

	/**
	 * startMetadataReceiver removes a receiver before adding it, so no receiver is listed twice.
	 */
	private ArrayList<AdMetadataReceiver> adMetadataReceiveds = new  ArrayList<AdMetadataReceiver> ();

	private IntentFilter metadataIntentFilter ;
	private TunekastReceiver metadataReceiver;

	private Context  appContext;

	private SharedPreferences preferences;

	/**
	 * These four colors are passed to every AdMarvelInterstitialAds object built in
	 * createInterstitial.
	 */
	private int backgroundColor;
	private int textBackgroundColor;
	private int textFontColor;
	private int texBorderColor;

	private InterstitialListener  listener;

	/**
	 * Set by the SDK launch callbacks and cleared when onCloseInterstitialAd finishes them.
	 */
	private AdMarvelActivity  interstitialActivity;
	private AdMarvelVideoActivity videoActivity;

	/**
	 * Milliseconds left before the next request; each timer tick takes 2000 off it.
	 */
	private long pollDelay;
	private AdSyncModelAdapter adSyncModelAdapter;
	private AdSyncUIAdapter adSyncUIAdapter;

	@Inject
	private  SmartLog  sl;

	/**
	 * One of POLL_NOT_STARTED or POLL_WAIT_AND_REQUEST, changed by the timer thread and reset by
	 * stopPollTimer.
	 */
	private int pollState;

	/**
	 * A one-shot flag, set when the timer starts and cleared the first time a request would fire.
	 */
	private boolean skipNextInterstitialCall;
	/**
	 * The target of requestAdInterstitial and the source of the handler wrapper in startAdSync.
	 */
	private Activity currentActivity;

	/**
	 * null means no countdown is running, which startPollIfNotRun relies on.
	 */
	private Timer  pollTimer;

	/**
	 * Keeps only the application context, so this singleton does not hold on to an Activity.
	 */
	@Inject
	public InterstitialController(Context context) {
		ads = new HashMap<String, AdHolder>();
		pollTimer = null;
		metadataReceiver = new TunekastReceiver() {

			@Override
			public void onReceive(Context context, Intent i) {

				// Intents without the type extra count as the default type, and only those carry
				// metadata to parse; breaking-news types are ignored, and any other type is only
				// logged.
				int type = i.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
				if (type == CurrentMasterFactory.INTENT_DEFAULT) {
					String metadata = i.getStringExtra(MediaPlayerService.METADATA);
					fireMetadataReceived(metadata);
				} else if (type != CurrentMasterFactory.INTENT_BREAKING_NEWS &&
						   type != CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
					LogFactory.get().i(InterstitialController.class,   "Metadata receiver, receive message, type = " + type + " intent: " + i);
				}
			}
		};
		metadataIntentFilter = new IntentFilter(MediaPlayerService.METADATA_RECEIVED);

		adSyncModelAdapter = new AdSyncModelAdapter();
		adSyncUIAdapter = new AdSyncUIAdapter();

		// Both queues exist before the listener is registered below, so an SDK callback always
		// finds them.
		intersititalRequestQueue = new LinkedList<InterstitialController.AdHolder>();
		intersititalCloseQueue = new LinkedList<InterstitialController.AdHolder>();

		appContext = context.getApplicationContext();

		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

		// inited is still false on a new instance, so this block always runs here; init repeats it
		// only after dispose has reset the flag.
		if (!this.inited) {
			this.listener = new InterstitialListener(appContext);
			// The listener is static in the SDK, so one listener serves every interstitial;
			// createInterstitial sets it again before each request.
			AdMarvelInterstitialAds.setListener(this.listener);

			this.backgroundColor = Color.WHITE;
			this.textBackgroundColor = appContext.getResources().getColor(android.R.color.transparent);
			this.textFontColor = Color.BLACK;
			this.texBorderColor = appContext.getResources().getColor(android.R.color.transparent);

			AdMarvelInterstitialAds.setEnableClickRedirect(true);
			inited = true;
		}
	}

	/**
	 * A holder joins the request queue in createInterstitial and leaves it when the SDK answers;
	 * after a successful display it joins the close queue and leaves it in resume.
	 */
	private LinkedList<AdHolder>         intersititalRequestQueue; // interstitialAds awaiting for request
	private LinkedList<AdHolder>         intersititalCloseQueue;  // interstitial/video awaiting for close

	/**
	 * Clears both queues, so any answer still pending no longer has a holder to pair with; if
	 * dispose ran, it also registers the listener again.
	 */
	public void init() {
		intersititalRequestQueue.clear();
		intersititalCloseQueue.clear();
		if (!this.inited) {
			this.listener = new InterstitialListener(appContext);
			this.sl.i("setListener " + listener);
			AdMarvelInterstitialAds.setListener(this.listener);

			this.backgroundColor = Color.WHITE;
			this.textBackgroundColor = appContext.getResources().getColor(android.R.color.transparent);
			this.textFontColor = Color.BLACK;
			this.texBorderColor = appContext.getResources().getColor(android.R.color.transparent);

			AdMarvelInterstitialAds.setEnableClickRedirect(true);
			inited = true;
		}
	}

	/**
	 * These accessors hand out the shared wrappers, so every caller reads and writes the same
	 * preference keys.
	 */
	public ShowState showAdVideo() {
		return showAdVideo;
	}
	public ShowState enabledAdAudioVideo() {
		return enabledAdAudioVideo;
	}
	public ShowState skipInterstitialAfterBackground() {
		return skipInterstitialAfterBackground;
	}
	public ShowState skipInterstitialAfterVideo() {
		return skipInterstitialAfterVideo;
	}
	public ShowState isInterstitialWasShown() {
		return isInterstitialWasShown;
	}

	public StoredValue<Long> adInterstitialShowDelay() {
		return adInterstitialShowDelay;
	}

	public StoredValue<Boolean> adInterstitialOnceDisplayed() {
		return adInterstitialOnceDisplayed;
	}

	public StoredValue<Long> adInterstitialPool() {
		return adInterstitialPool;
	}

	public StoredValue<Long> adVideoRestartDelay() {
		return adVideoRestartDelay;
	}

	public StoredValue<String> adSyncUrl() {
		return adSyncUrl;
	}

	public StoredValue<String> adSync() {
		return adSync;
	}
	public StoredValue<Long> adSyncPool() {
		return adSyncPool;
	}

	/**
	 * Stores wall-clock milliseconds, to be read once by getGoBackgroundTimeAndRemove.
	 */
	public void saveGoBackgroundTime(){
		long time = Calendar.getInstance().getTimeInMillis();
		preferences.edit().putLong(SHARED_GO_BACKGROUND_TIME, time).commit();
	}

	/**
	 * When no time was saved, the default is the current time, so now minus the result is about
	 * zero; removing the key makes a second call also return "now".
	 */
	public long getGoBackgroundTimeAndRemove(){
		long res =  preferences.getLong(SHARED_GO_BACKGROUND_TIME, Calendar.getInstance().getTimeInMillis());
		preferences.edit().remove(SHARED_GO_BACKGROUND_TIME).commit();
		return res;
	}
	/**
	 * Each load/save pair uses its own StorageDAO key and casts the restored object to
	 * AdInterstitialData.
	 */
	public AdInterstitialData loadAdInterstitialData(){
		return (AdInterstitialData) storageDAO.restoreDataFromPersistence(AdInterstitialData.class, SHARED_CURRENT_MASTER_AD_INTERSTITAL);
	}

	public void saveAdInterstitialData(AdInterstitialData data){
		storageDAO.backupDataToPersistence(SHARED_CURRENT_MASTER_AD_INTERSTITAL, data);
	}

	public AdInterstitialData loadAdVideoData(){
		return (AdInterstitialData) storageDAO.restoreDataFromPersistence(AdInterstitialData.class, SHARED_AD_VIDEO_PROPERTIES);
	}

	public void saveAdVideoData(AdInterstitialData data){
		storageDAO.backupDataToPersistence(SHARED_AD_VIDEO_PROPERTIES, data);
	}

	public AdInterstitialData loadPageMasterAdVideoData(){
		return (AdInterstitialData) storageDAO.restoreDataFromPersistence(AdInterstitialData.class, SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES);
	}

	public void savePageMasterAdVideoData(AdInterstitialData data){
		storageDAO.backupDataToPersistence(SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES, data);
	}

	/**
	 * On success it shows the ad on the captured activity straight away; on failure it only logs,
	 * so that activity must still be usable when the SDK answers.
	 */
	public OperationComplete createDefaultOnComplete(final String interstitialKey, final Activity activity){
		return new OperationComplete() {

			@Override
			public void onComplete(boolean isSuccess) {
				if (isSuccess) {
					LogFactory.get().i(InterstitialController.class,   "Interstitial <" + interstitialKey + "> getted, display");
					tryDisplayInterstitial(interstitialKey, activity);
				} else {
					LogFactory.get().i(InterstitialController.class,   "Fail to get <" + interstitialKey + "> Interstitial");
				}
			}
		};
	}

	/**
	 * Requests a new interstitial, or completes with false immediately
	 * if an ad is already showing.
	 */
	public synchronized void createInterstitial(final String key, final Context context, Map<String, Object> targetParams, String partnerId, String siteId, final OperationComplete onComplete, Runnable onClosed) {
		// When an ad is already showing, the callback gets false synchronously, still inside this
		// lock, and nothing is queued.
		if (MirabexAppUtils.isShowingAd()) {
			LogFactory.get().i(InterstitialController.class,   "Already showing ad " + key);
			onComplete.onComplete(false);
			return;
		}
		LogFactory.get().i(InterstitialController.class,   "Creating ad request " + key );
		// A new SDK object is built for each request and kept in the holder, which later displays
		// it.
		AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds(context, this.backgroundColor, this.textBackgroundColor, this.textFontColor, this.texBorderColor);

		InterstitialRequestInfo params = new InterstitialRequestInfo(key, targetParams, partnerId, siteId);

		// ads is keyed by the caller's key, while holder.key comes from the prepared params;
		// tryDisplayInterstitial, isRequestComplete and isRequestSuccess all look up by the
		// caller's key.
		params = testingHelper.prepareModelData(params, 1);
		AdHolder holder = new AdHolder();
		holder.interstitial = interstitial;
		holder.key = params.key;
		holder.onRequestComplete = onComplete;
		holder.onClosed = onClosed;
		// Repeating a key replaces the earlier holder in ads, but both stay in the queue and take
		// SDK answers in order.
		ads.put(key, holder);
		// Queued before the request goes out, so the holder is in place whatever thread answers.
		intersititalRequestQueue.addLast(holder);
		interstitial.setEnableAutoScaling(true);
		this.sl.i("setListener " + listener);
		AdMarvelInterstitialAds.setListener(listener);

		if (testingHelper.isDebuging()) {
			LogFactory.get().i(InterstitialController.class,   "request name=" + params.key + ", partnerId=" + params.partnerId + ", siteId=" + params.siteId + " params=" + params.targetParams  );
			if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
				CustomToast.showBigToast(context,   "Request interstitial adType=" + params.key + ", parthner=" + params.partnerId + ", site=" + params.siteId);
			}
		}
		Location location = null;
		if (locationProvider != null) {
			location = locationProvider.getCurrentLocation();
		}
		// When a location is known, targetParams must be a mutable map; the position is added as
		// "lat,lon" with six decimals and a dot separator because of Locale.US, for example
		// "51.500000,-0.120000", along with the Location object itself.
		if (location != null) {
			params.targetParams.put("GEOLOCATION", String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
			params.targetParams.put("LOCATION_OBJECT", location);
		}

		AdMarvelInterstitialAds.setEnableClickRedirect(true);
		interstitial.requestNewInterstitialAd(context, params.targetParams, params.partnerId, params.siteId);
	}

	/**
	 * Returns false unless the holder for key has a completed, successful request; otherwise it
	 * moves the holder to the close queue, shows the ad, and sets the global showing-ad flag so
	 * createInterstitial turns away new requests until resume clears it.
	 */
	public synchronized boolean tryDisplayInterstitial(String key, Activity activity) {
		boolean res = false;
		AdHolder holder = ads.get(key);
		sl.i("at start of tryDisplayInterstitial");
		if (holder == null || !holder.isRequestComplete || !holder.isRequestSuccess) {
			if (testingHelper.isDebuging()) {
				LogFactory.get().i(InterstitialController.class,   "fail to display name=" + key);
				if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
					CustomToast.showBigToast(activity, "fail to display ads. adType=" + key );
				}
			}
		} else {
			res = true;
			// A holder that has already been answered is no longer in the request queue, so this
			// remove has nothing to do for it.
			intersititalRequestQueue.remove(holder);
			intersititalCloseQueue.addLast(holder);

			if (testingHelper.isDebuging()) {
				LogFactory.get().i(InterstitialController.class,   "display name=" + key + ", key=" + holder.adKey + ", adNetwork" + holder.adNetwork+ ", ad=" + holder.ad);
				if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
					CustomToast.showBigToast(activity,   "Display ad.  adType=" + key + ", key=" + holder.adKey );
				}
			}
			holder.interstitial.displayInterstitial(activity, holder.adNetwork, holder.adKey, holder.ad);
			sl.i("setShowingAd(true...");
			MirabexAppUtils.setShowingAd(true, activity.getApplicationContext());
		}

		return res;
	}

	/**
	 * An unknown name reads as false, the same as a pending request.
	 */
	public synchronized boolean isRequestComplete(String adName) {
		boolean res = false;
		AdHolder holder = ads.get(adName);
		if (holder != null) {
			res = holder.isRequestComplete;
		}
		return res;
	}

	public synchronized boolean isRequestSuccess(String adName) {
		boolean res = false;
		AdHolder holder = ads.get(adName);
		if (holder != null) {
			res = holder.isRequestSuccess;
		}
		return res;
	}

	/**
	 * Splits on '-' and takes everything after "ak=" in the first piece, or else in the second.
	 * For example, "Artist ak=123 - Title" trims to "Artist ak=123", where "ak=" sits at index 7,
	 * so the id is substring(10), "123". Ad-sync ids go through the same parsing, so they reach
	 * receivers only if they contain "ak=".
	 */
	private void fireMetadataReceived(String metadata) {

		LogFactory.get().i(InterstitialController.class,   "Metadata or ad sync was received!");
		String[] metadataSplit;
		String adId = null;

		metadataSplit = metadata.split("[-]");

		// split drops trailing empty strings, so a string made only of dashes gives a zero-length
		// array and is skipped; an empty string gives one empty piece and finds no id.
		if (metadataSplit.length > 0) {

			String artist = metadataSplit[0].trim();

			int adPos = artist.indexOf("ak=");

			if (adPos != -1) {
				adId = artist.substring(adPos + 3);
			} else if (metadataSplit.length > 1) {
				String title = metadataSplit[1].trim();
				adPos = title.indexOf("ak=");
				if (adPos != -1) {
					adId = title.substring(adPos + 3);
				}
			}

			if (adId != null) {
				// Receivers are called on the caller's thread: the broadcast's thread for
				// metadata, or the polling controller's UI callback for ad sync.
				for (AdMetadataReceiver rec : this.adMetadataReceiveds) {
					rec.onAdMetadata(adId);
				}
			}

		}

	}

	/**
	 * Registers the broadcast receiver, adds the receiver to the list and starts ad sync;
	 * stopMetadataReceier undoes all three.
	 */
	public void startMetadataReceiver(Context context, AdMetadataReceiver receiver) {
		metadataReceiver.registerReceiver(context, metadataIntentFilter);
		if (receiver != null) {
			this.adMetadataReceiveds.remove(receiver);
			this.adMetadataReceiveds.add(receiver);
		}
		startAdSync();
	}

	public void stopMetadataReceier(Context context, AdMetadataReceiver receiver) {
		stopAdSync();
		if (receiver != null) {
			this.adMetadataReceiveds.remove(receiver);
		}
		metadataReceiver.unregisterReceiver(context);
	}

	/**
	 * Works as the partner of tryDisplayInterstitial: each call retires at most the oldest
	 * displayed holder, then clears the showing-ad flag and runs onClosed outside the lock.
	 */
	public void resume(Context context) {
		LogFactory.get().i(InterstitialController.class,   "resume");
		AdHolder adHolder = null;
		synchronized (this) {
			if (intersititalCloseQueue.size() == 0) {
				if (testingHelper.isDebuging()) {
					LogFactory.get().i(InterstitialController.class,   "resume: no ads" );
				}
			} else {
				adHolder = intersititalCloseQueue.getFirst();
				if (testingHelper.isDebuging()) {
					LogFactory.get().i(InterstitialController.class,   "resume: close,  name=" + adHolder.key);
				}
				if (adHolder.adActivity != null) {
					adHolder.adActivity.finish();
				}
				if (adHolder.adVideo != null) {
					adHolder.adVideo.finish();
				}
				intersititalCloseQueue.removeFirst();
			}
		}
		sl.i("at the end of resume");
		if (adHolder != null) {
			sl.i("setShowingAd(false...");
			// The flag is cleared only when a holder was dequeued; with an empty close queue it is
			// left as it is.
			MirabexAppUtils.setShowingAd(false, context);
			if (adHolder.onClosed != null) {
				adHolder.onClosed.run();
			}
		}
	}

	/**
	 * Keeps a strong reference that requestAdInterstitial and startAdSync read later.
	 */
	public void setCurrentActivity(Activity activity){
		this.currentActivity = activity;
	}

	/**
	 * Starts in foreground mode with ignoreDelay set, so the first wait uses the pool value.
	 */
	public void startPollIfNotRun(){
		if (pollTimer == null) {
			startPollTimer(false, true);
		}
	}

	/**
	 * Restarts the countdown, ticking every 2000 ms. Background or ignoreDelay starts use the pool
	 * value as milliseconds; otherwise the show delay, in seconds, is multiplied by 1000. For
	 * example, a delay of 30 gives 30000, which falls to 0 after 15 ticks, so the request fires
	 * about 30 s after the start.
	 */
	public void startPollTimer(boolean isBackground, boolean ignoreDelay){
		stopPollTimer();
		boolean skipBackground = skipInterstitialAfterBackground().isIt();
		boolean startSkip = skipInterstitialAfterVideo().isIt();
		boolean wasShown = showAdVideo().isIt();
		boolean onceDisp = adInterstitialOnceDisplayed().get();
		String info = "";
		if (isBackground){
			skipNextInterstitialCall = skipBackground;
			info += "will " + (skipBackground ? "skip" : "show") + " next Ad after background. ";
		} else {
			skipNextInterstitialCall = wasShown && startSkip;
			info += wasShown ? "Was video. " : "No video. ";
			info += startSkip ? "Skip first start. " : "Not first start - play";
		}
		if (ignoreDelay || isBackground){
			pollDelay = adInterstitialPool().get();
		} else {
			pollDelay = adInterstitialShowDelay().get() * 1000;
		}
		// With no positive pool and no interstitial ever requested, it falls back to the show
		// delay so the first one still gets scheduled.
		if (pollDelay <= 0) {
			if (!onceDisp){
				pollDelay = adInterstitialShowDelay().get() * 1000;
			}
		}
		// The timer runs when the delay is positive or when no interstitial has ever been
		// requested; with a delay of 0 the first tick takes it to -2000 and fires at about 2 s.
		if (pollDelay > 0 || !onceDisp) {
			info += (isBackground ? "Use poll = " : "Use delay =" ) + pollDelay;
			LogFactory.get().i(InterstitialController.class,   "Timer: Start timer For : " + info);
			pollState = POLL_WAIT_AND_REQUEST;
			pollTimer = new Timer("InterstitialPollTimer");
			pollTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					// Runs on the Timer's own thread. After a request the state becomes
					// POLL_NOT_STARTED, and the next tick reloads the pool value: 0 or less stops
					// the timer, and anything else starts a new countdown. A pool of 60000 thus
					// fires about every 62 s, counting the reload tick.
					switch(pollState){
					case POLL_NOT_STARTED : {
						LogFactory.get().i(InterstitialController.class,   "Start pooling" );
						long newPollVal = adInterstitialPool().get();
						if (newPollVal <= 0){
							stopPollTimer();
						} else {
							pollState = POLL_WAIT_AND_REQUEST;
							pollDelay = newPollVal;
						}
					};break;
					case POLL_WAIT_AND_REQUEST : {
						final long deltaTime = 2000;
						pollDelay = pollDelay - deltaTime;
						LogFactory.get().i(InterstitialController.class,   "Timer: " + pollDelay + " before call!");
						// The 500 ms margin lets a delay that is not a multiple of 2000 fire on
						// time: 2300 drops to 300 after one tick and fires then, not one tick
						// later.
						if (pollDelay <= 500) {
							boolean skipCurrentRequest = false;
							if (skipNextInterstitialCall) {
								skipNextInterstitialCall = false;
								skipCurrentRequest = true;
								LogFactory.get().i(InterstitialController.class, "Timer: skip interstitial calling!");
							}
							// A start caused by an alarm always skips the request, even when the
							// one-shot skip was already used.
							if (stateController.isStartedForAlarm()){
								skipCurrentRequest = true;
								LogFactory.get().i(InterstitialController.class, "Timer: skip next interstitial, beacuse : alarm.");
							}
							if (!skipCurrentRequest) {
								LogFactory.get().i(InterstitialController.class,   "Timer: Time  to CALL Interstitial!!!" );
								requestAdInterstitial();
							}
							// The state resets even when the request was skipped, so a skipped
							// request still uses up one cycle.
							pollState = POLL_NOT_STARTED;
						}
					};break;
					default:
						break;
					}
				}
			}, 2000, 2000);
		}
	}
	/**
	 * Mark that interstitial was set for show
	 */
	private void requestAdInterstitial(){
		// Marked before the request, so later startPollTimer calls no longer use the first-time
		// fallback; activities of other types get no request.
		adInterstitialOnceDisplayed().set(true);
		if (currentActivity != null) {
			if (currentActivity instanceof BaseAdActivity) {
				((BaseAdActivity)currentActivity).requestAdInterstitial();
			} else if (currentActivity instanceof BaseAdActivityGroup){
				((BaseAdActivityGroup)currentActivity).requestAdInterstitial();
			}
		}
	}

	/**
	 * Also called from inside the timer task when the pool is 0; Timer.cancel called from a task
	 * lets the current run finish and prevents any later run.
	 */
	public void stopPollTimer() {
		LogFactory.get().i(InterstitialController.class,   "Timer : Pool timer was stopped." );
		if (pollTimer != null){
			pollTimer.cancel();
			pollTimer = null;
		}
		pollState = POLL_NOT_STARTED;
	}


	private final static int POLL_NOT_STARTED  = 0;
	private final static int POLL_WAIT_AND_REQUEST  = 1;

	/**
	 * Stops polling and ad sync every time, but detaches from the SDK and empties ads only when
	 * inited; the queues are emptied later by init.
	 */
	public synchronized void dispose() {
		stopPollTimer();
		stopAdSync();
		if (this.inited) {
			AdMarvelInterstitialAds.setListener(null);

			AdMarvelInterstitialAds.setEnableClickRedirect(false);

			ads.clear();
			inited = false;
		}
	}

	/**
	 * Takes the handler from the current activity when there is one; with no current activity, the
	 * earlier handler wrapper is kept.
	 */
	public void startAdSync() {
		if (currentActivity != null) {
			if (currentActivity instanceof BaseActivity) {
				handlerWrapper = ((BaseActivity)currentActivity).getHandlerWrapper();
			} else if (currentActivity instanceof BaseActivityGroup){
				handlerWrapper = ((BaseActivityGroup)currentActivity).getHandlerWrapper();
			} else{
				handlerWrapper = null;
			}
		}

		if (handlerWrapper != null) {
			long syncPool = adSyncPool().get();
			String syncUrl = adSyncUrl().get();
			// Polling needs both a URL and a positive pool; either one missing or zero leaves ad
			// sync off.
			if (TextUtils.isEmpty(syncUrl) || syncPool <= 0) {
				LogFactory.get().e(InterstitialController.class, "AdSync : Do not Start. pool=" + syncPool + ", url=" + syncUrl);
			} else {
				LogFactory.get().e(InterstitialController.class, "AdSync : Start. pool=" + syncPool + ", url=" + syncUrl);
				adSyncPollingController.start(adSyncModelAdapter, adSyncUIAdapter, true);
			}
		}
	}

	public void stopAdSync() {
		LogFactory.get().e(InterstitialController.class, "AdSync : Stop");
		adSyncPollingController.finish();
	}

	public class AdSyncModelAdapter implements ModelAdapter<AdSyncData>{

		@Override
		public void loadAdditionalContent(final AdSyncData model, int typeOfLoading, Runnable onComplete) {
			LogFactory.get().e(InterstitialController.class, "AdSync : load completeadSyncId = " + model);
			// No extra content is loaded, so completion is reported at once.
			onComplete.run();
		}

		@Override
		public void load(final String url, final int typeOfLoading, DataCallback<AdSyncData> callback) {
			LogFactory.get().e(InterstitialController.class, "AdSync : request url=" + url );
			// Uses the handler wrapper chosen in startAdSync at the time of each load.
			mirabexHttpUtils.getAdSync(url, handlerWrapper, callback);
		}

		/**
		 * Compares ids without regard to case, so "A1" against "a1" is no change; an empty loaded
		 * id keeps the old one (false); null to loaded, or loaded to null, counts as a change.
		 */
		@Override
		public boolean isUpdated(AdSyncData model, AdSyncData loaded) {
			if (model == null) {
				return loaded != null; // change null to loaded
			}
			if (loaded == null) {
				return true;
			}
			if (TextUtils.isEmpty(model.getAdSyncId())) {
				return !TextUtils.isEmpty(loaded.getAdSyncId()); // if just loaded
			}
			if (TextUtils.isEmpty(loaded.getAdSyncId())) {
				return false;
			}
			return !model.getAdSyncId().equalsIgnoreCase(loaded.getAdSyncId());
		}


		@Override
		public String getPollingUrl(AdSyncData model) {
			return adSyncUrl().get();
		}


		@Override
		public int getPollingTime(AdSyncData model) {
			// The pool is stored in seconds, so 15 becomes 15000 ms.
			return adSyncPool().get().intValue() * 1000;
		}

	}


	private class AdSyncUIAdapter implements UIAdapter<AdSyncData>{


		@Override
		public void updateUI(AdSyncData model, Runnable onComplete) {
			// A non-empty ad-sync id goes through fireMetadataReceived, the same path as player
			// metadata.
			if (model != null  && !TextUtils.isEmpty(model.getAdSyncId())) {
				LogFactory.get().e(InterstitialController.class, "AdSync : loaded adSyncId = " + model.getAdSyncId() + ", call interstitial");
				fireMetadataReceived(model.getAdSyncId());
			}
		}


	}

}
