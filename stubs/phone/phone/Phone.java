// The phone's part: what Android would do around the app (launch it with NFC present, present a
// FeliCa card as a tag discovery) and what the screen shows. Tests and the Launcher share it.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.lanlelia.ICCardReader.MainActivity;
import jp.co.lanlelia.ICCardReader.R;

public final class Phone {

	/** AsyncTask work started since the last tap and not yet finished. */
	private static final AtomicInteger running = new AtomicInteger();

	private static final Executor TRACKED = command -> {
		running.incrementAndGet();
		new Thread(() -> {
			try {
				command.run();
			} finally {
				running.decrementAndGet();
			}
		}).start();
	};

	private Phone() {
	}

	/** Launches MainActivity from the home screen on a phone with NFC present and on. */
	public static ActivityController<MainActivity> startMain() {
		return startMain(true);
	}

	/** Launches MainActivity from the home screen on a phone with NFC present, on or off. */
	public static ActivityController<MainActivity> startMain(boolean nfcOn) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn);
		Intent launch = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch);
		c.create().start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/**
	 * Holds the card of the image file to the phone: NFC dispatches ACTION_TECH_DISCOVERED to the
	 * activity in front, then this waits until the read and the screen updates it posts are done.
	 */
	public static void tap(ActivityController<? extends Activity> c, String cardImagePath) {
		Tag tag = present(cardImagePath);
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.setClass(c.get(), c.get().getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
		ShadowPausedAsyncTask.overrideExecutor(TRACKED);
		c.newIntent(intent);
		waitForReads();
	}

	/** Puts the card of the image file in the field and returns the NfcF Tag Android makes for it. */
	public static Tag present(String cardImagePath) {
		CardImage card;
		try {
			card = CardImage.read(cardImagePath);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		ShadowFelicaTag.present(card);

		int code = card.systems.get(0).code;
		Bundle extras = new Bundle();
		extras.putByteArray(NfcF.EXTRA_SC, new byte[]{(byte) (code >> 8), (byte) code});
		extras.putByteArray(NfcF.EXTRA_PMM, ShadowFelicaTag.PMM);
		return Tag.createMockTag(card.idm, new int[]{TagTechnology.NFC_F}, new Bundle[]{extras}, 0L);
	}

	/** Runs the main looper until no AsyncTask work is left and nothing is posted. */
	public static void waitForReads() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 60_000;
		while (true) {
			main.idle();
			if (running.get() == 0) {
				main.idle();
				if (running.get() == 0 && main.isIdle()) {
					return;
				}
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("card read did not finish");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The balance as shown. */
	public static String balance(MainActivity a) {
		return ((TextView) a.findViewById(R.id.balance)).getText().toString();
	}

	/** The text of each history row, top first. */
	public static List<String> rows(MainActivity a) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.scrolllayout);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.txt_data);
			if (text != null) {
				rows.add(text.getText().toString());
			}
		}
		return rows;
	}
}
