package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

/**
 * Shows the stream's metadata in the now-playing text of the screen it is registered with.
 */
public class MetadataChangedReceiver extends TunekastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT) == CurrentMasterFactory.INTENT_DEFAULT) {
			((TextView) ((Activity) registeredContext).findViewById(R.id.now_playing_text)).setText(intent.getStringExtra(MediaPlayerService.METADATA));
		}
	}
}
