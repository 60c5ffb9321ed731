package com.mirabex.tunekast3.activities;

/**
 * The "web" action's screen: the page of "content_url".
 */
public class WebInfoActivity extends WebControlsActivity {
}
