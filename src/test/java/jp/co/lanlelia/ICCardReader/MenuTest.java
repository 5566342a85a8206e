package jp.co.lanlelia.ICCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.store.StoreLinks;
import jp.co.lanlelia.ICCardReader.backup.BackupActivity;
import jp.co.lanlelia.ICCardReader.setting.SimplePreferenceActivity;
import phone.Phone;

/**
 * Checks each item of the main menu and the NFC-off dialog on a started main screen. Menu items
 * are driven by filling a RoboMenu through onCreateOptionsMenu and calling onOptionsItemSelected
 * directly. The test then checks either the dialog shown or the component, data or text of the
 * activity started next. The NFC test starts the main screen with false and follows the dialog's
 * positive button to the wireless settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private MainActivity main;
	private Menu menu;

	/**
	 * Asserts that the item is handled and returns the activity it started, or null if it started
	 * none.
	 */
	private Intent click(int id) {
		assertTrue(main.onOptionsItemSelected(menu.findItem(id)));
		return shadowOf(main).getNextStartedActivity();
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void mainMenuItemsOpenTheirTargets() {
		main = Phone.startMain().get();
		// RoboMenu is filled by the activity's own onCreateOptionsMenu, so findItem finds the real
		// items.
		menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);

		// The QR item starts no activity but shows a dialog.
		assertNull(click(R.id.action_app_qr));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The policy item also starts no activity; it shows a ProgressDialog.
		assertNull(click(R.id.action_policy));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(SimplePreferenceActivity.class.getName(), target(click(R.id.action_config)));
		assertEquals(HistoryActivity.class.getName(), target(click(R.id.action_hitory)));
		assertEquals(BackupActivity.class.getName(), target(click(R.id.action_backup)));
		// The expected market URL comes from StoreLinks with the same activity.
		String url = new StoreLinks().getMarketUrl(main);
		assertEquals(Uri.parse(url), click(R.id.action_store_link).getData());
		Intent share = click(R.id.action_share_app);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is the app name, a space and the market URL.
		assertEquals(main.getString(R.string.app_name) + " " + url, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void nfcOffDialogOpensWirelessSettings() {
		main = Phone.startMain(false).get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With false, the main screen shows at start the dialog whose message is nfc_dialog_title.
		assertEquals(main.getString(R.string.nfc_dialog_title), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's listener run before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
