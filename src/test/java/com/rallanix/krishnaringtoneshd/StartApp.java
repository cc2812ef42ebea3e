/*
 * Runs the app end to end for a person to look at rather than to assert on. It launches through
 * MA, lets 2.5 s of play pass, prints the screen, the title, the time and the current tone with
 * its playing state, and saves a drawing of the screen.
 */
package com.rallanix.krishnaringtoneshd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a launcher would, with Robolectric as the phone: mvn test -Dtest=StartApp.
 * Prints what the player screen shows and saves it to target/player.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = Host.launch();
		Host.runFor(2500);

		MPA player = (MPA) screen;
		System.out.println("Screen:  " + screen.getClass().getSimpleName());
		System.out.println("Title:   " + Host.text(player, R.id.tvST));
		System.out.println("Time:    " + Host.text(player, R.id.tvCT) + " / "
				+ Host.text(player, R.id.tvTT));
		// Both fields are read by name, so renaming them in MPA breaks this test only at run time.
		int[] tones = ReflectionHelpers.getField(player, "toneIds");
		int index = ReflectionHelpers.getField(player, "currentIndex");
		System.out.println("Tone:    res/raw/" + screen.getResources().getResourceEntryName(tones[index])
				+ (Host.player(player).isPlaying() ? ", playing" : ", not playing"));

		View root = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and target must already exist there or
		// opening the file throws.
		try (OutputStream out = new FileOutputStream("target/player.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/player.png");
	}
}
