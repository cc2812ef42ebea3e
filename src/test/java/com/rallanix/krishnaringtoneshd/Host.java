/*
 * Starts the app's screens under Robolectric and reads back what they show. Both starting paths
 * call prepare first, since the tone length and the permissions must be in place before MPA is
 * created. The other helpers read a view, a private field or the resource a drawable came from,
 * and runFor moves the main looper's clock.
 */
package com.rallanix.krishnaringtoneshd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part under Robolectric: every tone reports 60000 ms, and the app holds the
 * permissions that its manifest asks for, as a target 22 app does once installed.
 */
final class Host {

	static final int TONE_MS = 60000;

	private Host() {
	}

	static void prepare() {
		// MediaInfo takes the length and a preparation delay; a delay of 0 lets prepare finish at
		// once, and the 60000 ms length is what the progress and loop tests count on.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(TONE_MS, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_SETTINGS,
				Manifest.permission.SET_WALLPAPER,
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
	}

	/** Starts MA as a launcher does and hands the activity it started to Robolectric. */
	static Activity launch() throws ClassNotFoundException {
		prepare();
		Activity launcher = Robolectric.buildActivity(MA.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// This is the intent MA passed to startActivity; if MA started nothing it is null and the
		// next line throws.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
				started).setup().get();
	}

	static ActivityController<MPA> startPlayer() {
		prepare();
		return Robolectric.buildActivity(MPA.class).setup();
	}

	/**
	 * The field is read by name, so renaming it in MPA breaks these tests only when they run, not
	 * when they compile.
	 */
	static MediaPlayer player(MPA activity) {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	static String text(MPA activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int wallpaperOf(MPA activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.ivWMP)).getBackground())
				.getCreatedFromResId();
	}

	static int imageOf(MPA activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable())
				.getCreatedFromResId();
	}

	/**
	 * Advances the main looper's clock by ms and runs every message due by then; 0 runs only what
	 * is already due.
	 */
	static void runFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
