package com.mirabex.tunekast3.activities;

import android.app.Activity;

/**
 * Sends SMS to the station; the main screen counts the parts sent under SMS_PARTS_COUNT.
 */
public class SmsStationActivity extends Activity {
	public static final String SMS_PARTS_COUNT = "SMS_PARTS_COUNT";
}
