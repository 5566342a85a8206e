/*
 * Checks CSV output from the last read on the main screen and from a saved history on
 * HistoryDetailActivity. picker clicks a CSV menu item and captures the document picker it opens.
 * export then answers that picker with a document backed by an in-memory stream and waits until
 * the write has finished and its follow-up has happened: a started activity for open and share,
 * the saved dialog for save. It returns the decoded text. The tests compare lines of that text
 * under default and changed settings, after a history filter and after failed writes.
 */
package jp.co.lanlelia.ICCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phone.ShadowFelicaTag;

/** CSV of the last read (MainActivity) and of a saved history (HistoryDetailActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFelicaTag.class)
public class CsvExportTest {

	ActivityController<MainActivity> main;

	@Before
	public void launch() {
		// HistoryTest.start clears the read session and balances, so no earlier test's card is
		// still the last read.
		main = HistoryTest.start();
	}

	/** Picks the menu item and returns the document picker it opened. */
	static ShadowActivity.IntentForResult picker(Activity a, int menuId) {
		// The permission is granted first, so the menu item goes straight to the document picker
		// and no permission request is shown.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(a).clickMenuItem(menuId);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
		// Results for request code 10001 are the ones the screen treats as the picked CSV
		// document.
		assertEquals(10001, pick.requestCode);
		// Drains every other started activity, so the next getNextStartedActivity in export sees
		// only what the write starts.
		while (shadowOf(a).getNextStartedActivity() != null) {
			// the picker and the screens opened before
		}
		return pick;
	}

	/**
	 * Picks the menu item, answers the document picker with a document and waits for the action
	 * that follows the write; returns the written text with the time stamp blanked.
	 */
	static String export(Activity a, int menuId, String followUp, String charset) {
		ShadowActivity.IntentForResult pick = picker(a, menuId);
		Uri uri = Uri.parse("content://documents/out.csv");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes the app writes to this document end up in out.
		shadowOf(a.getContentResolver()).registerOutputStream(uri, out);
		// the document's provider has no row for it, so it has no file path
		shadowOf(a.getContentResolver()).setCursor(uri, new RoboCursor());
		// Hands the picked document back to the screen as the picker's OK result, which starts the
		// write.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// open and share start an activity, save shows the saved dialog
		Intent[] next = {null};
		String saved = a.getString(R.string.toast_csv_saved);
		// && binds tighter than ||, so a started activity ends the wait for any followUp, while
		// the saved dialog ends it only when followUp is null.
		HistoryTest.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
				|| followUp == null && ShadowAlertDialog.getLatestAlertDialog() != null
				&& saved.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Open must start ACTION_VIEW, share ACTION_SEND, and save nothing at all.
		assertEquals(followUp, next[0] == null ? null : next[0].getAction());
		// Replaces the digits, slashes, colons and spaces after 作成日時 with T and keeps the
		// separator through $1, so the line becomes "作成日時,T" with commas or "作成日時\tT" with tabs.
		return new String(out.toByteArray(), Charset.forName(charset)).replaceAll("作成日時(.)[0-9/: ]+", "作成日時$1T");
	}

	@Test
	public void lastReadWithDefaultSettings() {
		HistoryTest.read(main, "transit");
		String csv = export(main.get(), R.id.action_csv_open, Intent.ACTION_VIEW, "Shift_JIS");
		String[] lines = csv.split("\r\n");
		// Three header lines, then two column header lines, then one line for each of the six
		// history rows: 11 lines split on CRLF.
		assertEquals(3 + 2 + 6, lines.length);
		assertEquals("カードID,0114B30000000001", lines[0]);
		assertEquals("作成日時,T", lines[1]);
		assertEquals(",,,入場(場所),,出場,,,,", lines[3]);
		assertEquals("日付,利用機器,内容,路線,駅,路線,駅,利用金額,利用後残高,チャージ金額", lines[4]);
		// The charge row has no amount used, a balance of 2380 after use and 2000 in the charge
		// column.
		assertEquals("2024/05/10,自動券売機,チャージ,JR東日本-山手線,渋谷,,,,2380,2000", lines[8]);
	}

	@Test
	public void lastReadWithColumnsCharsetAndSeparatorChanged() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("csv_charset", "2").putString("csv_line", "3").putString("csv_sep", "2")
				.putBoolean("seq", true).putBoolean("card_id", false).putBoolean("card_machine", false)
				.putBoolean("after_balance", false).putBoolean("charge_another", false).commit();
		HistoryTest.read(main, "transit");
		String csv = export(main.get(), R.id.action_csv_save, null, "UTF-8");
		// The limit -1 keeps trailing empty fields and lines that split would otherwise drop.
		String[] lines = csv.split("\n", -1);
		// With card_id off the card ID line is gone, so every line moves up one and the charge row
		// is at lines[7] instead of lines[8].
		assertEquals("作成日時\tT", lines[0]);
		assertEquals("累積No\t日付\t内容\t路線\t駅\t路線\t駅\t利用金額", lines[3]);
		// With seq on, 累積No comes first. With charge_another off, the 2000 charge sits in the 利用金額
		// column, and the machine and balance columns are left out.
		assertEquals("3\t2024/05/10\tチャージ\tJR東日本-山手線\t渋谷\t\t\t2000", lines[7]);
	}

	@Test
	public void nothingReadShowsNotAnalysed() {
		// Nothing has been read yet, so sharing only shows the not-analysed toast and starts no
		// activity.
		shadowOf(main.get()).clickMenuItem(R.id.action_csv_share);
		assertEquals(main.get().getString(R.string.toast_not_analyzed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void historyExportLeavesOutFilteredRows() {
		HistoryTest.read(main, "transit");
		HistoryDetailActivity d = HistoryTest.openDetail(HistoryTest.openList(main.get()), 0);
		HistoryTest.filter(d, null, null, R.id.radioChrg, "");
		// With only charge rows kept by the filter, the export holds the five header lines and
		// that one row.
		String[] lines = export(d, R.id.action_csv_share, Intent.ACTION_SEND, "Shift_JIS").split("\r\n");
		assertEquals(3 + 2 + 1, lines.length);
		assertEquals("2024/05/10,自動券売機,チャージ,JR東日本-山手線,渋谷,,,,2380,2000", lines[5]);
	}

	@Test
	public void unwritableDocumentOrNoViewerShowsErrorNotSuccess() {
		HistoryTest.read(main, "transit");
		HistoryDetailActivity d = HistoryTest.openDetail(HistoryTest.openList(main.get()), 0);
		String saved = d.getString(R.string.toast_csv_saved);
		// The same two failures are checked on both the main screen and the history screen.
		for (Activity a : new Activity[] {main.get(), d}) {
			// no stream and no provider serve this document, so it can't be opened for writing
			shadowOf(a).receiveResult(picker(a, R.id.action_csv_save).intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://nowhere/out.csv")));
			String error = a.getString(R.string.toast_csv_error);
			// The wait also ends on the saved dialog, so a wrong success fails at the assert below
			// instead of timing out.
			HistoryTest.until(() -> error.equals(ShadowToast.getTextOfLatestToast()) || ShadowAlertDialog.getLatestAlertDialog() != null
					&& saved.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			assertEquals(error, ShadowToast.getTextOfLatestToast());

			// no app on the phone opens CSV files
			ShadowActivity.IntentForResult pick = picker(a, R.id.action_csv_open);
			Uri uri = Uri.parse("content://documents/out.csv");
			shadowOf(a.getContentResolver()).registerOutputStream(uri, new ByteArrayOutputStream());
			// Makes Robolectric check whether an app handles the started intent, so ACTION_VIEW
			// for the CSV finds none. It is turned off again at the end of the loop.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
			String noApp = a.getString(R.string.toast_no_csv_app);
			HistoryTest.until(() -> noApp.equals(ShadowToast.getTextOfLatestToast()));
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void historyFilterDoesNotDropRowsOfTheNextRead() {
		HistoryTest.read(main, "transit");
		HistoryTest.filter(HistoryTest.openDetail(HistoryTest.openList(main.get()), 0), null, null, R.id.radioChrg, "");
		HistoryTest.read(main, "transit");
		// A filter set on the history screen must not carry over to the main screen: the next read
		// still exports all 11 lines.
		assertEquals(3 + 2 + 6, export(main.get(), R.id.action_csv_open, Intent.ACTION_VIEW, "Shift_JIS").split("\r\n").length);
	}
}
