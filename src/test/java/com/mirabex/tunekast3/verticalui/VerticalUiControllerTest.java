/*
 * Tests the main screen's vertical list built from the test profile: which cell sits at each
 * position and what text it shows, which broadcast each cell's click sends and with what extras,
 * and how picking a station, from the list's station cell or from MultistationActivity, restarts
 * MainActivity on the new profile. The helpers wait for the adapter to hold 10 rows, build cells
 * with getView, and look up click broadcasts among those the application has recorded. Each test
 * starts its own app, and the runner is stopped after each test.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.AppRunner;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MultistationActivity;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerticalUiControllerTest {
	/**
	 * Action of the broadcast that a content cell's click sends. click and clicks look for this
	 * action among the recorded broadcasts.
	 */
	private static final String CLICKED = "com.mirabex.WLSSAM.sliderOrCurrentMasterItemClicked";

	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** The main screen's list once both feeds are in: 6 page master items, 2 feeds of 3 headlines (profile rss_headlines 3). */
	private ListAdapter loadedList(MainActivity main) {
		final ListAdapter adapter = ((ListView) main.findViewById(R.id.verticalList)).getAdapter();
		// 10 rows: four items take one row each (playlist, web, ad and station), and the two feeds
		// take three headline rows each, so 4 + 2 × 3 = 10.
		AppRunner.waitFor(() -> adapter.getCount() == 10);
		return adapter;
	}

	private static View cell(ListAdapter adapter, int position) {
		// A null convertView and parent build a fresh cell on every call, so each call returns a
		// new view.
		return adapter.getView(position, null, null);
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	private static Intent click(View cell) {
		cell.performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Recorded broadcasts pile up over a test, so the search runs newest first to return the
		// click just made. A cell that sends no click broadcast fails here.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (CLICKED.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no click broadcast");
	}

	private static int clicks() {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			count += CLICKED.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void listShowsPageMasterItemsAndLimitedHeadlines() {
		ListAdapter adapter = loadedList(runner.startMain("profile.json").get());

		VerticalViewPlaylistCell playlist = (VerticalViewPlaylistCell) cell(adapter, 0);
		assertEquals("Top songs", text(playlist, R.id.vertical_view_playlist_title));
		AppRunner.waitFor(() -> playlist.getImageView().getDrawable());
		assertEquals("Station site", text(cell(adapter, 1), R.id.vertical_view_webview_title));
		// Positions 2 and 4 are the first feed's first and last headlines. Positions 5 to 7 are
		// the second feed as text cells, showing the same titles.
		assertEquals("Town hall opens a new park", text(cell(adapter, 2), R.id.vertical_view_rss_content));
		assertEquals("Weekend weather: sunny", text(cell(adapter, 4), R.id.vertical_view_rss_content));
		VerticalViewTextRssCell textCell = (VerticalViewTextRssCell) cell(adapter, 5);
		assertEquals("Town hall opens a new park", textCell.getContentView().getText().toString());
		// The loading image is hidden once the text is shown.
		assertEquals(View.GONE, textCell.getLoadingImage().getVisibility());
		assertEquals("Weekend weather: sunny", text(cell(adapter, 7), R.id.vertical_view_rss_content));

		VerticalViewAdCell ad = (VerticalViewAdCell) cell(adapter, 8);
		// The ad cell counts as shown only once its ad has loaded and its loading image is gone,
		// and its height must then be above zero.
		AppRunner.waitFor(() -> ad.isAdLoaded() && ad.getAdLoadingImage().getVisibility() == View.GONE);
		assertTrue(ad.getLayoutParams().height > 0);
		assertEquals("Switch to Radio Two", text(cell(adapter, 9), R.id.vertical_view_playlist_title));
	}

	@Test
	public void cellClicksSendTheirActions() {
		ListAdapter adapter = loadedList(runner.startMain("profile.json").get());

		Intent playlist = click(cell(adapter, 0));
		assertEquals("web2", playlist.getStringExtra("action_type"));
		assertEquals(runner.url("site.html?list=top"), playlist.getStringExtra("action_url"));
		assertEquals("Top songs", playlist.getStringExtra("line1"));
		assertEquals("Top songs of the week", playlist.getStringExtra("line2"));
		assertEquals(runner.url("img1.png"), playlist.getStringExtra("img_url"));

		Intent web = click(cell(adapter, 1));
		assertEquals("web1", web.getStringExtra("action_type"));
		assertEquals(runner.url("site.html"), web.getStringExtra("action_url"));
		assertEquals("Radio Demo", web.getStringExtra("line1"));
		assertEquals("Our site", web.getStringExtra("line2"));

		VerticalViewRssCell rss = (VerticalViewRssCell) cell(adapter, 2);
		Intent news = click(rss);
		assertEquals("web1", news.getStringExtra("action_type"));
		assertEquals(runner.url("site.html?story=1"), news.getStringExtra("action_url"));
		assertEquals("News", news.getStringExtra("line2"));
		assertEquals(runner.url("img1.png"), news.getStringExtra("img_url"));
		// Setting the source to YouTube changes the same cell's action from web1 with a url to
		// video_episode with the item's guid.
		rss.setSource("YouTube");
		Intent video = click(rss);
		assertEquals("video_episode", video.getStringExtra("action_type"));
		assertEquals("demo-story-1", video.getStringExtra("action_guid"));

		Intent headline = click(cell(adapter, 6));
		assertEquals("web1", headline.getStringExtra("action_type"));
		assertEquals(runner.url("site.html?story=2"), headline.getStringExtra("action_url"));
		assertEquals("Headlines", headline.getStringExtra("line2"));
		// This headline from the second feed has no image, so img_url is absent.
		assertNull(headline.getStringExtra("img_url"));
	}

	@Test
	public void stationCellSwitchesStationAndRestartsMainScreen() {
		MainActivity main = runner.startMain("profile.json").get();
		int before = clicks();
		// Position 9 is the station cell.
		cell(loadedList(main), 9).performClick();

		Intent restart = AppRunner.waitFor(() -> shadowOf((Activity) main).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// An unchanged count shows that the station cell switches stations without sending the
		// click broadcast.
		assertEquals(before, clicks());
		// Building an activity from the restart intent shows that the new main screen loads the
		// second profile.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Radio Two", restarted.getStationProfile().getDisplayStationName());
		assertEquals(runner.url("profile2.json"), StationLoaderHelper.getLastStationProfileUrl(restarted));
	}

	@Test
	public void pickedStationRestartsMainScreenOnIt() {
		MainActivity main = runner.startMain("profile.json").get();
		main.openMultiStations(main);
		Intent open = shadowOf((Activity) main).getNextStartedActivity();
		MultistationActivity multistation = Robolectric.buildActivity(MultistationActivity.class, open).setup().get();
		ListView list = findList(multistation);
		// The picker's list fills in with two stations, and position 1 is "Radio Two".
		AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Radio Two", list.getAdapter().getItem(1));

		shadowOf(list).performItemClick(1);
		AppRunner.waitFor(() -> multistation.isFinishing());
		// Picking finishes the picker with result code 600 and station_id 2.
		assertEquals(600, shadowOf(multistation).getResultCode());
		Intent result = shadowOf(multistation).getResultIntent();
		assertEquals(2, result.getIntExtra("station_id", 0));

		// Robolectric does not route the result back on its own, so it is handed to the main
		// screen against the intent that opened the picker.
		shadowOf((Activity) main).receiveResult(open, 600, result);
		Intent restart = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(2, restart.getIntExtra("station_id", 0));
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Radio Two", restarted.getStationProfile().getDisplayStationName());
	}

	private static ListView findList(MultistationActivity activity) {
		// Relies on the station list being the first child of the content frame.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
