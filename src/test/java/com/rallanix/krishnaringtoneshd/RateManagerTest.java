/*
 * Checks the rate prompt by launching the player again and again within one test, so the launch
 * count kept in the app's preferences builds up from one launch to the next. The prompt must stay
 * away for launches 1 to 14 and show on the 15th. After the neutral button it returns after
 * another 14 quiet launches, and after the positive button it opens the store page and stays away
 * for at least 30 more launches.
 */
package com.rallanix.krishnaringtoneshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate prompt, through the player's own launches. */
@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {

	private ActivityController<MPA> running;
	private MPA last;

	@Test
	public void laterBringsThePromptBackFifteenLaunchesLater() {
		assertNoPromptFor(14);
		AlertDialog prompt = launch();
		assertNotNull(prompt);
		assertEquals(last.getString(R.string.rate_app_msg),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.runFor(0);
		assertFalse(prompt.isShowing());

		assertNoPromptFor(14);
		assertNotNull(launch());
	}

	@Test
	public void rateOpensTheStorePageAndThePromptNeverComesAgain() {
		assertNoPromptFor(14);
		AlertDialog prompt = launch();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runFor(0);
		Intent store = shadowOf(last).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.rallanix.krishnaringtoneshd",
				store.getDataString());

		assertNoPromptFor(30);
	}

	private void assertNoPromptFor(int launches) {
		for (int i = 0; i < launches; i++)
			assertNull("launch " + (i + 1), launch());
	}

	/** One launch of the player; the rate prompt it showed, if any. */
	private AlertDialog launch() {
		// Ends the previous player's lifecycle so that each launch is a fresh one, as when the
		// user leaves and comes back.
		if (running != null)
			running.pause().stop().destroy();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		running = Host.startPlayer();
		last = running.get();
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is compared by identity with the one from before the launch, so only a prompt
		// that this launch opened and that still shows counts.
		return after != before && after.isShowing() ? after : null;
	}
}
