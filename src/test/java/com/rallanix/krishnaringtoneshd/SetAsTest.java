/*
 * Checks the dialog that ivIn opens for setting the current tone or the wallpaper. Providers
 * registered for media and contacts record what the app writes. For ringtone, alarm and
 * notification, assertSetAs checks the file saved under Bhakti Ringtones New, its media row, the
 * default set through RingtoneManager, the toast and the closed dialog. The contact test also
 * checks that the old row for the same path is replaced and that the picked contact's ringtone is
 * set.
 */
package com.rallanix.krishnaringtoneshd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetAsTest {

	private MediaProvider media;
	private ContactsProvider contacts;

	@Before
	public void registerProviders() {
		// Registering under these authorities makes the app's resolver calls land on these
		// objects, which the tests then read.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	@After
	public void resetLauncher() {
		MA.selectedIndex = 0;
	}

	@Test
	public void chooserOffersSixRowsAndCancelClosesIt() {
		Dialog dialog = openChooser(Host.startPlayer().get());
		// Five rows set something; llsc, the sixth, cancels.
		for (int id : new int[] { R.id.llsrt, R.id.llsat, R.id.llscrt, R.id.llsnt, R.id.llsw })
			assertTrue(dialog.findViewById(id).isClickable());
		dialog.findViewById(R.id.llsc).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void setAsRingtone() throws Exception {
		assertSetAs(Host.startPlayer().get(), R.id.llsrt, "Ringtones/Aarti Kunj Bihaari Ki.mp3",
				R.raw.a_aarti_kunj_bihaari_ki, "audio/mp3", MediaStore.Audio.Media.IS_RINGTONE,
				RingtoneManager.TYPE_RINGTONE, "Ringtone has been set!");
	}

	@Test
	public void setAsAlarmStoresTheOggToneAsOgg() throws Exception {
		// Tone 6 is stored as ogg, so its file must end in .ogg and its row's type must be
		// audio/ogg.
		MA.selectedIndex = 6;
		assertSetAs(Host.startPlayer().get(), R.id.llsat, "Alarms/Govind Bolo Hari Gopal Bolo.ogg",
				R.raw.g_govind_bolo_hari_gopal, "audio/ogg", MediaStore.Audio.Media.IS_ALARM,
				RingtoneManager.TYPE_ALARM, "Alarm tone has been set!");
	}

	@Test
	public void setAsNotification() throws Exception {
		MPA activity = Host.startPlayer().get();
		// Moves to the second tone first, so the dialog must act on the tone now playing, not on
		// the one MPA started with.
		activity.findViewById(R.id.btnNext).performClick();
		assertSetAs(activity, R.id.llsnt, "Notifications/Radhe Krishna Ki Jyoti Alaukik.mp3",
				R.raw.b_radhe_krishna_ki_jyoti, "audio/mp3", MediaStore.Audio.Media.IS_NOTIFICATION,
				RingtoneManager.TYPE_NOTIFICATION, "Notification tone has been set!");
	}

	@Test
	public void setAsContactRingtoneReplacesTheOldRowAndTellsTheContactsName() throws Exception {
		MPA activity = Host.startPlayer().get();
		String path = new File(Environment.getExternalStorageDirectory(),
				"Bhakti Ringtones New/Contacts/Aarti Kunj Bihaari Ki.mp3").getAbsolutePath();
		ContentValues old = new ContentValues();
		old.put(MediaStore.MediaColumns.DATA, path);
		// A row for the same path already exists, so the test can check that the app removes it
		// before inserting a new one.
		Uri oldRow = activity.getContentResolver().insert(
				MediaStore.Audio.Media.getContentUriForPath(path), old);

		Dialog dialog = openChooser(activity);
		dialog.findViewById(R.id.llscrt).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(Contacts.CONTENT_URI, picker.intent.getData());
		assertEquals(4, picker.requestCode);

		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
		assertNull(media.row(oldRow));
		// insert appends, so the last URI is the row the app added for the contact.
		Uri newRow = media.uris.get(media.uris.size() - 1);
		assertEquals(path, media.row(newRow).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Uri.withAppendedPath(Contacts.CONTENT_URI, "7"), contacts.updated);
		assertEquals(newRow.toString(), contacts.values.getAsString(Contacts.CUSTOM_RINGTONE));
		assertEquals("Ringtone assigned to: Radha", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void setWallpaperScalesTheCurrentWallpaperToTheScreen() {
		MPA activity = Host.startPlayer().get();
		Dialog dialog = openChooser(activity);
		dialog.findViewById(R.id.llsw).performClick();
		// Robolectric's wallpaper shadow keeps the bitmap handed to WallpaperManager; its size
		// must equal the display's size.
		Bitmap set = shadowOf(WallpaperManager.getInstance(activity))
				.getBitmap(WallpaperManager.FLAG_SYSTEM);
		Point screen = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screen);
		assertEquals(screen.x, set.getWidth());
		assertEquals(screen.y, set.getHeight());
		assertEquals("Wallpaper has been set!", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	private static Dialog openChooser(MPA activity) {
		activity.findViewById(R.id.ivIn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Taps the chooser's row: the raw tone's bytes in the file, its media row with only the given
	 * flag as the default of that type, the toast and the chooser closed.
	 */
	private void assertSetAs(MPA activity, int rowId, String file, int raw, String mime,
			String flag, int type, String toast) throws Exception {
		Dialog dialog = openChooser(activity);
		dialog.findViewById(rowId).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(),
				"Bhakti Ringtones New/" + file);
		// The saved file must match the raw resource byte for byte.
		assertArrayEquals(bytesOf(activity, raw), Files.readAllBytes(saved.toPath()));

		// The system default for this type must point to a row in MediaProvider, whose values are
		// checked below.
		Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		assertNotNull(chosen);
		ContentValues row = media.row(chosen);
		assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(mime, row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		// Only the given flag may be true; the other two must be present and false, since a
		// missing flag gives null and fails.
		for (String each : new String[] { MediaStore.Audio.Media.IS_RINGTONE,
				MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION })
			assertEquals(each, each.equals(flag), row.getAsBoolean(each));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	private static byte[] bytesOf(MPA activity, int raw) throws Exception {
		try (InputStream in = activity.getResources().openRawResource(raw)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo copies until the end of the stream, and the try block closes the resource
			// stream.
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/**
	 * The phone's media provider as this app's devices had it: it keeps the rows it is given,
	 * _data included.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * uris and rows are parallel lists: the same index is one row, and insert and delete
		 * change both together.
		 */
		final List<Uri> uris = new ArrayList<>();
		final List<ContentValues> rows = new ArrayList<>();
		/**
		 * Counts up and is never lowered, so ids are not reused after a delete; the first insert
		 * gets id 1.
		 */
		private long lastId;

		@Override
		public boolean onCreate() {
			return true;
		}

		ContentValues row(Uri uri) {
			int at = uris.indexOf(uri);
			return at < 0 ? null : rows.get(at);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = ContentUris.withAppendedId(uri, ++lastId);
			uris.add(row);
			// A copy, so later changes the caller makes to its values do not reach the stored row.
			rows.add(new ContentValues(values));
			return row;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Ignores the URI and the selection and removes every row whose _data equals args[0],
			// walking backwards so that removing one row does not skip the next.
			int deleted = 0;
			for (int i = rows.size() - 1; i >= 0; i--)
				if (args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
					rows.remove(i);
					uris.remove(i);
					deleted++;
				}
			return deleted;
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = row(uri);
			return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The contacts provider: the picked contact 7, Radha, and the update it takes. */
	public static class ContactsProvider extends ContentProvider {
		Uri updated;
		ContentValues values;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			// Returns one row of id, name and 1 under the caller's projection. MatrixCursor
			// rejects the row unless the projection has exactly three columns, and the id is the
			// URI's last segment, which is 7 in the contact test.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { uri.getLastPathSegment(), "Radha", 1 });
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Keeps only the latest update, which the contact test reads.
			updated = uri;
			this.values = values;
			return 1;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
