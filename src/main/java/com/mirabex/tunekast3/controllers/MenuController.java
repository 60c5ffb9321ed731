/*
 * Builds the menu panel once at construction, with one text row per NavigationControl item, and
 * adds it to the given root layout. The open or closed state is a single int field that only
 * changeMenuState writes, and it maps to the panel's visibility. Clicks go out as broadcasts
 * rather than direct calls, so carrying out the action stays with the receiver.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.NavigationControl;
import com.axhive.logging.LogFactory;

/**
 * The menu panel over the main screen, one row per navigation item. A row click closes the menu
 * and sends the menu broadcast with the item's type (and its url and title as action_url and
 * line2), which MenuBroadcastReceiver carries out.
 */
public class MenuController {

	/**
	 * These are the values stored in menuState, which starts as closed.
	 */
	public static final int MENU_OPENED = 0;
	public static final int MENU_CLOSED = 1;

	/**
	 * Action and extra key of the click broadcast; the extra holds the item's type string.
	 */
	public static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.WLSSAM.menuItemClicked";
	public static final String EXTRA_MENU_ITEM = "com.mirabex.WLSSAM.menuItemExtras";

	private ViewGroup rootLayout;
	private View menuPanel;
	private int menuState = MENU_CLOSED;

	public MenuController(final MainActivity activity, NavigationControl navigationControl, ViewGroup rootLayout) {
		this.rootLayout = rootLayout;
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated against rootLayout so it gets layout params, but not attached until every row
		// has been added.
		menuPanel = inflater.inflate(R.layout.menu_panel, rootLayout, false);
		ViewGroup itemsLayout = (ViewGroup) menuPanel.findViewById(R.id.menu_items_layout);

		for (final NavigationControl.Item item : navigationControl.getItems()) {
			TextView row = (TextView) inflater.inflate(R.layout.menu_item, itemsLayout, false);
			row.setText(item.getTitle());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu closes before the broadcast, so the action runs with the panel
					// hidden.
					changeMenuState(MENU_CLOSED);
					Intent intent = new Intent(ACTION_MENU_ITEM_CLICKED);
					intent.putExtra(EXTRA_MENU_ITEM, item.getType());
					intent.putExtra(MainActivity.ATN_URL, item.getUrl());
					intent.putExtra(MainActivity.LINE2, item.getTitle());
					activity.sendBroadcast(intent);
				}
			});
			itemsLayout.addView(row);
		}
		rootLayout.addView(menuPanel);
	}

	public int getMenuState() {
		return menuState;
	}

	/**
	 * Any value other than MENU_OPENED hides the panel with GONE, so it takes no layout space.
	 */
	public void changeMenuState(int state) {
		menuState = state;
		menuPanel.setVisibility(state == MENU_OPENED ? View.VISIBLE : View.GONE);
		LogFactory.get().i(MenuController.class, "Menu state " + state);
	}

	/**
	 * Toggles: open becomes closed, and anything else becomes open.
	 */
	public void optionsButtonIsPressed() {
		changeMenuState(menuState == MENU_OPENED ? MENU_CLOSED : MENU_OPENED);
	}

	/**
	 * Detaches the panel and drops both views. After this only getMenuState still works, since the
	 * panel is gone.
	 */
	public void dispose() {
		rootLayout.removeView(menuPanel);
		rootLayout = null;
		menuPanel = null;
	}
}
