/*
 * Plays a fixed list of raw audio tones, each paired by index with a wallpaper drawable. It lets
 * the user save the current tone as the default ringtone, alarm or notification sound, assign it
 * to a picked contact, or set the paired wallpaper. The field currentIndex selects the tone, title
 * and wallpaper for every action; it starts from MA.selectedIndex in onCreate and changes with
 * next and previous. One MediaPlayer does the playback, a Handler loop refreshes the time labels
 * and seek bar every 100 ms, and a phone state listener pauses playback during calls. Back stops
 * playback and the loop, then either shows a loaded interstitial ad, whose dismissal finishes the
 * activity, or goes back normally.
 */
package com.rallanix.krishnaringtoneshd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * As the completion listener, a finished tone is replayed by onCompletion; as the seek bar
 * listener, a drag pauses the progress loop and seeks when the touch ends.
 */
public class MPA extends Activity implements MediaPlayer.OnCompletionListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Holds the action dialog most recently built by showSetDialog; onActivityResult dismisses it
	 * after a contact ringtone is assigned, because the contact option leaves it open while the
	 * picker runs.
	 */
	private Dialog dialog;
	/**
	 * Shared index into toneIds, toneNames and wallpaperIds; each of the three has 22 entries, so
	 * next and previous keep it within 0 to 21.
	 */
	private int currentIndex = 0;
	private MediaPlayer mediaPlayer;
	private ImageButton btnPrev, btnPlay, btnNext;
	/**
	 * Records whether playback should be running, apart from mediaPlayer.isPlaying();
	 * PhoneListener reads it when a call ends, so a tone the user had paused stays paused.
	 */
	private static boolean playing;
	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	private TimeFormatter timeFormatter;
	/**
	 * The single updater instance; removeCallbacks matches this exact object, so a fresh
	 * ProgressUpdater could not cancel a loop already posted.
	 */
	private Runnable progressTask = new ProgressUpdater();
	/**
	 * Created during construction on the activity's thread, so ProgressUpdater runs on that thread
	 * and may touch views.
	 */
	private Handler handler = new Handler();
	private TelephonyManager telephonyManager;
	/**
	 * Registered for call state in onCreate and unregistered with LISTEN_NONE in onBackPressed and
	 * onDestroy.
	 */
	private PhoneStateListener phoneListener = new PhoneListener();
	private ImageView ivSet, ivBack, ivWallpaperMp;

	/**
	 * Position i here must match toneNames[i] and wallpaperIds[i]; a new tone needs an entry at
	 * the same position in all three arrays.
	 */
	private int[] toneIds = { R.raw.a_aarti_kunj_bihaari_ki,
			R.raw.b_radhe_krishna_ki_jyoti, R.raw.c_yasomati_maiya_se,
			R.raw.d_chhoti_chhoti_gaiya, R.raw.e_flute,
			R.raw.f_barsaane_wali_radhey, R.raw.g_govind_bolo_hari_gopal,
			R.raw.h_hare_krishna, R.raw.i_kanah_ne_maakhn_bhawe_re,
			R.raw.j_hare_krishna2, R.raw.k_hare_krishna_hare_raama,
			R.raw.l_baanke_bihari_ki_dekh_chata,
			R.raw.m_kar_do_kar_do_beda_paar, R.raw.n_aisi_laagi_lagan,
			R.raw.o_radhey_radhe_japo_chale, R.raw.p_raat_shyam_sapne_me_aaye,
			R.raw.q_shree_krishna_govind_hare, R.raw.r_shyam_tere_bharose_mera,
			R.raw.s_radhey_shayam_radhe, R.raw.t_shree_krishna_stuti,
			R.raw.u_krishna_damodaram, R.raw.v_govind_mero_hai_gopal_mero };

	/**
	 * Used both as the player title and as the saved file name before the extension. Entries 7 and
	 * 9 are the same text, so both save to the same path in a folder.
	 */
	private String[] toneNames = { "Aarti Kunj Bihaari Ki",
			"Radhe Krishna Ki Jyoti Alaukik", "Yasomati Maiya Se",
			"Chhoti Chhoti Gaiya Chhote", "Flute Sound",
			"Barsaane Wali Radhey", "Govind Bolo Hari Gopal Bolo",
			"Hare Krishna Hare Krishna", "Kanha Ne Makhan Bhawe Re",
			"Hare Krishna Hare Krishna", "Hare Krishna Hare Raama",
			"Baanke Bihari Ki Dekh Chhata", "Kar Do Kar Do Beda Paar",
			"Aisi Laagi Lagan", "Radhey Radhey Japo Chale Aayenge",
			"Raat Shyam Sapne Me Aaye", "Shree Krishna Govind Hare Murare",
			"Shyam Tere Bharose Mera Parivar", "Radhey Radhey Radhey Shyaam",
			"Shree Krishna Stuti", "Krishna Damodaram",
			"Govind Mero Hai Gopal Mero Hai" };

	/**
	 * Used as the player background and as the source image in setWallpaper, both indexed by
	 * currentIndex.
	 */
	private int[] wallpaperIds = { R.drawable.wall01, R.drawable.wall02,
			R.drawable.wall03, R.drawable.wall04, R.drawable.wall05,
			R.drawable.wall06, R.drawable.wall07, R.drawable.wall08,
			R.drawable.wall09, R.drawable.wall10, R.drawable.wall11,
			R.drawable.wall12, R.drawable.wall13, R.drawable.wall14,
			R.drawable.wall15, R.drawable.wall16, R.drawable.wall17,
			R.drawable.wall18, R.drawable.wall19, R.drawable.wall20,
			R.drawable.wall21, R.drawable.wall22 };

	/**
	 * Filled by setWallpaper from the display; it stays 0 if the size lookup throws, and the
	 * scaling step then fails inside setWallpaper's outer catch, so no wallpaper is set.
	 */
	private int screenHeight = 0;

	/**
	 * Scratch value written by each save path just before it writes; it keeps the last saved name
	 * afterwards.
	 */
	private String fileName;

	private int screenWidth = 0;

	/**
	 * Scratch folder written by each save path; its trailing slash lets it be joined directly with
	 * fileName.
	 */
	private String folderPath;

	/**
	 * The dialog cannot be cancelled, so it closes only through one of its two buttons: rate,
	 * which opens the store and turns prompts off, or later, which hands over to
	 * RateManager.remindLater.
	 */
	private AlertDialog buildRateDialog(String title, String message) {
		return new AlertDialog.Builder(this).setPositiveButton(
				getString(R.string.dlg_app_rate), new RateClickListener())
				.setNeutralButton(getString(R.string.dlg_ask_later),
						new LaterClickListener()).setMessage(message)
				.setTitle(title).setCancelable(false).create();
	}

	/**
	 * After opening the store page it turns rating off, so isRateEnabled is false and
	 * showRateDialogIfDue shows nothing on later launches.
	 */
	class RateClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			openPlayStore(MPA.this);

			RateManager.getInstance(getApplicationContext()).setRateEnabled(false);
		}
	}

	class LaterClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			RateManager.getInstance(getApplicationContext()).remindLater();
		}
	}

	/**
	 * Fires ACTION_VIEW on the store web page for this package, and the system chooses which app
	 * opens it.
	 */
	private static void openPlayStore(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://play.google.com/store/apps/details?id="
						+ "com.rallanix.krishnaringtoneshd")));
	}

	/**
	 * Copies the raw tone at currentIndex into the Ringtones folder, registers the copy in
	 * MediaStore as a ringtone and makes it the default phone ringtone. It returns true once that
	 * is done, and false on an IOException or when the output file cannot be opened, which falls
	 * through to the last return.
	 */
	private boolean saveRingtone(int idSound) {
		InputStream in = getBaseContext().getResources().openRawResource(
				toneIds[currentIndex]);

		byte[] buffer = null;

		try {
			// The buffer is sized from available() and filled by a single read, so the copy holds
			// what that one read returns.
			buffer = new byte[in.available()];
			in.read(buffer);

			in.close();

			// For example this gives "<external storage>/Bhakti Ringtones New/Ringtones/", ending
			// in a slash so that fileName can be appended directly.
			String storageDirectory = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ "Bhakti Ringtones New"
					+ "/"
					+ "Ringtones"
					+ "/";

			boolean exists = (new File(storageDirectory)).exists();

			folderPath = storageDirectory;

			// Index 6 gets ".ogg" and the other indexes ".mp3"; for example index 4 becomes "Flute
			// Sound.mp3". The same index test picks the MIME type below, so both tests must change
			// together.
			if (currentIndex == 6 || currentIndex == 36 || currentIndex == 44
					|| currentIndex == 57)
				fileName = toneNames[currentIndex] + ".ogg";
			else
				fileName = toneNames[currentIndex] + ".mp3";

			// mkdirs creates both folder levels when they are missing; its result is not checked,
			// so a failure shows up when the output file is opened.
			if (!exists) {
				(new File(storageDirectory)).mkdirs();
			}

			try {
				// Opening the stream replaces any earlier file with the same name, so saving a
				// tone again overwrites the first copy.
				FileOutputStream output = new FileOutputStream(folderPath
						+ fileName);

				output.write(buffer);

				output.flush();
				output.close();

				String from = folderPath + fileName;
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + from)));

				File toneFile = new File(folderPath, fileName);

				// DATA holds the absolute path and TITLE the file name with its extension; of the
				// four kind flags, only IS_RINGTONE is true.
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, fileName);
				values.put(
						MediaStore.MediaColumns.MIME_TYPE,
						(currentIndex == 6 || currentIndex == 36
								|| currentIndex == 44 || currentIndex == 57) ? "audio/ogg"
								: "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				// getContentUriForPath picks the audio table from the path, which gives the
				// external table for a file under external storage.
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(toneFile
						.getAbsolutePath());
				// Insert it into the database
				Uri newUri = this.getContentResolver().insert(uri, values);

				// The row returned by the first insert becomes the system default ringtone.
				RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_RINGTONE, newUri);

				// Inserts the same values a second time and discards the returned Uri; the default
				// still points at newUri.
				getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(toneFile
								.getAbsolutePath()), values);

				return true;

			} catch (FileNotFoundException e) {
			}
		} catch (IOException e1) {
			return false;
		}

		return false;
	}

	/**
	 * The prompt appears only when rating is enabled and the launch count equals 15 exactly: a
	 * count of 14 or 16 shows nothing, 15 shows it.
	 */
	private void showRateDialogIfDue() {
		boolean isDue = RateManager.getInstance(getApplicationContext()).isRateEnabled();
		int launchCount = RateManager.getInstance(getApplicationContext())
				.getLaunchCount();
		if (isDue && launchCount == 15) {
			AlertDialog rateDialog = buildRateDialog(
					getString(R.string.rate_app_ttl),
					getString(R.string.rate_app_msg));

			rateDialog.show();
		}
	}

	/**
	 * Same steps as saveRingtone, but it writes to the Alarms folder, sets only IS_ALARM and makes
	 * the new row the default alarm sound.
	 */
	private boolean saveAlarm(int idSound) {
		InputStream in = getBaseContext().getResources().openRawResource(
				toneIds[currentIndex]);

		byte[] buffer = null;
		try {
			buffer = new byte[in.available()];
			in.read(buffer);
			in.close();

			String storageDirectory = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ "Bhakti Ringtones New"
					+ "/"
					+ "Alarms"
					+ "/";

			boolean exists = (new File(storageDirectory)).exists();

			folderPath = storageDirectory;

			if (currentIndex == 6 || currentIndex == 36 || currentIndex == 44
					|| currentIndex == 57)
				fileName = toneNames[currentIndex] + ".ogg";
			else
				fileName = toneNames[currentIndex] + ".mp3";

			if (!exists) {
				(new File(storageDirectory)).mkdirs();
			}

			try {
				FileOutputStream output = new FileOutputStream(folderPath
						+ fileName);

				output.write(buffer);

				output.flush();
				output.close();

				String from = folderPath + fileName;
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + from)));

				File toneFile = new File(folderPath, fileName);

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, fileName);
				values.put(
						MediaStore.MediaColumns.MIME_TYPE,
						(currentIndex == 6 || currentIndex == 36
								|| currentIndex == 44 || currentIndex == 57) ? "audio/ogg"
								: "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(toneFile
						.getAbsolutePath());
				// Insert it into the database
				Uri newUri = this.getContentResolver().insert(uri, values);

				// The row from the first insert becomes the default alarm sound.
				RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM, newUri);

				this.getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(toneFile
								.getAbsolutePath()), values);

				return true;

			} catch (FileNotFoundException e) {
			}
		} catch (IOException e1) {
			return false;
		}

		return false;
	}

	/**
	 * Entry point used by the set icon; it opens the action dialog.
	 */
	private void showToneDialog() {
		showSetDialog();
	}

	/**
	 * Same steps as saveRingtone, but it writes to the Notifications folder, sets only
	 * IS_NOTIFICATION and makes the new row the default notification sound.
	 */
	private boolean saveNotification(int idSound) {
		InputStream in = getBaseContext().getResources().openRawResource(
				toneIds[currentIndex]);

		byte[] buffer = null;

		try {
			buffer = new byte[in.available()];
			in.read(buffer);
			in.close();

			String storageDirectory = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ "Bhakti Ringtones New"
					+ "/"
					+ "Notifications"
					+ "/";

			boolean exists = (new File(storageDirectory)).exists();

			folderPath = storageDirectory;

			if (currentIndex == 6 || currentIndex == 36 || currentIndex == 44
					|| currentIndex == 57)
				fileName = toneNames[currentIndex] + ".ogg";
			else
				fileName = toneNames[currentIndex] + ".mp3";

			if (!exists) {
				(new File(storageDirectory)).mkdirs();
			}

			try {
				FileOutputStream output = new FileOutputStream(folderPath
						+ fileName);

				output.write(buffer);

				output.flush();
				output.close();

				String from = folderPath + fileName;
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + from)));

				File toneFile = new File(folderPath, fileName);

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, fileName);
				values.put(
						MediaStore.MediaColumns.MIME_TYPE,
						(currentIndex == 6 || currentIndex == 36
								|| currentIndex == 44 || currentIndex == 57) ? "audio/ogg"
								: "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(toneFile
						.getAbsolutePath());
				// Insert it into the database
				Uri newUri = this.getContentResolver().insert(uri, values);

				RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_NOTIFICATION, newUri);

				this.getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(toneFile
								.getAbsolutePath()), values);

				return true;

			} catch (FileNotFoundException e) {
			}
		} catch (IOException e1) {
			return false;
		}

		return false;
	}

	/**
	 * Reads the screen size, decodes the wallpaper for currentIndex, stretches it to exactly that
	 * size and sets it as the system wallpaper. Any exception is swallowed, and the toast appears
	 * only after setBitmap succeeds.
	 */
	private void setWallpaper() {
		try {
			WallpaperManager myWallpaperManager = WallpaperManager
					.getInstance(getApplicationContext());

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			try {
				// getSize exists from API 13; earlier versions fall back to the separate width and
				// height getters.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					display.getSize(size);
					screenWidth = size.x;
					screenHeight = size.y;
				} else {
					screenWidth = display.getWidth(); // display.getWidth() is
														// deprecated in latest
														// version of android
					screenHeight = display.getHeight();
				}
			} catch (Exception ex) {
			}

			Bitmap bitMap = BitmapFactory.decodeResource(this.getResources(),
					wallpaperIds[currentIndex]);

			// Scales to the screen's exact width and height without keeping the aspect ratio; on a
			// 1080 by 1920 screen the bitmap becomes 1080 by 1920 whatever its source shape. The
			// true argument turns on filtering.
			bitMap = Bitmap.createScaledBitmap(bitMap, screenWidth,
					screenHeight, true);

			// One offset step and a desired size equal to the screen ask for a single page of
			// wallpaper, matching the scaled bitmap.
			myWallpaperManager.setWallpaperOffsetSteps(1, 1);
			myWallpaperManager.suggestDesiredDimensions(screenWidth,
					screenHeight);

			try {
				myWallpaperManager.setBitmap(bitMap);
				Toast.makeText(this, "Wallpaper has been set!",
						Toast.LENGTH_LONG).show();
			} catch (IOException e) {
			}
		} catch (Exception ez) {
		}
	}

	/**
	 * Opens the contacts picker with request code 4, which onActivityResult matches; the picked
	 * contact's URI comes back in the result's data.
	 */
	private void pickContact() {
		Intent intent = null;
		try {
			intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 4);
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds a fresh untitled dialog each time and stores it in dialog. Each option reads
	 * currentIndex when it is clicked, so it acts on the tone shown at that moment.
	 */
	private void showSetDialog() {

		dialog = new Dialog(MPA.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_touch);
		dialog.setTitle("");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		LinearLayout llSetRingtone = (LinearLayout) dialog
				.findViewById(R.id.llsrt);

		llSetRingtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The toast appears only when the save returns true; the dialog is dismissed
					// either way unless an exception is thrown.
					if (saveRingtone(toneIds[currentIndex]))
						Toast.makeText(getApplicationContext(),
								"Ringtone has been set!", Toast.LENGTH_SHORT)
								.show();
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		});
		LinearLayout llSetAlarmTone = (LinearLayout) dialog
				.findViewById(R.id.llsat);

		llSetAlarmTone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (saveAlarm(toneIds[currentIndex]))
						Toast.makeText(getApplicationContext(),
								"Alarm tone has been set!", Toast.LENGTH_SHORT)
								.show();
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		});
		LinearLayout llSetContactRingtone = (LinearLayout) dialog
				.findViewById(R.id.llscrt);

		llSetContactRingtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// This option does not dismiss the dialog; onActivityResult dismisses it after
					// a successful assignment, and it stays open if the picker is cancelled.
					pickContact();
				} catch (Exception ex) {
				}
			}
		});
		LinearLayout llSetNotificationTone = (LinearLayout) dialog
				.findViewById(R.id.llsnt);

		llSetNotificationTone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (saveNotification(toneIds[currentIndex]))
						Toast.makeText(getApplicationContext(),
								"Notification tone has been set!",
								Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		});
		LinearLayout llSetWallpaper = (LinearLayout) dialog
				.findViewById(R.id.llsw);

		llSetWallpaper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// setWallpaper catches its own failures, so the dialog closes whether or not
					// the wallpaper was set.
					setWallpaper();
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		});
		LinearLayout llCancel = (LinearLayout) dialog.findViewById(R.id.llsc);

		llCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Attached to the set icon in onCreate.
	 */
	class ToneDialogClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				showToneDialog();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Starts the 100 ms refresh loop; ProgressUpdater reposts itself until removeCallbacks is
	 * called. A pending task is dropped first, so only one loop runs.
	 */
	public void scheduleProgress() {
		handler.removeCallbacks(progressTask);
		handler.postDelayed(progressTask, 100);
	}

	/**
	 * Reads duration and position in milliseconds, writes both as formatted text, sets the seek
	 * bar to the percentage TimeFormatter computes from the pair, then posts itself again 100 ms
	 * later. It keeps running until removeCallbacks is called.
	 */
	class ProgressUpdater implements Runnable {
		@Override
		public void run() {
			long total = mediaPlayer.getDuration();
			long current = mediaPlayer.getCurrentPosition();

			totalTimeView.setText(timeFormatter.formatTime(total));
			currentTimeView.setText(timeFormatter.formatTime(current));
			seekBar.setProgress(timeFormatter.getProgressPercentage(current, total));

			handler.postDelayed(this, 100);
		}
	}

	/**
	 * Loads and starts the tone at trackIdx without changing currentIndex; callers update the
	 * index themselves. reset lets the one player be reused from any state, and setDataSource,
	 * prepare and start must follow in that order. On an exception the stack trace is printed and
	 * the title, button and progress loop are left as they were.
	 */
	public void playTrack(int trackIdx) {
		AssetFileDescriptor afd = getResources().openRawResourceFd(
				toneIds[trackIdx]);
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getDeclaredLength());
			// The descriptor is closed once setDataSource has taken it, before prepare.
			afd.close();
			mediaPlayer.prepare();
			mediaPlayer.start();

			playing = true;

			titleView.setText(toneNames[trackIdx]);
			btnPlay.setImageResource(R.drawable.btn_pause);

			// The maximum is set to 100 so the percentage values from ProgressUpdater fill the
			// bar.
			seekBar.setProgress(0);
			seekBar.setMax(100);

			scheduleProgress();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For request 4 with RESULT_OK, it copies the current tone into the Contacts folder, replaces
	 * any MediaStore row for that path, and sets the new row as the picked contact's custom
	 * ringtone. A cancelled pick does nothing, and failures are printed or swallowed without any
	 * message to the user.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case (4):

				if (resultCode == Activity.RESULT_OK) {

					InputStream in = getBaseContext()
							.getResources()
							.openRawResource(
									toneIds[currentIndex]);

					byte[] buffer = null;

					try {
						buffer = new byte[in.available()];
						in.read(buffer);

						in.close();

						String storageDirectory = Environment
								.getExternalStorageDirectory().getPath()
								+ "/"
								+ "Bhakti Ringtones New"
								+ "/"
								+ "Contacts"
								+ "/";

						boolean exists = (new File(storageDirectory)).exists();

						folderPath = storageDirectory;

						if (currentIndex == 6 || currentIndex == 36
								|| currentIndex == 44 || currentIndex == 57)
							fileName = toneNames[currentIndex] + ".ogg";
						else
							fileName = toneNames[currentIndex] + ".mp3";

						if (!exists) {
							(new File(storageDirectory)).mkdirs();
						}

						try {
							FileOutputStream output = new FileOutputStream(
									folderPath + fileName);

							output.write(buffer);

							output.flush();
							output.close();

							String from = folderPath + fileName;
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.parse("file://" + from)));

							File toneFile = new File(folderPath, fileName);

							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA,
									toneFile.getAbsolutePath());
							values.put(MediaStore.MediaColumns.TITLE, fileName);
							values.put(
									MediaStore.MediaColumns.MIME_TYPE,
									(currentIndex == 6
											|| currentIndex == 36
											|| currentIndex == 44 || currentIndex == 57) ? "audio/ogg"
											: "audio/mp3");
							// Only IS_RINGTONE is put here; the other kind flags are left out of
							// the values.
							values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

							Uri uri = MediaStore.Audio.Media
									.getContentUriForPath(toneFile.getAbsolutePath());
							// Removes any earlier row with the same DATA path before inserting, so
							// assigning the same tone again replaces its entry instead of adding
							// another.
							this.getContentResolver().delete(
									uri,
									MediaStore.MediaColumns.DATA + "=?",
									new String[] { toneFile.getAbsolutePath() });

							// Insert it into the database
							Uri newUri = this
									.getContentResolver()
									.insert(MediaStore.Audio.Media
											.getContentUriForPath(toneFile
													.getAbsolutePath()), values);

							try {
								Uri contactData = data.getData();
								// The last path segment of the picked contact URI.
								String lookupKey = contactData
										.getLastPathSegment();
								// Phone._ID and Phone.DISPLAY_NAME name the same "_id" and
								// "display_name" columns that the contact row has.
								Cursor c = getContentResolver()
										.query(contactData, new String[] {
												Phone._ID, Phone.DISPLAY_NAME,
												Contacts.HAS_PHONE_NUMBER },
												null, null, null);
								c.moveToFirst();
								String id = c.getString(c
										.getColumnIndexOrThrow(Phone._ID));
								String name = c.getString(c
										.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
								// Builds the contact row's URI from its _ID; the update below
								// writes CUSTOM_RINGTONE to that row.
								Uri myuri = Uri.withAppendedPath(
										Contacts.CONTENT_URI, id);
								c.close();
								ContentValues cV = new ContentValues();
								cV.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
										lookupKey);
								cV.put(Contacts.CUSTOM_RINGTONE,
										newUri.toString());

								getContentResolver().update(myuri, cV, null,
										null);
								Toast.makeText(this,
										"Ringtone assigned to: " + name,
										Toast.LENGTH_LONG).show();
								// Closes the action dialog that stayed open while the picker was
								// showing.
								dialog.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} catch (FileNotFoundException e) {
						}
					} catch (IOException e1) {
					}

				}
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Advances and wraps from the last tone to the first: with 22 tones, index 21 goes to 0. The
	 * index and background are updated after playTrack, which catches its own errors.
	 */
	class NextClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				if (currentIndex < toneIds.length - 1) {
					playTrack(currentIndex + 1);
					currentIndex = currentIndex + 1;
					ivWallpaperMp
							.setBackgroundResource(wallpaperIds[currentIndex]);
				} else {
					playTrack(0);
					currentIndex = 0;
					ivWallpaperMp
							.setBackgroundResource(wallpaperIds[currentIndex]);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Steps back and wraps from the first tone to the last: index 0 goes to 21.
	 */
	class PrevClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (currentIndex > 0) {
					playTrack(currentIndex - 1);
					currentIndex = currentIndex - 1;
					ivWallpaperMp
							.setBackgroundResource(wallpaperIds[currentIndex]);
				} else {
					playTrack(toneIds.length - 1);
					currentIndex = toneIds.length - 1;
					ivWallpaperMp
							.setBackgroundResource(wallpaperIds[currentIndex]);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Toggles on the player's actual state and keeps playing in step with it, so PhoneListener
	 * resumes after a call only when the user had not paused.
	 */
	class PlayPauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (mediaPlayer.isPlaying()) {
					if (mediaPlayer == null)
						return;
					mediaPlayer.pause();
					playing = false;

					btnPlay.setImageResource(R.drawable.btn_play);
				} else {
					if (mediaPlayer == null)
						return;
					mediaPlayer.start();
					playing = true;
					btnPlay.setImageResource(R.drawable.btn_pause);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Stops playback and the progress loop, then hands over to onBackPressed, which may show the
	 * interstitial instead of leaving.
	 */
	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (mediaPlayer.isPlaying()) {
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						playing = false;
					}
				}

				handler.removeCallbacks(progressTask);
				handler.removeCallbacksAndMessages(null);

				onBackPressed();
				MPA.this.overridePendingTransition(R.anim.s_left_in,
						R.anim.s_right_out);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Ringing and off-hook pause the player without clearing playing; idle restarts it only when
	 * playing is still true. So a tone paused by a call comes back, and one paused by the user
	 * does not.
	 */
	class PhoneListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				try {
					if (mediaPlayer.isPlaying()) {
						if (mediaPlayer != null) {
							mediaPlayer.pause();
						}
					}
				} catch (Exception ex) {
					return;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (playing) {
					if (mediaPlayer != null) {
						mediaPlayer.start();
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if (mediaPlayer.isPlaying()) {
					if (mediaPlayer != null) {
						mediaPlayer.pause();
					}
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Replays the same index, so a tone loops until the user changes track or leaves.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playTrack(currentIndex);
	}

	/**
	 * The layout must be set before any findViewById, and the player and formatter must exist
	 * before playTrack. Every step shares one try block, so an exception skips all the steps after
	 * it, including attaching the button listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.amp);

			// Starts loading the interstitial ad; adAllowed stays 0 until it has loaded.
			interstitialAd = new InterstitialAd(this,
					getString(R.string.fb_intersial));

			interstitialAd.loadAd();

			interstitialAd.setAdListener(new InterstitialAdListener() {

				@Override
				public void onAdLoaded(Ad ad) {
					// adAllowed is 0 until the ad has loaded and set back to 0 on an ad error.
					// onBackPressed reads it to choose between calling interstitialAd.show() and a
					// normal back.
					adAllowed = 1;
				}

				@Override
				public void onError(Ad ad,
						AdError error) {
					Log.d("FacebookFailed", "onError: " + error.getErrorMessage());
					adAllowed = 0;
				}

				@Override
				public void onAdClicked(Ad ad) {

				}

				@Override
				public void onLoggingImpression(Ad ad) {

				}

				@Override
				public void onInterstitialDisplayed(Ad ad) {

				}

				// Finishing here completes the back action, because onBackPressed showed the ad
				// instead of calling the superclass.
				@Override
				public void onInterstitialDismissed(Ad ad) {
					MPA.this.finish();
				}
			});

			ivBack = (ImageView) findViewById(R.id.ivB);

			ivSet = (ImageView) findViewById(R.id.ivIn);

			ivWallpaperMp = (ImageView) findViewById(R.id.ivWMP);

			btnPrev = (ImageButton) findViewById(R.id.btnPrev);

			btnPlay = (ImageButton) findViewById(R.id.btnPlay);

			btnNext = (ImageButton) findViewById(R.id.btnNext);

			seekBar = (SeekBar) findViewById(R.id.spb);

			titleView = (TextView) findViewById(R.id.tvST);

			currentTimeView = (TextView) findViewById(R.id.tvCT);

			totalTimeView = (TextView) findViewById(R.id.tvTT);

			try {
				// The launch is counted before the check, so the count includes the current
				// launch.
				RateManager.getInstance(getApplicationContext()).countLaunch();

				showRateDialogIfDue();
			} catch (Exception ex) {
			}

			telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
				telephonyManager.listen(phoneListener,
						PhoneStateListener.LISTEN_CALL_STATE);

			currentIndex = MA.selectedIndex;

			mediaPlayer = new MediaPlayer();

			timeFormatter = new TimeFormatter();

			seekBar.setOnSeekBarChangeListener(this);

			mediaPlayer.setOnCompletionListener(this);

			playTrack(currentIndex);

			ivWallpaperMp
					.setBackgroundResource(wallpaperIds[currentIndex]);

			btnPlay.setOnClickListener(new PlayPauseClickListener());

			btnNext.setOnClickListener(new NextClickListener());

			btnPrev.setOnClickListener(new PrevClickListener());

			ivBack.setOnClickListener(new BackClickListener());

			ivSet.setOnClickListener(new ToneDialogClickListener());
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops playback and the progress loop and unregisters the call listener. When adAllowed is 1
	 * it calls interstitialAd.show() instead of finishing; otherwise it goes back with the slide
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		if (mediaPlayer.isPlaying()) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				playing = false;
				btnPlay.setImageResource(R.drawable.btn_play);
			}
		}
		handler.removeCallbacks(progressTask);
		handler.removeCallbacksAndMessages(null);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		if (adAllowed == 1) {
			interstitialAd.show();
		} else {
			super.onBackPressed();
			MPA.this.overridePendingTransition(R.anim.s_left_in,
					R.anim.s_right_out);
		}

	}

	/**
	 * Stops playback if needed, releases the player, clears the loop and unregisters the call
	 * listener. ProgressUpdater runs on this same thread, so it cannot run between release and
	 * removeCallbacks.
	 */
	@Override
	public void onDestroy() {
		if (mediaPlayer.isPlaying()) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				playing = false;
				btnPlay.setImageResource(R.drawable.btn_play);
			}
		}
		mediaPlayer.release();
		handler.removeCallbacks(progressTask);
		handler.removeCallbacksAndMessages(null);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	/**
	 * Stops the loop so it does not move the thumb while the user drags it.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(progressTask);
	}

	/**
	 * Converts the 0 to 100 progress into milliseconds of the current duration with
	 * progressToTimer, seeks there and restarts the loop.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(progressTask);
		mediaPlayer.seekTo(timeFormatter.progressToTimer(seekBar.getProgress(),
				mediaPlayer.getDuration()));
		scheduleProgress();
	}

	public int adAllowed = 0;

	/**
	 * Created and loaded in onCreate; onBackPressed shows it when adAllowed is 1.
	 */
	private InterstitialAd interstitialAd;
}
