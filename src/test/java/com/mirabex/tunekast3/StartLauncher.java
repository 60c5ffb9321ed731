/*
 * Starts the app through the launcher against the local station server, waits for now-playing text
 * and clicks the first-start layout. It then prints the station name, player state and the text of
 * each laid-out list row, and writes a PNG of the whole window. Apart from the timeouts in its
 * waits, it asserts nothing.
 */
package com.mirabex.tunekast3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the launcher against the station server stand-in, then what the main screen shows,
 * and a screenshot in target/main_screen.png. Run with: mvn -q test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
	@Test
	public void start() throws Exception {
		AppRunner runner = new AppRunner();
		MainActivity main = runner.startMain("profile.json").get();
		final TextView nowPlaying = main.findViewById(R.id.now_playing_text);
		// The test waits until metadata arrives; waitFor throws AssertionError after 500 rounds
		// without it.
		AppRunner.waitFor(() -> nowPlaying.getText().length() > 0);
		main.findViewById(R.id.main_first_start_layout).performClick();
		AppRunner.idle();

		ListView list = main.findViewById(R.id.verticalList);
		System.out.println("Station:     " + main.getStationProfile().getDisplayStationName());
		// The state comes from which layout is visible: the play layout means playing, otherwise
		// the loading layout means buffering, and neither means stopped.
		System.out.println("Player:      " + (main.findViewById(R.id.play_view_layout).getVisibility() == View.VISIBLE ? "playing"
				: main.findViewById(R.id.loading_view_layout).getVisibility() == View.VISIBLE ? "buffering" : "stopped"));
		System.out.println("Now playing: " + nowPlaying.getText());
		// Only rows the ListView has laid out as children are printed, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("List row " + i + ": " + texts(list.getChildAt(i)));
		}

		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/main_screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot:  " + file.getAbsolutePath());
		runner.stop();
	}

	/**
	 * Works depth-first: a TextView gives its text plus a space, and a group joins its children
	 * and trims. For example, a cell holding "News" and a nested "Today" prints "News Today".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString().trim();
	}
}
