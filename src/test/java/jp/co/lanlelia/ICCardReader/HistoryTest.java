/*
 * Checks the card list and the saved-history screen reached from the main screen. Each test reads
 * card files first, then opens HistoryActivity from the main menu and, from one of its rows,
 * HistoryDetailActivity. Robolectric records started activities without running them, so the
 * helpers take each captured intent, build the activity from it, and pass results back by hand.
 * Background loading is waited for through until, which runs the main looper. The static helpers
 * are also used by CsvExportTest.
 */
package jp.co.lanlelia.ICCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.lanlelia.ICCardReader.cache.ReaderSession;
import jp.co.lanlelia.ICCardReader.db.CardDatabaseHelper;
import phone.Phone;
import phone.ShadowFelicaTag;

/** Card list (HistoryActivity) and saved history (HistoryDetailActivity), from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFelicaTag.class)
public class HistoryTest {

	/**
	 * Holds the card file that listShowsCardsLatestUseFirst writes by hand.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActivityController<MainActivity> main;

	@Before
	public void launch() {
		main = start();
	}

	/** The main screen with no read state left over from an earlier test. */
	static ActivityController<MainActivity> start() {
		// ReaderSession and SelectionHolder are singletons that outlive one test's activities, so
		// they are reset before the main screen starts.
		ReaderSession.getInstance().reset();
		SelectionHolder.getInstance().clearBalances();
		return Phone.startMain();
	}

	void read(String card) {
		read(main, card);
	}

	/**
	 * Static so that CsvExportTest can read cards into its own main screen.
	 */
	static void read(ActivityController<MainActivity> main, String card) {
		Phone.tap(main, "stubs/cards/" + card + ".txt");
	}

	/** The card list, opened from the main menu as the app does. */
	HistoryActivity openList() {
		return openList(main.get());
	}

	static HistoryActivity openList(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_hitory);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The card list is started for a result with request code 1000.
		assertEquals(1000, started.requestCode);
		// The captured intent is used to build and set up the list activity, as Robolectric does
		// not start it.
		return Robolectric.buildActivity(HistoryActivity.class, started.intent).setup().get();
	}

	static View row(HistoryActivity list, int i) {
		ListView view = list.findViewById(R.id.listViewCard);
		// With a null convertView the adapter inflates a fresh row view for position i.
		return view.getAdapter().getView(i, null, view);
	}

	static int count(HistoryActivity list) {
		return ((ListView) list.findViewById(R.id.listViewCard)).getAdapter().getCount();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int icon(View v) {
		// Gives the drawable resource the row's icon was created from, to compare with R.drawable
		// ids.
		return shadowOf(((ImageView) v.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId();
	}

	/** The history screen of row i, opened by its button; waits until its rows are shown. */
	static HistoryDetailActivity openDetail(HistoryActivity list, int i) {
		row(list, i).findViewById(R.id.list_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// The history screen is started for a result with request code 201.
		assertEquals(201, started.requestCode);
		return detail(started.intent);
	}

	static HistoryDetailActivity detail(Intent intent) {
		HistoryDetailActivity d = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get();
		// The history rows load in the background, so this waits until the activity's dataLoaded
		// flag is set.
		until(() -> d.dataLoaded);
		return d;
	}

	/** Runs the main looper until the background work the screen started has come back. */
	static void until(BooleanSupplier done) {
		// The wait gives up after 30 seconds, so a result that never comes fails with "timed out"
		// instead of hanging.
		long end = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs the tasks posted to the main thread, including results posted back by
			// background work, and yield lets that work run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/** Texts of the history rows that are visible. */
	static List<String> shown(Activity d) {
		ViewGroup layout = d.findViewById(R.id.scrolllayout);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Children without a txt_data view are skipped, and so are rows the filter has hidden.
			View txt = layout.getChildAt(i).findViewById(R.id.txt_data);
			if (txt != null && layout.getChildAt(i).getVisibility() == View.VISIBLE) {
				rows.add(((TextView) txt).getText().toString());
			}
		}
		return rows;
	}

	static AlertDialog dialog() {
		// The cast assumes the latest dialog is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the dialog's listener and dismissal run before the caller
		// checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the filter through its dialog: date range (null keeps it), kind radio, free text. */
	static void filter(HistoryDetailActivity d, int[] from, int[] to, int kind, String text) {
		d.findViewById(R.id.filterIV).performClick();
		AlertDialog f = dialog();
		// The dialog is cleared before the new values are set.
		f.findViewById(R.id.filterClear).performClick();
		int[][] dates = {from, to};
		int[] buttons = {R.id.dateStart, R.id.dateEnd};
		for (int i = 0; i < 2; i++) {
			if (dates[i] != null) {
				f.findViewById(buttons[i]).performClick();
				DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
				// DatePickerDialog counts months from 0, so month 5 in the array is passed as 4.
				picker.updateDate(dates[i][0], dates[i][1] - 1, dates[i][2]);
				ok(picker);
			}
		}
		((RadioGroup) f.findViewById(R.id.radiogroup)).check(kind);
		((EditText) f.findViewById(R.id.editTextFree)).setText(text);
		ok(f);
	}

	@Test
	public void listShowsCardsLatestUseFirst() throws Exception {
		// a nanaco card last used 2024/05/10 is read before the transit card used 2024/05/20
		File old = tmp.newFile("old.txt");
		// A file in the same line format as the stub cards: the card's idm, system, service and
		// two blocks.
		Files.write(old.toPath(), ("idm 0114B30000000009\nsystem FE00\nservice 564F\n"
				+ "block 564F 0 47000001F4000003E8030AA4AD000A00\nblock 564F 1 00000000000000000000000000000000\n").getBytes());
		Phone.tap(main, old.getPath());
		read("transit");
		HistoryActivity list = openList();
		// The hand-made card and the transit card each get one row.
		assertEquals(2, count(list));
		View first = row(list, 0);
		View second = row(list, 1);
		// A card that was never named shows 名前なし.
		assertEquals("名前なし", text(first, R.id.list_text));
		assertEquals("最終利用日：2024/05/20", text(first, R.id.list_latest));
		assertEquals("最終利用日：2024/05/10", text(second, R.id.list_latest));
		// new cards have no icon chosen yet
		assertEquals(R.drawable.other, icon(first));
		assertEquals(R.drawable.other, icon(second));
	}

	@Test
	public void renameStaysAfterReopen() {
		read("transit");
		// Tapping the card name opens a dialog whose view is the EditText for the new name.
		row(openList(), 0).findViewById(R.id.list_text).performClick();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText("通勤");
		ok(d);
		// The list is opened again, so the name comes from what was saved rather than from the old
		// row view.
		assertEquals("通勤", text(row(openList(), 0), R.id.list_text));
	}

	@Test
	public void iconChangeStaysAfterReopen() {
		read("nanaco");
		row(openList(), 0).findViewById(R.id.list_image).performClick();
		AlertDialog d = dialog();
		View button = d.findViewById(R.id.cardImgBtn12);
		// The icon button is pressed with a down and an up touch event, not with performClick.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ok(d);
		assertEquals(R.drawable.nanaco, icon(row(openList(), 0)));
	}

	@Test
	public void historyOfEachCardType() {
		// Each entry is the card file, the last digit of its card ID, the number of rows expected
		// and a text one row must contain.
		String[][] cards = {{"transit", "1", "6", "都営バス"}, {"nanaco", "2", "3", "2024/05/18 09:05"},
				{"edy", "3", "3", "2024/05/15 10:30"}, {"waon", "4", "3", "2024/05/19 10:00"}};
		for (String[] card : cards) {
			read(card[0]);
			// The history screen is opened straight from an intent with the card ID: for "transit"
			// this is 0114B30000000001, the ID in the CSV test.
			Intent intent = new Intent().putExtra("KEY_CARD_ID", "0114B3000000000" + card[1]);
			List<String> rows = shown(detail(intent));
			assertEquals(card[0], Integer.parseInt(card[2]), rows.size());
			// Rows are numbered from 履歴1 in the order shown.
			assertTrue(rows.toString(), rows.get(0).startsWith("■ 履歴1"));
			assertTrue(card[0] + rows, rows.toString().contains(card[3]));
		}
	}

	@Test
	public void filterHidesRowsByDateKindAndText() {
		read("transit");
		HistoryDetailActivity d = openDetail(openList(), 0);
		assertEquals(6, shown(d).size());
		// The range 10 to 18 May keeps three rows, 履歴2 to 履歴4, and the filter icon turns to
		// filter_filled.
		filter(d, new int[]{2024, 5, 10}, new int[]{2024, 5, 18}, R.id.radioAll, "");
		List<String> rows = shown(d);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("■ 履歴2") && rows.get(2).startsWith("■ 履歴4"));
		assertEquals(R.drawable.filter_filled, shadowOf(((ImageView) d.findViewById(R.id.filterIV)).getDrawable()).getCreatedFromResId());
		filter(d, null, null, R.id.radioChrg, "");
		rows = shown(d);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).contains("チャージ"));
		// Only the text 品川 filters here: two rows match, and the second of them is 履歴5.
		filter(d, null, null, R.id.radioAll, "品川");
		rows = shown(d);
		assertEquals(2, rows.size());
		assertTrue(rows.get(1).startsWith("■ 履歴5"));
	}

	@Test
	public void deleteRemovesCardAndRowsAndRefreshesList() {
		read("transit");
		read("nanaco");
		HistoryActivity list = openList();
		assertEquals(2, count(list));
		// The button of row 0 opens that card's history; its ID is taken from the started intent.
		row(list, 0).findViewById(R.id.list_button).performClick();
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		String id = started.getStringExtra("KEY_CARD_ID");
		HistoryDetailActivity d = detail(started);
		shadowOf(d).clickMenuItem(R.id.action_discard);
		// Confirms the delete dialog; the screen then finishes with a result for the list.
		ok(dialog());
		assertTrue(d.isFinishing());
		// The finished screen's result is passed to the list by hand, since Robolectric does not
		// deliver it.
		shadowOf(list).receiveResult(started, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(1, count(list));
		// Counts what is left for the deleted ID in both tables; the sum must be 0.
		long left = CardDatabaseHelper.query(list, db -> DatabaseUtils.queryNumEntries(db, "M_CARD", "card_id=?", new String[]{id})
				+ DatabaseUtils.queryNumEntries(db, "T_HISTORY", "card_id=?", new String[]{id}));
		assertEquals(0, left);
		// Nine rows were saved, six for the transit card and three for nanaco, so three left means
		// row 0 was the transit card.
		assertEquals(3, CardDatabaseHelper.query(list, db -> DatabaseUtils.queryNumEntries(db, "T_HISTORY")).intValue());
	}
}
