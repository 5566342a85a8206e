package jp.co.lanlelia.ICCardReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.lanlelia.ICCardReader.backup.BackupActivity;
import phone.Phone;
import phone.ShadowFelicaTag;

/**
 * Checks the settings screen, backup and restore, the backup help dialog and the upgrade of an old
 * database. Screens are opened from menu items by building the activity named in the captured
 * intent. Preferences are clicked through the fragment's list. Backup and restore are answered
 * with content URIs registered to in-memory streams. Card counts are read straight from
 * IC_DATABASE_HIST.db, so the tests see what was actually stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFelicaTag.class)
public class SettingsBackupTest {

	private Activity open(Activity from, int menuId) {
		shadowOf(from).clickMenuItem(menuId);
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// Builds whichever activity class the menu item named and sets it up from the same
			// intent.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void click(PreferenceFragment fragment, String key) {
		PreferenceScreen screen = fragment.getPreferenceScreen();
		// Finds the position of the preference with this key in the root adapter and clicks that
		// list item. With no such key nothing is clicked.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (key.equals(((android.preference.Preference) screen.getRootAdapter().getItem(i)).getKey())) {
				ListView list = fragment.getView().findViewById(android.R.id.list);
				list.performItemClick(null, i, i);
			}
		}
		// Idling lets dialogs and listeners that the click started run before the caller looks at
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsChangeMainScreenAndResetRestoresDefaults() {
		Activity settings = open(Phone.startMain().get(), R.id.action_config);
		// The preference fragment is placed in android.R.id.content.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("カンマ", fragment.findPreference("csv_sep").getSummary());
		click(fragment, "balance");
		click(fragment, "csv_sep");
		// The second entry of the separator list is タブ.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("タブ", fragment.findPreference("csv_sep").getSummary());
		// A main screen started after the change reads the setting again: with balance clicked to
		// on, the balance layout is gone.
		assertEquals(View.GONE, Phone.startMain().get().findViewById(R.id.balance_layout).getVisibility());

		click(fragment, "reset_default");
		// Confirms the reset dialog: balance is unchecked again, the separator summary goes back
		// to カンマ and the balance shows again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((CheckBoxPreference) fragment.findPreference("balance")).isChecked());
		assertEquals("カンマ", fragment.findPreference("csv_sep").getSummary());
		assertEquals(View.VISIBLE, Phone.startMain().get().findViewById(R.id.balance_layout).getVisibility());
	}

	private void pick(Activity activity, int buttonId, int requestCode, Object stream) {
		activity.findViewById(buttonId).performClick();
		// The backup button first asks for confirmation; restore opens the picker directly.
		if (buttonId == R.id.imgViewBackup) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		// Each request code gets its own URI, so the backup target and the restore source are
		// distinct documents.
		Uri uri = Uri.parse("content://docs/" + requestCode);
		if (stream instanceof OutputStream) {
			shadowOf(activity.getContentResolver()).registerOutputStream(uri, (OutputStream) stream);
		} else {
			shadowOf(activity.getContentResolver()).registerInputStream(uri, (InputStream) stream);
		}
		// Returning the URI as an OK result starts the write to the output stream or the read from
		// the input stream.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private int cardCount() {
		// Opens the app's database file directly; flag 0 is OPEN_READWRITE.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("IC_DATABASE_HIST.db").getPath(), null, 0);
		try (Cursor cur = db.rawQuery("select count(*) from M_CARD", null)) {
			cur.moveToFirst();
			return cur.getInt(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void backupThenReadThenRestoreGivesFirstState() throws Exception {
		// Both permissions are granted up front, so backup and restore go straight to their
		// pickers.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> main = Phone.startMain();
		Phone.tap(main, "stubs/cards/transit.txt");
		Activity backup = open(main.get(), R.id.action_backup);

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		pick(backup, R.id.imgViewBackup, 10001, saved);
		// The backup is taken while only the transit card is saved.
		assertEquals(1, cardCount());

		Phone.tap(main, "stubs/cards/nanaco.txt");
		assertEquals(2, cardCount());

		// Restoring the earlier bytes drops the nanaco card read after the backup: back to one
		// card.
		pick(backup, R.id.imgViewRestore, 12001, new ByteArrayInputStream(saved.toByteArray()));
		assertEquals(1, cardCount());
	}

	@Test
	public void interruptedPermissionRequestDoesNotCrash() {
		Activity backup = open(Phone.startMain().get(), R.id.action_backup);
		// Each step is the button, the permission request code expected, and the picker request
		// code expected afterwards.
		int[][] steps = {{R.id.imgViewBackup, 1, 10001}, {R.id.imgViewRestore, 2, 12001}};
		for (int[] step : steps) {
			backup.findViewById(step[0]).performClick();
			if (step[0] == R.id.imgViewBackup) {
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(step[1], shadowOf(backup).getLastRequestedPermission().requestCode);
			// the request is cancelled and the result arrays come back empty
			backup.onRequestPermissionsResult(step[1], new String[0], new int[0]);
			assertEquals(step[2], shadowOf(backup).getNextStartedActivityForResult().requestCode);
		}
	}

	@Test
	public void helpDialogShowsTagTexts() {
		// BackupActivity is built on its own, without going through the main screen.
		Activity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
		backup.findViewById(R.id.tvBackupHelp).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout texts = dialog.findViewById(R.id.linearLayoutBackupDlg);
		assertEquals(backup.getString(R.string.backup_help_1), ((TextView) texts.getChildAt(0)).getText().toString());
	}

	@Test
	public void versionOneDatabaseGainsCardTypeAndKeepsCards() throws Exception {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("IC_DATABASE_HIST.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Version-1 tables without a card_type column, with one old card in them.
		db.execSQL("create table M_CARD (card_id TEXT primary key, card_name TEXT, card_image TEXT)");
		db.execSQL("create table T_HISTORY (card_id TEXT, history_no INTEGER, data0 BLOB, use_fee TEXT, primary key(card_id, history_no))");
		db.execSQL("insert into M_CARD values ('0000000000000009', '旧カード', '1')");
		// Version 1 makes the app's helper upgrade the schema on next open.
		db.setVersion(1);
		db.close();

		ActivityController<MainActivity> main = Phone.startMain();
		Phone.tap(main, "stubs/cards/transit.txt");
		// The old card is kept and the transit card is added: two cards.
		assertEquals(2, cardCount());
		db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		// Ordered by card_id, 0000000000000009 comes before 0114B30000000001, so the old card is
		// first and the transit card second.
		try (Cursor cur = db.rawQuery("select card_name, card_type from M_CARD order by card_id", null)) {
			cur.moveToFirst();
			assertEquals("旧カード", cur.getString(0));
			cur.moveToNext();
			// The transit card read after the upgrade is stored with card_type "1".
			assertEquals("1", cur.getString(1));
		} finally {
			db.close();
		}
	}
}
