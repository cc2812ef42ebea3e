package com.rallanix.krishnaringtoneshd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the player on the tone at selectedIndex.
 */
public class MA extends Activity {

	/**
	 * Static, so it outlives this activity; tests set it and then reset it to 0.
	 */
	public static int selectedIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MPA.class));
	}
}
