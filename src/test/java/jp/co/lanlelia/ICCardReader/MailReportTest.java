package jp.co.lanlelia.ICCardReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ext.lib.base.core.text.HexUtil;
import phone.Phone;
import phone.ShadowFelicaTag;

/**
 * Checks that long-pressing a history row with an unknown station, after the notice dialog the
 * transit read shows has been closed, opens a report dialog. Once line and station names are typed
 * into it and it is confirmed, a mail intent is started. Its body holds the typed names, the row's
 * raw data as hex with the rows before and after it, and the app version. The row is found by
 * long-pressing rows in turn until a new dialog replaces the notice, and its raw data is taken
 * from RawDataCache at the same index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFelicaTag.class)
public class MailReportTest {

	@Test
	public void longPressOnUnknownStationMailsReport() throws Exception {
		ActivityController<MainActivity> controller = Phone.startMain();
		Phone.tap(controller, "stubs/cards/transit.txt");
		MainActivity activity = controller.get();
		LinearLayout rows = activity.findViewById(R.id.scrolllayout);
		int row = 0;
		// Reading the transit card leaves this notice as the latest dialog; it is closed first.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Rows that open nothing leave the notice as the latest dialog, so the loop stops at the
		// first row that opens a report dialog.
		while (ShadowAlertDialog.getLatestAlertDialog() == notice) {
			rows.getChildAt(row++).performLongClick();
		}
		// row was incremented after the long press, so the row that opened the dialog is row - 1.
		int index = row - 1;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ed_in_line)).setText("テスト線");
		((EditText) dialog.findViewById(R.id.ed_in_station)).setText("テスト駅");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The mail intent comes from work that follows the confirm, so it is waited for before
		// being checked.
		Phone.waitForReads();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:" + activity.getString(R.string.report_mail_address), intent.getDataString());
		assertEquals(activity.getString(R.string.report_mail_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
		List<byte[]> raw = RawDataCache.getInstance().getRawDataList();
		String body = intent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("種別：鉄道"));
		assertTrue(body, body.contains("入場路線：テスト線\n入場駅：テスト駅"));
		// The raw data list is in row order, so index picks this row and index - 1 and index + 1
		// pick its neighbours.
		assertTrue(body, body.contains("履歴データ：" + HexUtil.toHexString(raw.get(index))));
		assertTrue(body, body.contains("前の履歴：" + HexUtil.toHexString(raw.get(index - 1))));
		assertTrue(body, body.contains("次の履歴：" + HexUtil.toHexString(raw.get(index + 1))));
		assertTrue(body, body.contains("アプリバージョン：1"));
	}
}
