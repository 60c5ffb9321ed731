package com.mirabex.tunekast3.activities;

/**
 * The song info screen: the page of "nxt_scrn_url".
 */
public class SongInfoActivity extends WebControlsActivity {

	@Override
	protected String getContentUrl() {
		return getIntent().getStringExtra("nxt_scrn_url");
	}
}
