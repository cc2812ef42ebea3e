package com.rallanix.krishnaringtoneshd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the player's launches and remembers whether the rate prompt may still show; both
 * outlive the app in SharedPreferences.
 */
public class RateManager {

	private static final String PREFS = "rate";
	private static final String KEY_LAUNCHES = "launches";
	private static final String KEY_ENABLED = "enabled";

	private static RateManager instance;

	private final Context context;
	private final SharedPreferences preferences;

	private RateManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * One instance for the application.
	 */
	public static synchronized RateManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new application context, as each Robolectric test makes, replaces the instance so
		// preferences from an old context are never reused.
		if (instance == null || instance.context != app)
			instance = new RateManager(app);
		return instance;
	}

	public void countLaunch() {
		// commit writes synchronously, so the new count is stored before this returns.
		preferences.edit().putInt(KEY_LAUNCHES, getLaunchCount() + 1).commit();
	}

	public int getLaunchCount() {
		return preferences.getInt(KEY_LAUNCHES, 0);
	}

	public boolean isRateEnabled() {
		// The prompt stays allowed until false is stored.
		return preferences.getBoolean(KEY_ENABLED, true);
	}

	public void setRateEnabled(boolean enabled) {
		preferences.edit().putBoolean(KEY_ENABLED, enabled).commit();
	}

	/**
	 * Restarts the count, so the prompt comes again after as many launches.
	 */
	public void remindLater() {
		preferences.edit().putInt(KEY_LAUNCHES, 0).commit();
	}
}
