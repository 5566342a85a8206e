/*
 * Checks that tapping a card on the main screen shows its balance and history rows and saves the
 * card with its rows to the database, for a transit card, nanaco, Edy and WAON card and for an
 * unreadable one. Each test starts a fresh main screen, reads one or more card files under
 * stubs/cards through Phone, and checks the screen text through Phone's helpers. The saved rows
 * are then read straight from the M_CARD and T_HISTORY tables.
 */
package jp.co.lanlelia.ICCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.co.lanlelia.ICCardReader.db.CardDatabaseHelper;
import phone.Phone;
import phone.ShadowFelicaTag;

/** Card reads on the main screen, through MainActivity and the card stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFelicaTag.class)
public class CardReadTest {

	/**
	 * Set anew before each test, so every test reads into a main screen no other test has touched.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void launch() {
		main = Phone.startMain();
	}

	/**
	 * Taps the card file named by card onto the main screen and returns the texts of the history
	 * rows it then shows.
	 */
	private List<String> read(String card) {
		Phone.tap(main, "stubs/cards/" + card + ".txt");
		return Phone.rows(main.get());
	}

	/** "card_type/number of history rows" of every saved card. */
	private String saved() {
		Context context = RuntimeEnvironment.getApplication();
		return CardDatabaseHelper.query(context, db -> {
			StringBuilder sb = new StringBuilder();
			// The subquery counts each card's T_HISTORY rows, so a transit card with six rows and
			// card_type 1 yields "1/6".
			Cursor cur = db.rawQuery("select card_type, (select count(*) from T_HISTORY h"
					+ " where h.card_id = c.card_id) from M_CARD c", null);
			while (cur.moveToNext()) {
				sb.append(cur.getString(0)).append('/').append(cur.getInt(1)).append(' ');
			}
			cur.close();
			// Each card adds a trailing space, so trim drops the last one; with no saved card the
			// result is "".
			return sb.toString().trim();
		});
	}

	@Test
	public void transitCardShowsBalanceStationsAndBusStops() {
		List<String> rows = read("transit");
		// The balance text is passed as the message so a failure shows what was actually
		// displayed.
		assertTrue(Phone.balance(main.get()), Phone.balance(main.get()).contains("1,790"));
		assertEquals(6, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("山手線") && rows.get(0).contains("品川")
				&& rows.get(0).contains("新宿") && rows.get(0).contains("210"));
		assertTrue(rows.get(1), rows.get(1).contains("都営バス") && rows.get(1).contains("渋谷駅前"));
		assertTrue(rows.get(2), rows.get(2).contains("駅　： 不明") && rows.get(2).contains("東京"));
		assertTrue(rows.get(4), rows.get(4).contains("銀座"));
		// One saved card, of type 1, with all six shown rows stored.
		assertEquals("1/6", saved());
	}

	@Test
	public void nanacoCardShowsBalanceAndRows() {
		List<String> rows = read("nanaco");
		assertTrue(Phone.balance(main.get()).contains("1,602"));
		assertEquals(3, rows.size());
		assertTrue(rows.get(1), rows.get(1).contains("チャージ") && rows.get(1).contains("2024/05/18 09:05"));
		assertEquals("2/3", saved());
	}

	@Test
	public void edyCardShowsBalanceAndRows() {
		List<String> rows = read("edy");
		assertTrue(Phone.balance(main.get()).contains("3,460"));
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("2024/05/20 13:00") && rows.get(0).contains("540"));
		assertEquals("3/3", saved());
	}

	@Test
	public void waonCardShowsRowsHighestNumberFirst() {
		List<String> rows = read("waon");
		assertTrue(Phone.balance(main.get()).contains("1,320"));
		assertEquals(3, rows.size());
		// Rows are ordered by 累積No from highest down, so number 21 comes before number 20.
		assertTrue(rows.get(0), rows.get(0).contains("累積No:21") && rows.get(0).contains("680"));
		assertTrue(rows.get(1), rows.get(1).contains("累積No:20") && rows.get(1).contains("チャージ"));
		// The WAON card is saved as card_type 4 with its three rows.
		assertEquals("4/3", saved());
	}

	@Test
	public void lostCardShowsErrorAndDash() {
		read("lost");
		// A card that can't be read leaves "-" as the balance and shows the analysis error toast.
		assertEquals("-", Phone.balance(main.get()));
		assertEquals(main.get().getString(R.string.toast_error_analyzed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoHistoryOffSavesNothing() {
		// commit() writes the setting at once, so the read that follows already sees it turned
		// off.
		PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
				.putBoolean(main.get().getString(R.string.config_key_auto_hist), false).commit();
		assertEquals(6, read("transit").size());
		// The rows are still shown, but M_CARD stays empty, so saved() gives "".
		assertEquals("", saved());
	}

	@Test
	public void nextCardReplacesPreviousRows() {
		// The transit card's six rows must be gone after the nanaco read: three rows, not nine.
		read("transit");
		List<String> rows = read("nanaco");
		assertEquals(3, rows.size());
		assertTrue(Phone.balance(main.get()).contains("1,602"));
	}
}
