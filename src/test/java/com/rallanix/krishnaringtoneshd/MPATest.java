/*
 * Drives MPA through clicks, the seek bar's listener, phone call states and the ad listener, and
 * checks the title, wallpaper, play button image and player state. The tone index lives in the
 * static MA.selectedIndex, so it is reset after each test. progressLoops reads the main queue to
 * show that track changes and looping leave exactly one progress refresh pending, and that leaving
 * leaves none.
 */
package com.rallanix.krishnaringtoneshd;

import static com.rallanix.krishnaringtoneshd.Host.imageOf;
import static com.rallanix.krishnaringtoneshd.Host.player;
import static com.rallanix.krishnaringtoneshd.Host.runFor;
import static com.rallanix.krishnaringtoneshd.Host.text;
import static com.rallanix.krishnaringtoneshd.Host.wallpaperOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.StringBuilderPrinter;
import android.widget.SeekBar;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MPATest {

	/**
	 * selectedIndex is static, so a value set by one test would otherwise carry into the tests
	 * that follow.
	 */
	@After
	public void resetLauncher() {
		MA.selectedIndex = 0;
	}

	@Test
	public void launcherOpensThePlayerOnTheSelectedTone() throws Exception {
		MA.selectedIndex = 3;
		MPA player = (MPA) Host.launch();
		assertEquals("Chhoti Chhoti Gaiya Chhote", text(player, R.id.tvST));
		// Index 3 gives wall04, just as index 0 gives wall01 and index 1 gives wall02.
		assertEquals(R.drawable.wall04, wallpaperOf(player));
		assertTrue(player(player).isPlaying());
	}

	@Test
	public void startPlaysTheFirstToneAndShowsItsProgress() {
		MPA activity = Host.startPlayer().get();
		assertEquals("Aarti Kunj Bihaari Ki", text(activity, R.id.tvST));
		assertTrue(player(activity).isPlaying());
		assertEquals(R.drawable.wall01, wallpaperOf(activity));
		assertEquals(R.drawable.btn_pause, imageOf(activity, R.id.btnPlay));

		// Any refresh between 15000 and 15599 ms shows 0:15; for example, 15200 * 100 / 60000
		// truncates to 25.
		runFor(15200);
		assertEquals("1:00", text(activity, R.id.tvTT));
		assertEquals("0:15", text(activity, R.id.tvCT));
		assertEquals(25, ((SeekBar) activity.findViewById(R.id.spb)).getProgress());
	}

	@Test
	public void playButtonPausesAndResumes() {
		MPA activity = Host.startPlayer().get();
		activity.findViewById(R.id.btnPlay).performClick();
		assertFalse(player(activity).isPlaying());
		assertEquals(R.drawable.btn_play, imageOf(activity, R.id.btnPlay));

		activity.findViewById(R.id.btnPlay).performClick();
		assertTrue(player(activity).isPlaying());
		assertEquals(R.drawable.btn_pause, imageOf(activity, R.id.btnPlay));
	}

	@Test
	public void nextAndPreviousFollowTheListAndWrapAround() {
		MPA activity = Host.startPlayer().get();
		// Previous from the first tone wraps to the last one, and next from there wraps back to
		// the first.
		activity.findViewById(R.id.btnPrev).performClick();
		assertEquals("Govind Mero Hai Gopal Mero Hai", text(activity, R.id.tvST));
		assertEquals(R.drawable.wall22, wallpaperOf(activity));

		activity.findViewById(R.id.btnNext).performClick();
		assertEquals("Aarti Kunj Bihaari Ki", text(activity, R.id.tvST));
		assertEquals(R.drawable.wall01, wallpaperOf(activity));

		activity.findViewById(R.id.btnNext).performClick();
		assertEquals("Radhe Krishna Ki Jyoti Alaukik", text(activity, R.id.tvST));
		assertEquals(R.drawable.wall02, wallpaperOf(activity));
		assertTrue(player(activity).isPlaying());

		activity.findViewById(R.id.btnPrev).performClick();
		assertEquals("Aarti Kunj Bihaari Ki", text(activity, R.id.tvST));
		// After four track changes only one refresh waits, so each change must drop the pending
		// refresh before posting a new one.
		assertEquals(1, progressLoops());
	}

	@Test
	public void lettingGoOfTheSeekBarSeeksToThatShare() {
		MPA activity = Host.startPlayer().get();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.spb);
		// The listener is called by hand because no touch reaches the bar; 50 of 100 on a 60000 ms
		// tone is 30000 ms.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(50);
		listener.onStopTrackingTouch(seekBar);
		// Lets any work the listener posted run before the position is read.
		runFor(0);
		assertEquals(30000, player(activity).getCurrentPosition());
	}

	@Test
	public void aToneStartsAgainAtItsEndWithOneProgressLoop() {
		MPA activity = Host.startPlayer().get();
		// Two seconds past the end, the same tone must be playing again from near its start, not
		// the next tone, with still only one refresh queued.
		runFor(Host.TONE_MS + 2000);
		MediaPlayer player = player(activity);
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPosition() < 5000);
		assertEquals("Aarti Kunj Bihaari Ki", text(activity, R.id.tvST));
		assertEquals(1, progressLoops());
	}

	@Test
	public void callsPauseAndIdleResumesOnlyWhatTheUserHadPlaying() {
		MPA activity = Host.startPlayer().get();
		TelephonyManager phone = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		MediaPlayer player = player(activity);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(player.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.isPlaying());

		// Once the user has paused, a call that ends must leave the player paused.
		activity.findViewById(R.id.btnPlay).performClick();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.isPlaying());
	}

	@Test
	public void backWithALoadedAdLeavesWhenTheAdIsClosed() {
		MPA activity = Host.startPlayer().get();
		// The ad and its listener are read from private fields so that the test can deliver the
		// load, error and dismiss callbacks itself.
		InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
		InterstitialAdListener listener = ReflectionHelpers.getField(ad, "listener");
		listener.onAdLoaded(ad);
		activity.onBackPressed();
		assertFalse(player(activity).isPlaying());
		// With an ad loaded, back pauses the tone and stops the refresh loop, but leaves the
		// screen open until the ad is dismissed.
		assertEquals(0, progressLoops());
		assertFalse(activity.isFinishing());

		listener.onInterstitialDismissed(ad);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backBeforeTheAdHasLoadedIsANormalBackWithTheSlide() {
		MPA activity = Host.startPlayer().get();
		activity.findViewById(R.id.ivB).performClick();
		assertFalse(player(activity).isPlaying());
		assertTrue(activity.isFinishing());
		// ivB acts as back; with no ad loaded, the screen finishes at once and enters with
		// s_left_in.
		assertEquals(R.anim.s_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(0, progressLoops());
	}

	@Test
	public void anAdErrorAfterTheLoadMakesBackANormalBack() {
		MPA activity = Host.startPlayer().get();
		InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
		assertEquals(activity.getString(R.string.fb_intersial),
				ReflectionHelpers.getField(ad, "placementId"));
		InterstitialAdListener listener = ReflectionHelpers.getField(ad, "listener");
		listener.onAdLoaded(ad);
		listener.onError(ad, new AdError("no fill"));
		// An error after the load clears adAllowed, so the next back finishes without waiting for
		// an ad.
		assertEquals(0, activity.adAllowed);

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** How many progress refreshes wait in the main queue. */
	private static int progressLoops() {
		// Counts the queued messages whose text names ProgressUpdater; a refresh under any other
		// class name would count as 0.
		StringBuilder dump = new StringBuilder();
		Looper.getMainLooper().dump(new StringBuilderPrinter(dump), "");
		// A limit of -1 keeps trailing empty pieces, so n matches give n + 1 pieces; for example,
		// two matches give 3 pieces and a count of 2.
		return dump.toString().split("ProgressUpdater", -1).length - 1;
	}
}
