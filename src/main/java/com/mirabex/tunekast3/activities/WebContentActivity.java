package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * The "web2" action's screen: the page of "content_url" under the "content_title" header.
 */
public class WebContentActivity extends WebControlsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView title = (TextView) findViewById(R.id.web_title);
		title.setText(getIntent().getStringExtra("content_title"));
		title.setVisibility(View.VISIBLE);
	}
}
