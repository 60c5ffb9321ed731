/*
 * Builds a list view, reads the station-list URL from the stored StationProfile, and fetches the
 * stations on a background thread. The result is posted to the main thread through handlerWrapper.
 * A tapped station is loaded on another thread, and the helper's completion runnable sets result
 * 600 with the station id and profile URL, then finishes. A failed fetch is only logged, leaving
 * the list empty.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;

import java.io.IOException;

/**
 * Lists the stations of the profile's station list. A picked station is loaded and stored, and the
 * screen returns 600 with its extras, on which the main screen restarts; back returns nothing.
 */
public class MultistationActivity extends BaseActivity {
	@Inject private ChangeMultistationHelper changeMultistationHelper;

	private ListView listView;

	@Override
	protected void onLoad() {
		listView = new ListView(this);
		setContentView(listView);
		// Read on the main thread before the worker starts, so the thread captures only the final
		// string.
		final String stationListUrl = ((StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE)).getStationListUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ChangeMultistationHelper.Station[] stations = ChangeMultistationHelper.loadStations(stationListUrl);
					// Views may only be touched on the UI thread, so the adapter is set from a
					// posted runnable.
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							showStations(stations);
						}
					});
				} catch (IOException e) {
					LogFactory.get().e(MultistationActivity.class, "Fail to load station list " + stationListUrl, e);
				}
			}
		}).start();
	}

	private void showStations(final ChangeMultistationHelper.Station[] stations) {
		String[] names = new String[stations.length];
		for (int i = 0; i < stations.length; i++) {
			names[i] = stations[i].getName();
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickStation(stations[position]);
			}
		});
	}

	private void pickStation(final ChangeMultistationHelper.Station station) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result is set only inside the completion runnable handed to the helper
				// together with handlerWrapper.
				changeMultistationHelper.loadStation(MultistationActivity.this, station.getProfileUrl(), handlerWrapper, new Runnable() {
					@Override
					public void run() {
						Intent data = new Intent();
						data.putExtra("station_id", station.getId());
						data.putExtra("station_profile_url", station.getProfileUrl());
						setResult(600, data);
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
		// Re-creation repeats the fresh load, so the list is fetched again.
		onLoad();
	}
}
