/*
 * Reads the history records of a contactless IC card presented over NFC and shows each one as a
 * row in a scrolling list, with the first balance held by SelectionHolder shown in yen above it. A
 * tag that arrives while the activity is in front reaches onNewIntent, which calls startAnalysis.
 * Its background task runs readCardData, which chooses one of four record decoders from the system
 * and service codes the card lists, fills the shared caches and posts every row to the main thread
 * through handler. The cached history then feeds CSV export: a menu action checks that a balance
 * exists, asks for storage permission, opens the document picker and starts CsvExporter on the
 * chosen Uri. At start-up the activity also reloads TransitDatabase once per version change and,
 * when the preference is on, compares the installed version code with one fetched by a loader to
 * post an update notification.
 */
package jp.co.lanlelia.ICCardReader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ext.lib.base.core.felica.APPDU;
import nfc.NfcCard;
import nfc.NfcCardException;
import ext.lib.base.core.felica.command.NfcBlock;
import ext.lib.base.core.felica.command.NfcTagId;
import ext.lib.base.core.felica.command.ServiceCode;
import app.prefs.IntPrefsHelper;
import app.prefs.SharedPrefsHelper;
import ext.lib.base.core.text.HexUtil;
import app.csv.CsvWriter;
import app.store.StoreLinks;
import jp.co.lanlelia.ICCardReader.backup.BackupActivity;
import jp.co.lanlelia.ICCardReader.cache.ReaderSession;
import jp.co.lanlelia.ICCardReader.db.CardDatabaseHelper;
import jp.co.lanlelia.ICCardReader.db.CardRecord;
import jp.co.lanlelia.ICCardReader.db.HistoryRecord;
import jp.co.lanlelia.ICCardReader.setting.SimplePreferenceActivity;
import jp.co.lanlelia.ICCardReader.csvexport.CsvExport;
import jp.co.lanlelia.ICCardReader.csvexport.PolicyDialog;
import jp.co.lanlelia.ICCardReader.csvexport.VersionLoader;

import net.belvevo.listener.AdBannerListener;
import net.belvevo.view.AdBanner;

/**
 * Acts as its own loader callback for the version check, which yields a String. The click and
 * item-click listener methods are implemented here but do nothing.
 */
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<String> {

	/**
	 * These request codes tell the two permission requests apart in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CODE_STORAGE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;


	/**
	 * Asked for by startCsvAction. onRequestPermissionsResult reads grantResults[1], so the write
	 * permission must stay second in this array.
	 */
	private static String[] PERMISSION_STORAGE = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * The permission is given by its string name and is requested only on API 33 and above, from
	 * initNfcAndVersion.
	 */
	private static String[] PERMISSION_NOTIFICATION = {
		"android.permission.POST_NOTIFICATIONS"
	};


	/**
	 * Shows a spinner that cannot be cancelled while readCardData runs on an AsyncTask worker
	 * thread, then dismisses it when the task ends. Failures are caught in doInBackground and
	 * reported by posting showReadError to handler, because that method touches views and must run
	 * on the main thread. The task then returns an empty string, which onPostExecute does not
	 * read.
	 */
	private void startAnalysis() {
		final ProgressDialog dialog = new ProgressDialog(this);

		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				try {
					if (dialog != null) {
						// onPreExecute runs on the main thread, so the dialog can be shown here.
						// If showing it throws, the error is reported the same way as a failed
						// read.
						dialog.setMessage(resources.getString(R.string.dialog_analyzing));
						dialog.show();
					}
				} catch (Exception e) {
					showReadError();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// On a completed read this returns null. A NfcCardException is printed and
					// rethrown by readCardData and lands in the first catch below.
					return readCardData();
				} catch (NfcCardException e) {
					handler.post(new Runnable() {
						public void run() {
							showReadError();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							showReadError();
						}
					});
				}
				// Both catch paths fall through to this empty result after posting the error.
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Dismissed whether the read succeeded or failed, since onPostExecute runs in
					// both cases.
					dialog.dismiss();
				} catch (Exception e) {
					showReadError();
				}
			}
		}.execute();

	}

	/**
	 * Opens the system picker for a new document. The suggested name is the current time formatted
	 * as yyyyMMdd_HHmmssSSS plus ".csv", so two exports in the same second still get different
	 * names. The picked Uri comes back to onActivityResult under request code 10001, which passes
	 * it to exportToUri.
	 */
	private void createCsvFile() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
		String fileName = sdf.format(new Date(System.currentTimeMillis())) + ".csv";
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		startActivityForResult(intent, 10001);
	}

	/**
	 * Posts the update notice built from latestTitle, latestSubtitle and latestUrl, so
	 * fillUpdateNotice must run first. On API 33 and above it posts only if POST_NOTIFICATIONS is
	 * already granted. If the grant comes later, onRequestPermissionsResult calls
	 * postUpdateNotification instead. On API 26 to 32 it posts through channel "100". Below 26 it
	 * posts with no channel.
	 */
	private void showUpdateNotificationCompat() {
		// The field is set in initNfcAndVersion only when the update check is enabled, so it is
		// fetched here if still null.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		notificationIntent.setData(Uri.parse(latestUrl));

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.image512_512_v2);

		if (Build.VERSION.SDK_INT >= 33) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
				// The channel is built once and cached in the field. Its name and description come
				// from the first call, and later calls reuse it unchanged.
				if (notificationChannel == null) {
					notificationChannel = new NotificationChannel("100", latestTitle, NotificationManager.IMPORTANCE_HIGH);
					notificationChannel.setDescription(latestSubtitle);
					notificationChannel.enableVibration(true);
					notificationManager.createNotificationChannel(notificationChannel);
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "100");

				// Tapping opens latestUrl with ACTION_VIEW. The PendingIntent is immutable because
				// nothing needs to fill in the intent at send time.
				PendingIntent pendingClickIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
				builder.setContentTitle(latestTitle);                      // タイトル
				builder.setSmallIcon(R.drawable.image512_512_v2);                   // 小さいアイコン
				builder.setContentText(latestSubtitle);             // 内容
				builder.setDefaults(Notification.DEFAULT_ALL);
				builder.setAutoCancel(true);                             // タップ時にキャンセル
				builder.setLargeIcon(largeIcon);                         // 大きいアイコン
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				builder.setContentIntent(pendingClickIntent);              // タップPendingIntent

				Notification notification = builder.build();
				// Notification id 0 with no tag, so a later update notice replaces this one
				// instead of stacking.
				notificationManager.notify(0, notification);
			}
		} else if (Build.VERSION.SDK_INT >= 26) {
			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel("100", latestTitle, NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription(latestSubtitle);
				notificationChannel.enableVibration(true);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "100");

			PendingIntent pendingClickIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			builder.setContentTitle(latestTitle);                      // タイトル
			builder.setSmallIcon(R.drawable.image512_512_v2);                   // 小さいアイコン
			builder.setContentText(latestSubtitle);             // 内容
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setAutoCancel(true);                             // タップ時にキャンセル
			builder.setLargeIcon(largeIcon);                         // 大きいアイコン
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setContentIntent(pendingClickIntent);              // タップPendingIntent

			Notification notification = builder.build();
			notificationManager.notify(0, notification);
		} else {
			// 未満
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.image512_512_v2);
			builder.setLargeIcon(largeIcon);
			builder.setContentTitle(latestTitle);
			builder.setContentText(latestSubtitle);
			// This local manager shadows the field inside this branch only.
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingClickIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingClickIntent);
			Notification notification = builder.build();
			// The tag is the current time in milliseconds, so each pre-26 notice gets its own tag
			// and id pair and does not replace an earlier one.
			String tag = String.valueOf(System.currentTimeMillis());
			notificationManager.notify(tag, 0, notification);
		}
	}

	/**
	 * Starts CsvExporter with the action stored by startCsvAction. It vibrates for 50 ms right
	 * away, without waiting for the write to finish. A null Uri does nothing.
	 */
	private void exportToUri(Uri uri) {
		if (uri != null) {
			CsvExporter exporter = new CsvExporter(null, null, csvAction, uri);
			exporter.start();

			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(50);
		}
	}

	@Override
	public void onClick(View v) {
	}


	/**
	 * Sets up shared state that other methods depend on: resources, formatter, handler, the NFC
	 * adapter and its foreground-dispatch arguments. It then handles the launching intent,
	 * refreshes the database after a version change and starts the optional version check.
	 * resources and handler must be assigned before onNewIntent(getIntent()), because a launching
	 * tag intent starts analysis, which uses both.
	 */
	private void initNfcAndVersion() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		resources = getResources();

		// Yen currency format with at most zero fraction digits, so a balance of 1234 prints as
		// "￥1,234" in this locale.
		formatter = NumberFormat.getCurrencyInstance(java.util.Locale.JAPAN);
		//小数部の最大桁数を指定
		formatter.setMaximumFractionDigits(0);
		handler = new Handler();

		adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		// Limits foreground dispatch to NfcF tags. These reach onNewIntent as
		// ACTION_TECH_DISCOVERED, the only action it handles.
		techLists = new String[][]{new String[]{NfcF.class.getName()}};

		// SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
		// of starting a new activity. The PendingIntent is mutable because the system adds the tag
		// extras when it sends it.
		nfcPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// The MIME type is a constant, so this failure is wrapped as an unchecked exception
			// rather than handled.
			throw new RuntimeException("fail", e);
		}

		intentFilters = new IntentFilter[]{filter};
		// Handles the intent that started the activity, so a launch caused by a tag is analysed
		// the same way as a later tap.
		onNewIntent(getIntent());

		// The "refresh" preference holds the version code for which TransitDatabase.initData last
		// ran.
		int refreshedVersion = IntPrefsHelper.getInt(getApplicationContext(), "refresh");

		// versionCode stays 0 if the package lookup fails.
		versionCode = 0;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The data is rebuilt once per install version. For example, a stored value of 5 with
		// installed version 6 runs initData and then stores 6. An exception from initData is
		// ignored and the version is still stored, so the rebuild is not retried on the next
		// start.
		if (refreshedVersion != versionCode) {
			TransitDatabase db = new TransitDatabase(getApplicationContext());
			try {
				db.initData();
			} catch (Exception e) {
			} finally {
				db.close();
			}

			IntPrefsHelper.putInt(getApplicationContext(), "refresh", versionCode);
		}

		// When the preference cannot be read, checkLatest stays false and no version check runs.
		boolean checkLatest = false;
		try {
			checkLatest = SharedPrefsHelper.getBoolean(this, this.getString(R.string.config_key_latest_version));
		} catch (Exception e) {
		}

		if (checkLatest) {
			// Fills the title, subtitle and URL before any path that might post the notification.
			fillUpdateNotice();
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}

			// POST_NOTIFICATIONS is a runtime permission only from API 33. The grant arrives in
			// onRequestPermissionsResult, which calls postUpdateNotification once the server has
			// given a version higher than versionCode.
			if (Build.VERSION.SDK_INT >= 33
					&& ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, PERMISSION_NOTIFICATION, PERMISSION_REQUEST_CODE_NOTIFICATION);
			}
			// forceLoad starts the fetch at once. The result arrives in onLoadFinished, which may
			// post the notice.
			getLoaderManager().initLoader(0, null, this).forceLoad();
		}
	}

	/* 戻るボタン押下時の操作 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Looks up the views that readCardData's posted runnables write to. When the balance
	 * preference is true, it hides the whole balance section.
	 */
	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		balanceText = (TextView) findViewById(R.id.balance);

		// レイアウトの最上部にスクロールする
		scrollView.setFocusable(true);
		scrollView.requestFocus();
		scrollLayout = (LinearLayout) findViewById(R.id.scrolllayout);

		boolean balance = false;
		try {
			balance = SharedPrefsHelper.getBoolean(this, this.getString(R.string.config_key_balance));
		} catch (Exception e) {
		}

		if (balance) {
			View layout = findViewById(R.id.balance_layout);
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the balance text to "-" and shows the error toast. It touches views, so callers on
	 * the worker thread post it through handler.
	 */
	private void showReadError() {
		balanceText.setText("-");
		Toast.makeText(this, resources.getString(R.string.toast_error_analyzed), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Calls initNfcAndVersion before initViews. A launching tag's analysis posts runnables
		// that touch balanceText, and those run only after onCreate returns, when initViews has
		// already set it.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);

		// ハード側設定・チェック
		initNfcAndVersion();

		// 画面設定
		initViews();

		// Increments and stores the launch count. If reading the stored count throws, it restarts
		// at 0, and that 0 is what gets stored.
		try {
			launchCount = IntPrefsHelper.getInt(this, "launch_cnt");
			launchCount++;
		} catch (Exception e) {
			launchCount = 0;
		}
		IntPrefsHelper.putInt(this, "launch_cnt", launchCount);

		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(true);

		// Any failure while building or loading the ad banner is printed and swallowed, so the
		// screen still finishes loading.
		try {
			adContainer = (LinearLayout) findViewById(R.id.layout_ad);
			AdBanner adBanner = new AdBanner(this, "YOUR_BELVEVO_FRAME_ID", new AdBannerListener() {

				@Override
				public void onReceiveAd(AdBanner banner) {
				}

				@Override
				public void onFailure(AdBanner banner, Exception e) {
				}

				@Override
				public void onBackApplication(AdBanner banner) {
				}

				@Override
				public void onTapAd(AdBanner banner) {
				}

			}, false);

			adContainer.addView(adBanner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			adBanner.load();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		// Only id 0 is used, by initNfcAndVersion. Any other id gets no loader.
		switch (id) {
			case 0:
				return new VersionLoader(getApplicationContext(), "http://updates.example/versions/check.php");
			default:
				return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main, menu);

		return true;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity, and the event is then still passed to the default
		// handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only ACTION_TECH_DISCOVERED is acted on. The tag is kept in nfcTag for readCardData to
		// read on the worker thread.
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			try {
				byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
				// If building NfcTagId from the ID extra throws, startAnalysis is not reached and
				// the error is only printed.
				new NfcTagId(tagId);
				startAnalysis();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true. Ids not listed here fall through to the default
		// handling.
		int menuId = item.getItemId();
		StoreLinks links = new StoreLinks();

		switch (menuId) {
			case R.id.action_app_qr:
				ImageView imageView = new ImageView(MainActivity.this);
				imageView.setImageResource(R.drawable.qrcode);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setAdjustViewBounds(true);
				Dialog dialog = new Dialog(MainActivity.this);
				dialog.setCancelable(true);
				// requestFeature must be called before setContentView, so the QR image dialog is
				// made untitled first.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(imageView);
				dialog.show();
				return true;
			case R.id.action_config:
				Intent intent = new Intent(getApplication(), SimplePreferenceActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_policy:
				PolicyDialog policy = new PolicyDialog(this);
				policy.showPolicy();
				return true;
			case R.id.action_hitory:
				Intent intentHistory = new Intent(getApplication(), HistoryActivity.class);
				startActivityForResult(intentHistory, 1000);
				return true;
			case R.id.action_backup:
				Intent backup = new Intent(getApplication(), BackupActivity.class);
				startActivity(backup);
				return true;
			case R.id.action_csv_open:
				// The three CSV items differ only in the action code, which CsvExporter reads
				// after the file is written.
				startCsvAction(CSV_ACTION_OPEN);
				return true;
			case R.id.action_csv_save:
				startCsvAction(CSV_ACTION_SAVE);
				return true;
			case R.id.action_csv_share:
				startCsvAction(CSV_ACTION_SHARE);
				return true;
			case R.id.action_store_link:
				links.openMarketPage(MainActivity.this);
				return true;

			case R.id.action_share_app:
				// The shared text is the app name followed by the store URL from StoreLinks.
				String link = links.getMarketUrl(MainActivity.this);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						this.getResources().getString(R.string.app_name) + " " + link);
				startActivity(shareIntent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with enableForegroundDispatch in onResume, so tags are captured only while the
		// activity is in front.
		adapter.disableForegroundDispatch(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The NFC dialog is dismissed and dropped here, and onResume builds a new one if NFC is
		// still off.
		if ((nfcDialog != null) && (nfcDialog.isShowing())) {
			nfcDialog.dismiss();
		}
		nfcDialog = null;
	}


	// 権限取得時のコールバック
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For storage, index 1 is WRITE_EXTERNAL_STORAGE, following the order of
		// PERMISSION_STORAGE. On API 33 and above the picker is opened even when that permission
		// was refused. For notifications, the notice is posted only if the server version is
		// already known to be higher. latestVersion is 0 until onLoadFinished parses it, so a
		// grant that arrives first posts nothing here, and onLoadFinished posts later once the
		// permission check passes. Exceptions, such as an empty result array from an interrupted
		// request, are swallowed.
		try {
			if (requestCode == PERMISSION_REQUEST_CODE_STORAGE) {
				if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					createCsvFile();
				} else if (Build.VERSION.SDK_INT >= 33) {
					createCsvFile();
				}
			} else if (requestCode == PERMISSION_REQUEST_CODE_NOTIFICATION) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && versionCode < latestVersion) {
					postUpdateNotification();
				}
			}
		} catch (Exception ee) {
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	@SuppressWarnings("deprecation")
	protected void onResume() {
		super.onResume();

		// Routes NfcF tags to onNewIntent through nfcPendingIntent while the activity is resumed.
		// The screen is also kept on during this time.
		adapter.enableForegroundDispatch(this, nfcPendingIntent, intentFilters, techLists);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TextView alertTv = (TextView) findViewById(R.id.tvAlertNfc);
		// When NFC is off, shows a dialog that cannot be cancelled, with a button to the wireless
		// settings, and makes the inline alert text visible. The dialog is stored in nfcDialog so
		// onPause can dismiss it.
		if (!adapter.isEnabled()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.nfc_dialog_title_head);
			dialog.setMessage(R.string.nfc_dialog_title);
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.nfc_dialog_setting, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new StoreLinks().openWirelessSettings(MainActivity.this);
						}
					}
			);
			// A null listener means Cancel only closes the dialog.
			dialog.setNegativeButton(R.string.button_dialog_CANCEL, null);
			nfcDialog = dialog.create();
			nfcDialog.show();
			if (alertTv != null) {
				alertTv.setVisibility(View.VISIBLE);
			}
		} else {
			if (alertTv != null) {
				alertTv.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Builds the same channel-based notice as showUpdateNotificationCompat, without the API level
	 * check. It is called from the permission callback, which is reached only from the API 33
	 * request, and it uses the notificationManager that initNfcAndVersion set in that same branch.
	 */
	private void postUpdateNotification() {
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		notificationIntent.setData(Uri.parse(latestUrl));

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.image512_512_v2);

		if (notificationChannel == null) {
			notificationChannel = new NotificationChannel("100", latestTitle, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription(latestSubtitle);
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "100");

		PendingIntent pendingClickIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentTitle(latestTitle);                      // タイトル
		builder.setSmallIcon(R.drawable.image512_512_v2);                   // 小さいアイコン
		builder.setContentText(latestSubtitle);             // 内容
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);                             // タップ時にキャンセル
		builder.setLargeIcon(largeIcon);                         // 大きいアイコン
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setContentIntent(pendingClickIntent);              // タップPendingIntent

		Notification notification = builder.build();
		// Same id 0 as the other channel-based paths, so it replaces an earlier update notice.
		notificationManager.notify(0, notification);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Created on first use by either notification method and shared by both. The id is "100".
	 */
	private NotificationChannel notificationChannel;
	private NotificationManager notificationManager;

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		// Only a non-empty result from VersionLoader is parsed. latestVersion is stored even when
		// it is not newer, so onRequestPermissionsResult can compare against it later. For
		// example, versionCode 12 with data "13" posts the notice, while "12" posts nothing. A
		// non-numeric body is printed and leaves latestVersion unchanged.
		if (loader == null) {
			return;
		}
		if (loader instanceof VersionLoader && data != null && !data.isEmpty()) {
			try {
				int latest = Integer.parseInt(data);
				latestVersion = latest;
				if (versionCode < latest) {
					fillUpdateNotice();
					showUpdateNotificationCompat();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the three fields that every notification builder reads. The URL is the store page, so
	 * tapping the notice opens it.
	 */
	private void fillUpdateNotice() {
		StoreLinks links = new StoreLinks();
		String link = links.getMarketUrl(this);


		String title = getResources().getString(R.string.msg_latest_version);
		String subTitle = getResources().getString(R.string.msg_latest_version_sub);
		latestTitle = title;
		latestSubtitle = subTitle;
		latestUrl = link;
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
	}


	private LinearLayout adContainer;
	/**
	 * Obtained in initNfcAndVersion and used without a null check by onResume and onPause.
	 */
	private NfcAdapter adapter;
	private PendingIntent nfcPendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	/**
	 * Written by onNewIntent on the main thread and read by readCardData on the worker thread.
	 * Each new tag replaces it.
	 */
	private Parcelable nfcTag;
	private ScrollView scrollView;
	private TextView balanceText;
	private LinearLayout scrollLayout;
	/**
	 * Created on the main thread, so every runnable posted from the worker thread or CsvExporter
	 * runs there, in the order it was posted.
	 */
	private Handler handler;
	private NumberFormat formatter;
	private Resources resources;
	private int launchCount = 0;

	private AlertDialog nfcDialog = null;
	/**
	 * Incremented on the main thread as each row view is added, and used as that view's tag. The
	 * long-click code uses the tag to find the row's raw data in RawDataCache. readCardData resets
	 * it at the start of each read.
	 */
	private int historyIndex = 0;
	/**
	 * Set by a transit row runnable on the main thread and read by the final runnable of the same
	 * read. That works because runnables posted to handler run in order.
	 */
	private boolean hasUnknown = false;
	private int versionCode = 0;
	/**
	 * Zero until onLoadFinished parses a server version.
	 */
	private int latestVersion = 0;

	/**
	 * Writes the CSV to the chosen Uri on a worker thread, then posts the follow-up action to the
	 * main thread. Label lines come first, then headers, then rows. If writing threw IOException,
	 * the error toast is shown instead of the follow-up.
	 */
	private class CsvExporter extends Thread {
		private String filePath = "";
		private String fileName = "";
		private Uri exportUri = null;
		private OutputStream outputStream = null;
		/**
		 * Set only on the worker thread, before the follow-up runnable is posted, which is where
		 * it is read.
		 */
		private boolean failed = false;

		private int exportType;

		/**
		 * exportToUri passes null for the path and name, so in that path the output goes only
		 * through the Uri.
		 */
		public CsvExporter(String filePath, String fileName, int type, Uri uri) {
			this.filePath = filePath;
			this.fileName = fileName;
			this.exportType = type;

			if (uri != null) {
				this.exportUri = uri;
			}
		}


		@Override
		public void run() {
			// The stream is opened only when a Uri was given. CsvExport.createWriter receives the
			// path, name and stream, one of which may be null. The writer is closed in finally
			// even when writing fails. Only IOException sets failed. Label lines are written
			// before headers and rows, so the card ID, name and creation time come first in the
			// file.
			CsvWriter writer = null;
			try {
				if (exportUri != null) {
					outputStream = getContentResolver().openOutputStream(exportUri);
				}

				writer = CsvExport.createWriter(getApplication(), filePath, fileName, outputStream);
				CardHistory history = CardHistory.getInstance();
				CsvExport.writeLines(getApplication(), history, writer);
				CsvExport.writeHeaders(getApplication(), history, writer);
				CsvExport.writeRows(getApplication(), history, writer);
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				if (writer != null) {
					writer.close();
				}
			}

			// The result is handled on the main thread, because the toast, the dialog and
			// startActivity run from there.
			handler.post(new Runnable() {
				public void run() {
					if (failed) {
						Toast.makeText(getApplicationContext(), resources.getString(R.string.toast_csv_error), Toast.LENGTH_LONG).show();
					} else if (exportType == CSV_ACTION_OPEN) {
						viewFile(exportUri);
					} else if (exportType == CSV_ACTION_SHARE) {
						shareFile(exportUri);
					} else if (exportType == CSV_ACTION_SAVE) {
						String message = resources.getString(R.string.toast_csv_saved);

						new AlertDialog.Builder(MainActivity.this)
								.setMessage(message)
								.setPositiveButton(R.string.button_dialog, null)
								.show();
					}
				}
			});
		}
	}

	/**
	 * Stored in csvAction by startCsvAction and read by CsvExporter. The chosen action lasts only
	 * while the picker is open, on this instance.
	 */
	private static final int CSV_ACTION_OPEN = 0x01;
	private static final int CSV_ACTION_SHARE = 0x02;
	private static final int CSV_ACTION_SAVE = 0x03;

	private int csvAction = 0;

	/**
	 * Empty until fillUpdateNotice fills them.
	 */
	private String latestTitle = "";
	private String latestSubtitle = "";
	private String latestUrl = "";

	/**
	 * Opens the written file as text/csv and grants the viewer read access to the Uri. If no app
	 * can handle it, a toast is shown instead of an exception.
	 */
	private void viewFile(Uri uri) {
		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(uri, "text/csv");
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), resources.getString(R.string.toast_no_csv_app), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the file Uri as a stream with a read grant, declared as text/plain.
	 */
	private void shareFile(Uri uri) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(shareIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only code 10001 from createCsvFile is acted on. Cancelling the picker, or a result with
		// no Uri, exports nothing.
		switch (requestCode) {
			case 10001:
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = intent.getData();
					if (uri != null) {
						exportToUri(uri);
					}
				}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}


	/**
	 * An export needs at least one balance in SelectionHolder, which only a successful read leaves
	 * behind. Otherwise it shows the "not analysed" toast. The action is stored before any
	 * permission request, because the picker result arrives later in a separate callback.
	 */
	public void startCsvAction(int type) {
		SelectionHolder holder = SelectionHolder.getInstance();

		if (holder.getBalances().size() <= 0) {
			Toast.makeText(getApplicationContext(), resources.getString(R.string.toast_not_analyzed), Toast.LENGTH_SHORT).show();
		} else {
			csvAction = type;


			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, PERMISSION_STORAGE, PERMISSION_REQUEST_CODE_STORAGE);
			} else {
				createCsvFile();
			}
		}
	}


	/**
	 * Runs on the AsyncTask worker thread. It clears the shared caches, polls the card and reads
	 * block 0 of the first service. It then classifies the card by the system and service codes it
	 * lists and adds CSV label lines. Then it walks the history blocks of the chosen service with
	 * one of four decoders, posting one view per record, and finally posts the first balance and
	 * saves the cached history rows. All view work goes through handler.
	 */
	protected String readCardData() throws NfcCardException {
		try {
			// Clears data left by the previous card. RawDataCache positions must line up with the
			// historyIndex tags, which restart at 0 just below.
			SelectionHolder.getInstance().clearBalances();
			RawDataCache.getInstance().clear();
			CardHistory.getInstance().clear();
			ReaderSession.getInstance().reset();

			this.historyIndex = 0;
			this.hasUnknown = false;

			// The views are reset through the handler because this method is on the worker thread.
			// The reset runs before any row runnable posted later.
			handler.post(new Runnable() {
				public void run() {
					scrollLayout.removeAllViews();
					balanceText.setVisibility(View.VISIBLE);
					balanceText.setText(resources.getString(R.string.balance_no_data));
				}
			});

			// Vibration defaults to off and saving history defaults to on when the preferences are
			// missing.
			boolean vibrate = SharedPrefsHelper.getBooleanWithDefault(this, this.getString(R.string.config_key_vib), false);
			boolean autoSaveHistory = SharedPrefsHelper.getBooleanWithDefault(this, this.getString(R.string.config_key_auto_hist), true);

			boolean includeCardId = CsvExport.isCardIdEnabled(getApplication());
			boolean includeCardName = CsvExport.isCardNameEnabled(getApplication());

			this.historyIndex = 0;

			NfcCard card = new NfcCard(nfcTag);
			card.poll(0xFFFF);

			ServiceCode serviceCode = new ServiceCode(0x090f); // 鉄道などの履歴データのサービスコード
			// Block 0 is read before the card type is known. For the transit path it stays in
			// appdu as the first record.
			APPDU appdu = card.readWithoutEncryption(serviceCode, (byte) 0);

			// 鉄道？
			boolean isTrn = true;

			// 電子マネーの確認
			NfcBlock[] sysCode = card.requestSystemCodes();
			ServiceCode[] serviceCodes = card.searchServiceCodes();

			// Each system code becomes four hex digits in byte order. For example, bytes 0x12 and
			// 0x34 give "1234". Entries shorter than two bytes are skipped.
			List<String> sysList = new ArrayList<String>();
			for (NfcBlock tblock : sysCode) {
				byte arr[] = tblock.getBytes();
				if ((arr != null) && (arr.length >= 2)) {
					String c1 = String.format("%02X", arr[0]);
					String c2 = String.format("%02X", arr[1]);
					String sum = c1 + c2;
					sysList.add(sum);
				}
			}

			// Service codes are formatted with their two bytes swapped, so bytes 0x34 and 0x12
			// give "1234".
			List<String> serviceList = new ArrayList<String>();
			for (ServiceCode tService : serviceCodes) {
				byte arr[] = tService.getBytes();
				if ((arr != null) && (arr.length >= 2)) {
					String c1 = String.format("%02X", arr[0]);
					String c2 = String.format("%02X", arr[1]);
					String sum = c2 + c1;
					serviceList.add(sum);
				}
			}

			// 電子マネー nanaco waon edy の場合
			boolean nanaco = false;
			boolean edy = false;
			boolean waon = false;


			// The first test leaves the transit path in place. Otherwise, if "FE00" is among the
			// system codes, the card is polled again under that code and its service list is
			// searched afresh. The first of three codes found sets one e-money flag. When no flag
			// is set, the last else branch below decodes the history with TransitRecord.
			if (sysList.contains("0003") && serviceList.contains("008B")) {
				isTrn = true;
			} else if (sysList.contains("FE00")) {
				// Cleared so that only services found under the new poll are matched.
				serviceList.clear();
				card.poll(0xFE00);
				serviceCodes = card.searchServiceCodes();

				for (ServiceCode tService : serviceCodes) {
					byte arr[] = tService.getBytes();
					if ((arr != null) && (arr.length >= 2)) {
						String c1 = String.format("%02X", arr[0]);
						String c2 = String.format("%02X", arr[1]);
						String sum = c2 + c1;
						serviceList.add(sum);
					}
				}

				if (serviceList.contains("564F")) {
					isTrn = false;
					nanaco = true;
				} else if (serviceList.contains("170F")) {
					isTrn = false;
					edy = true;
				} else if (serviceList.contains("680B")) {
					isTrn = false;
					waon = true;
				} else {
					isTrn = false;
				}
			}


			// Reading the matched service code fetches block 0 of that service,
			// which the loops below consume before asking for block 1. Otherwise appdu still holds
			// block 0 of the service code set above.
			if (nanaco) {
				serviceCode = new ServiceCode(0x564F);
				appdu = card.readWithoutEncryption(serviceCode, (byte) 0);
			} else if (edy) {
				serviceCode = new ServiceCode(0x170F);
				appdu = card.readWithoutEncryption(serviceCode, (byte) 0);
			} else if (waon) {
				serviceCode = new ServiceCode(0x680B);
				appdu = card.readWithoutEncryption(serviceCode, (byte) 0);
			}


			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
			String createdAt = sdf.format(new Date(System.currentTimeMillis()));

			// The card ID is the IDm in hex. It keys the saved card, its history rows and the CSV
			// label.
			final String cardId = HexUtil.toHexString(card.getIdm().getBytes());

			if (includeCardId) {
				CardHistory.getInstance().addLabel("カードID," + cardId);
			}
			if (includeCardName) {
				// The name comes from the stored card table. A card with no row gives an empty
				// name field in the CSV.
				String cardName = CardDatabaseHelper.query(this.getBaseContext(), new CardDatabaseHelper.DbCallback<String>() {
					@Override
					public String run(SQLiteDatabase db) {
						List<CardRecord> record = CardRecord.queryCards(db, "card_id='" + cardId + "'", null);

						if (record != null && record.size() > 0) {
							return record.get(0).getCardName();
						}
						return null;
					}
				});

				// Labels are written in this order, ending with an empty line that separates them
				// from the header in the CSV.
				CardHistory.getInstance().addLabel("カード名称," + (cardName == null ? "" : cardName));
			}

			CardHistory.getInstance().addLabel("作成日時," + createdAt);
			CardHistory.getInstance().addLabel("");

			// Upserts the card with type "1" to "4", chosen by the first flag that is set. The
			// flags are copied to finals so the anonymous callback can read them.
			if (autoSaveHistory) {
				final boolean fNanaco = nanaco;
				final boolean fEdy = edy;
				final boolean fWaon = waon;
				CardDatabaseHelper.execute(this.getBaseContext(), new CardDatabaseHelper.DbCallback<Object>() {
					@Override
					public Object run(SQLiteDatabase db) {
						String type = "1";
						if (fNanaco) {
							type = "2";
						} else if (fEdy) {
							type = "3";
						} else if (fWaon) {
							type = "4";
						}


						CardRecord.upsertCard(db, cardId, type);
						return null;
					}
				});
			}

			// One builder is reused for every row and emptied at the start of each pass.
			StringBuilder sb = new StringBuilder();
			if (nanaco == true) {
				// index counts the blocks read. The loop stops on a null or failed read, or at the
				// end-marker record.
				byte index = 0;
				while ((appdu != null) && (appdu.getStatus() == 0)) {
					byte[] resPacket = appdu.getData();

					// A record whose bytes 14 and 15 are both zero ends the history. index is
					// incremented before the next readWithoutEncryption, so block 0 is shown as 履歴1.
					if (((resPacket[14] & 0xFF) == 0) && ((resPacket[15] & 0xFF) == 0)) {
						break;
					}

					// passThroughBlock returns the same array, so the record wraps the response
					// bytes directly.
					byte blockData[] = passThroughBlock(resPacket, false);
					NanacoRecord nanacoRecord = new NanacoRecord(blockData, getApplicationContext());
					index++;
					if (sb.length() != 0) {
						sb.delete(0, sb.length());
					}
					int recordKind = nanacoRecord.getRecordKind();

					// Each row's marker colour depends on the record kind: 1 is green, 2 blue, 3
					// grey and any other kind plain.
					String fg = "";
					if (recordKind == 1) {
						fg = "<font color=\"#008000\">";
					} else if (recordKind == 2) {
						fg = "<font color=\"#4169e1\">";
					} else if (recordKind == 3) {
						fg = "<font color=\"#696969\">";
					} else {
						fg = "<font>";
					}

					String text = nanacoRecord.buildHistoryEntry(1, null);

					// Records are queued in RawDataCache and inserted together after the loop,
					// only when saving history is on.
					if (autoSaveHistory) {
						HistoryRecord record = new HistoryRecord();
						record.setCardId(cardId);
						record.setHistoryNo(Short.toString(nanacoRecord.getCumulativeNo()));
						record.setData(nanacoRecord.getRawData());
						record.setUseFee(nanacoRecord.getUsageAmount());

						RawDataCache.getInstance().addRecord(record);
					}

					// A row is a coloured square, then "履歴" with its number and the record's
					// summary, a blank line and the detail text. The newlines are turned into <br>
					// when the row is rendered.
					sb.append(fg);
					sb.append("■ ");
					sb.append("</font>");
					sb.append("履歴");
					sb.append(index);
					sb.append(nanacoRecord.getSummary());
					sb.append("\n");
					sb.append("\n");
					sb.append(text);
					final String rowText = sb.toString();

					nanacoRecord.saveToHistory();

					// Inflates one row on the main thread and tags it with the next historyIndex.
					// This row type is neither clickable nor long-clickable.
					handler.post(new Runnable() {
						public void run() {
							LayoutInflater inflater = getLayoutInflater();
							View child = inflater.inflate(R.layout.main_view, null);

							TextView textView = (TextView) child.findViewById(R.id.txt_data);

							textView.setText(Html.fromHtml(rowText.replace("\n", "<br>")));
							textView.setTextColor(Color.BLACK);

							child.setTag(historyIndex++);
							child.setClickable(false);
							child.setLongClickable(false);

							scrollLayout.addView(child);
						}
					});
					// The index was already incremented, so this fetches the following block for
					// the next pass.
					appdu = card.readWithoutEncryption(serviceCode, index);
				}
			} else if (edy == true) {
				// Same scheme as the previous loop, but the end marker is bytes 2 and 3 both being
				// zero.
				byte index = 0;
				while ((appdu != null) && (appdu.getStatus() == 0)) {
					byte[] resPacket = appdu.getData();

					if (((resPacket[2] & 0xFF) == 0) && ((resPacket[3] & 0xFF) == 0)) {
						break;
					}

					byte blockData[] = passThroughBlock(resPacket, false);
					EdyRecord edyRecord = new EdyRecord(blockData, getApplicationContext());
					index++;
					if (sb.length() != 0) {
						sb.delete(0, sb.length());
					}
					int recordKind = edyRecord.getRecordKind();


					String fg = "";
					if (recordKind == 1) {
						fg = "<font color=\"#008000\">";
					} else if (recordKind == 2) {
						fg = "<font color=\"#4169e1\">";
					} else if (recordKind == 3) {
						fg = "<font color=\"#696969\">";
					} else {
						fg = "<font>";
					}

					String text = edyRecord.buildSummary(1, null);


					if (autoSaveHistory) {
						HistoryRecord record = new HistoryRecord();
						record.setCardId(cardId);
						record.setHistoryNo(Short.toString(edyRecord.getSequenceNo()));
						record.setData(edyRecord.getData());
						record.setUseFee(edyRecord.getUsageAmount());

						RawDataCache.getInstance().addRecord(record);
					}


					sb.append(fg);
					sb.append("■ ");
					sb.append("</font>");
					sb.append("履歴");
					sb.append(index);
					sb.append(edyRecord.getCumulativeLabel());
					sb.append("\n");
					sb.append("\n");
					sb.append(text);
					final String rowText = sb.toString();

					edyRecord.saveToHistory();

					handler.post(new Runnable() {
						public void run() {
							LayoutInflater inflater = getLayoutInflater();
							View child = inflater.inflate(R.layout.main_view, null);

							TextView textView = (TextView) child.findViewById(R.id.txt_data);

							textView.setText(Html.fromHtml(rowText.replace("\n", "<br>")));
							textView.setTextColor(Color.BLACK);

							child.setTag(historyIndex++);
							child.setClickable(false);
							child.setLongClickable(false);

							scrollLayout.addView(child);
						}
					});
					appdu = card.readWithoutEncryption(serviceCode, index);
				}
			} else if (waon == true) {
				// Reads exactly six blocks, index 0 to 5, and pairs them into up to three 32-byte
				// records. Each even block is kept, and the odd block after it goes first in the
				// combined record. For example, blocks 0 and 1 give block1 followed by block0. An
				// odd block whose 16 bytes are all zero ends the pairing early.
				byte index = 0;
				byte prevBlock[] = null;
				// 偶数番目のブロックを保持し、続く奇数番目のブロックと連結して1件の履歴にする

				RecordCache cache = RecordCache.getInstance();
				cache.clear();

				for (int i = 0; i < 6; i++) {
					byte resPacket[] = appdu.getData();

					if (i % 2 == 0) {
						prevBlock = Arrays.copyOf(resPacket, resPacket.length);
					} else {
						byte check = 0;
						for (int j = 0; j < 16; j++) {
							if ((resPacket[j] & 0xFF) != 0) {
								check = 1;
								break;
							}
						}

						if (check == 0) {
							break;
						}

						byte newBin[] = new byte[32];
						System.arraycopy(resPacket, 0, newBin, 0, 16);
						System.arraycopy(prevBlock, 0, newBin, 16, 16);

						cache.addRecord(0, newBin);
					}

					index++;
					appdu = card.readWithoutEncryption(serviceCode, index);
				}

				// The TreeMap with a reversed comparator orders records by cumulative number,
				// highest first. Two records with the same number keep only the one put last.
				List<byte[]> cacheList = cache.getRecords();
				Comparator<Integer> comparator = Collections.reverseOrder();
				Map<Integer, byte[]> paySlipMap = new TreeMap<Integer, byte[]>(comparator);

				int upper = cacheList.size();
				for (int i = 0; i < upper; i++) {
					byte resPacket[] = cacheList.get(i);
					{
						byte check = 0;
						for (int j = 0; j < 16; j++) {
							if ((resPacket[j] & 0xFF) != 0) {
								check = 1;
								break;
							}
						}

						// The first pair whose first 16 bytes are zero stops the scan, so records
						// after it are not decoded.
						if (check != 0) {
							byte blockData[] = passThroughBlock(resPacket, false);
							WaonRecord waonRecord = new WaonRecord(blockData, getApplicationContext());
							paySlipMap.put(waonRecord.readCumulativeNo(), blockData);
						} else {
							break;
						}
					}
				}

				// The list is cleared once the records have been copied into the map.
				cacheList.clear();

				List<byte[]> sortedRecords = new ArrayList<byte[]>(paySlipMap.values());

				int size = sortedRecords.size();
				// Rows are numbered by position in the sorted list, i + 1, so "履歴1" is the record
				// with the highest cumulative number.
				for (int i = 0; i < size; i++) {
					byte blockData[] = sortedRecords.get(i);

					{
						// Writes each byte of the record to standard output as a signed decimal,
						// between start and end markers.
						System.out.println("データチェック start");
						StringBuilder pMsg = new StringBuilder();
						int len = blockData.length;
						for (int i2 = 0; i2 < len; i2++) {
							pMsg.append(blockData[i2]);
							pMsg.append(", ");
						}
						System.out.println(pMsg.toString());
						System.out.println("データチェック end");
					}

					byte check = 0;
					for (int j = 0; j < 16; j++) {
						if ((blockData[j] & 0xFF) != 0) {
							check = 1;
							break;
						}
					}

					if (check == 0) {
						break;
					}

					{
						byte recordData[] = passThroughBlock(blockData, false);
						WaonRecord waonRecord = new WaonRecord(recordData, getApplicationContext());

						if (sb.length() != 0) {
							sb.delete(0, sb.length());
						}
						int recordKind = waonRecord.getRecordKind();


						String fg = "";
						if (recordKind == 1) {
							fg = "<font color=\"#008000\">";
						} else if (recordKind == 2) {
							fg = "<font color=\"#4169e1\">";
						} else if (recordKind == 3) {
							fg = "<font color=\"#696969\">";
						} else {
							fg = "<font>";
						}

						String text = waonRecord.buildHistoryText(1, null);

						if (autoSaveHistory) {
							HistoryRecord record = new HistoryRecord();
							record.setCardId(cardId);
							record.setHistoryNo(Integer.toString(waonRecord.readCumulativeNo()));
							record.setData(waonRecord.getData());
							record.setUseFee(waonRecord.getAmountText());

							RawDataCache.getInstance().addRecord(record);
						}


						sb.append(fg);
						sb.append("■ ");
						sb.append("</font>");
						sb.append("履歴");
						sb.append((i + 1));
						sb.append(waonRecord.getCumulativeLabel());
						sb.append("\n");
						sb.append("\n");
						sb.append(text);
						final String rowText = sb.toString();

						waonRecord.saveToHistory();

						handler.post(new Runnable() {
							public void run() {
								LayoutInflater inflater = getLayoutInflater();
								View child = inflater.inflate(R.layout.main_view, null);

								TextView textView = (TextView) child.findViewById(R.id.txt_data);

								textView.setText(Html.fromHtml(rowText.replace("\n", "<br>")));
								textView.setTextColor(Color.BLACK);

								child.setTag(historyIndex++);
								child.setClickable(false);
								child.setLongClickable(false);

								scrollLayout.addView(child);
							}
						});
					}
				}
			} else {
				// index is also the row number. Blank or all-zero records are skipped after the
				// next block has been read, so numbering has gaps. For example, if the third block
				// is blank, the rows read 履歴1, 履歴2, 履歴4.
				byte index = 0;
				// Each pass handles one block. The read right after it fetches the next block, and
				// that block's remaining balance becomes this record's paid amount. The same
				// response is the next pass's record, so every block is read once. The loop ends
				// on a failed read or once RawDataCache reports isPending.
				while ((appdu != null) && (appdu.getStatus() == 0) && (RawDataCache.getInstance().isPending() == false)) {
					byte blockData[] = passThroughBlock(appdu.getData(), false);
					TransitRecord transitRecord = new TransitRecord(blockData, getApplicationContext());
					index++;
					appdu = card.readWithoutEncryption(serviceCode, index);

					if ((appdu != null) && (appdu.getStatus() == 0)) {
						byte nextBlockData[] = passThroughBlock(appdu.getData(), true);
						TransitRecord nextRecord = new TransitRecord(nextBlockData, getApplicationContext());
						// The next record's remaining balance is stored as this record's paid
						// amount. A failed next read leaves it unset and ends the loop after this
						// pass.
						transitRecord.setPaidAmount(nextRecord.getRemainingBalance());
					}

					if (sb.length() != 0) {
						sb.delete(0, sb.length());
					}
					if ((transitRecord.isBlankCard()) || (transitRecord.isAllZero())) {
						continue;
					}
					int recordKind = transitRecord.getRecordKind();


					String fg = "";
					if (recordKind == 1) {
						fg = "<font color=\"#008000\">";
					} else if (recordKind == 2) {
						fg = "<font color=\"#4169e1\">";
					} else if (recordKind == 3) {
						fg = "<font color=\"#696969\">";
					} else {
						fg = "<font>";
					}

					String text = transitRecord.buildHistoryText(1, null);

					if (autoSaveHistory) {
						HistoryRecord record = new HistoryRecord();
						record.setCardId(cardId);
						record.setHistoryNo(Integer.toString(transitRecord.getCumulativeNo()));
						record.setData(transitRecord.getRawRecord());
						record.setUseFee(transitRecord.getUsedAmountText());

						RawDataCache.getInstance().addRecord(record);
					}


					sb.append(fg);
					sb.append("■ ");
					sb.append("</font>");
					sb.append("履歴");
					sb.append(index);
					sb.append(transitRecord.getCumulativeNoText());
					sb.append("\n");
					sb.append("\n");
					sb.append(text);
					final String rowText = sb.toString();

					transitRecord.recordHistory();

					// ui処理
					handler.post(new Runnable() {
						public void run() {
							LayoutInflater inflater = getLayoutInflater();
							View child = inflater.inflate(R.layout.main_view, null);

							TextView textView = (TextView) child.findViewById(R.id.txt_data);

							textView.setText(Html.fromHtml(rowText.replace("\n", "<br>")));
							textView.setTextColor(Color.BLACK);

							child.setTag(historyIndex++);
							child.setClickable(true);
							child.setLongClickable(true);

							System.out.println(child.isLongClickable());
							scrollLayout.addView(child);

							byte rawData[] = RawDataCache.getInstance().getRawDataList().get(Integer.parseInt(String.valueOf(child.getTag())));

							TransitRecord rowRecord = new TransitRecord(rawData, MainActivity.this);

							// The unknown-amount phrase is removed first, so an unknown fare alone
							// does not mark the row. Only other unknown fields do, and only when
							// the record is neither a goods-terminal record nor a charge.
							final String line = rowText.replace("利用金額：不明", "");

							if (line.indexOf("不明") != -1 && !(rowRecord.isGoodsTerminal(rawData) || rowRecord.isCharge(rawData))) {
								hasUnknown = true;
								// On-board, cash-charge and other-line records use the bus layout
								// of the report dialog.
								final boolean isBusRecord = (rowRecord.isBusOnBoard(rawData) || rowRecord.isCashCharge(rawData) || rowRecord.isOtherLineTransfer(rawData));

								// 文字部分の長押しを親ビューへ渡す
								View.OnLongClickListener menuLongClick = new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										View tmp = (View) v.getParent();
										tmp.performLongClick();
										return false;
									}
								};

								// Builds the report dialog for the long-pressed row, filled with
								// the decoded station info, and starts MailReportTask when OK is
								// pressed. Any exception while building it is printed and the long
								// click does nothing more.
								View.OnLongClickListener longClick = new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										try {
											final int index = Integer.parseInt(String.valueOf(v.getTag()));
											final byte rawData[] = RawDataCache.getInstance().getRawDataList().get(index);

											TransitRecord clickedRecord = new TransitRecord(rawData, MainActivity.this);
											String[] entGate = clickedRecord.getEntryStationInfo();

											String[] exitGate = clickedRecord.getExitStationInfo();

											Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
											vib.vibrate(100);

											LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
											final View dialogView = inflater.inflate(R.layout.dialog_custom, (ViewGroup) findViewById(R.id.layout_root));

											AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
											builder.setView(dialogView);
											EditText edInLine = (EditText) dialogView.findViewById(R.id.ed_in_line);
											EditText edInStation = (EditText) dialogView.findViewById(R.id.ed_in_station);
											EditText edOutLine = (EditText) dialogView.findViewById(R.id.ed_out_line);
											EditText edOutStation = (EditText) dialogView.findViewById(R.id.ed_out_station);

											// The bus layout fills only the exit fields, from
											// elements 0 and 1 of the entry info. The train layout
											// uses elements 1 and 2 of both the entry and exit
											// info.
											if (isBusRecord) {
												dialogView.findViewById(R.id.notice_in).setVisibility(View.GONE);

												edOutLine.setText(entGate[0]);
												edOutStation.setText(entGate[1]);
												((TextView) dialogView.findViewById(R.id.title)).setText(R.string.unknown_title_bus);
												((TextView) dialogView.findViewById(R.id.tvNoticeOutLine)).setText(R.string.unknown_bus_out_line);
												((TextView) dialogView.findViewById(R.id.tvNoticeOutSta)).setText(R.string.unknown_bus_out_station);
											} else {
												edInLine.setText(entGate[1]);
												edInStation.setText(entGate[2]);
												edOutLine.setText(exitGate[1]);
												edOutStation.setText(exitGate[2]);
												((TextView) dialogView.findViewById(R.id.title)).setText(R.string.unknown_title_train);
												((TextView) dialogView.findViewById(R.id.tvNoticeOutLine)).setText(R.string.unknown_train_out_line);
												((TextView) dialogView.findViewById(R.id.tvNoticeOutSta)).setText(R.string.unknown_train_out_station);
											}


											builder.setPositiveButton(R.string.button_dialog_OK,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															EditText edInLine = (EditText) dialogView.findViewById(R.id.ed_in_line);
															EditText edInStation = (EditText) dialogView.findViewById(R.id.ed_in_station);
															EditText edOutLine = (EditText) dialogView.findViewById(R.id.ed_out_line);
															EditText edOutStation = (EditText) dialogView.findViewById(R.id.ed_out_station);

															String inLine = edInLine.getText().toString();
															String inStation = edInStation.getText().toString();
															String outLine = edOutLine.getText().toString();
															String outStation = edOutStation.getText().toString();

															// The neighbours are the records just before and
															// after this one in RawDataCache. At either end the
															// missing one stays null; for example, index 0 has
															// no previous data.
															int pointer = index;
															int preNo = pointer - 1;
															int nextNo = pointer + 1;

															byte preData[] = null;
															byte nextData[] = null;

															try {
																List<byte[]> datas = RawDataCache.getInstance().getRawDataList();

																if ((preNo >= 0) && datas.size() > preNo) {
																	preData = datas.get(preNo);
																}

																if (datas.size() > nextNo) {
																	nextData = datas.get(nextNo);
																}
															} catch (Exception e) {
															}


															// The task gets the row's raw data, the four edited
															// fields, both neighbours, the installed version
															// code and the bus flag.
															MailReportTask task = new MailReportTask(MainActivity.this, rawData, inLine, inStation, outLine, outStation, preData, nextData, versionCode, isBusRecord);
															task.execute("");
														}
													}
											);
											builder.setNegativeButton(R.string.button_dialog_CANCEL,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
														}
													}
											);


											AlertDialog alert = builder.create();

											alert.show();
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Returning false leaves the long click unconsumed.
										return false;
									}
								};

								textView.setOnLongClickListener(menuLongClick);
								child.setOnLongClickListener(longClick);
							}
						}
					});
				}
			}

			SelectionHolder holder = SelectionHolder.getInstance();


			// SelectionHolder is cleared at the start of every read. An empty balance list here means
			// nothing was collected for this card, and the read is reported as an error.
			if (holder.getBalances().size() >= 1) {
				// The optional 100 ms vibration happens only after a read that found a balance.
				if (vibrate == true) {
					Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vib.vibrate(100);
				}

				// The first balance is formatted in yen with no fraction digits; for example, 1234 is
				// shown as 1,234 with the yen sign.
				final String formattedBalance = formatter.format(holder.getBalances().get(0));
				handler.post(new Runnable() {
					public void run() {
						balanceText.setText(formattedBalance);
						TextView tv = (TextView) findViewById(R.id.textView2);
						tv.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), resources.getString(R.string.toast_finish_analyzed), Toast.LENGTH_SHORT).show();

						// This runnable is posted after every row runnable of this read, so
						// hasUnknown already reflects all rows when it is read here.
						if (hasUnknown) {
							new AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.button_unknown_title)
									.setMessage(R.string.button_unknown_msg)
									.setPositiveButton(R.string.button_dialog_OK, null)
									.show();
						}
					}
				});
			} else {
				handler.post(new Runnable() {
					public void run() {
						showReadError();
					}
				});
			}

			if (autoSaveHistory == true) {
				// The records are the ones queued by the loops above, in the order they were read.
				final List<HistoryRecord> records = RawDataCache.getInstance().getRecords();
				Context context = getBaseContext();
				// Runs only when autoSaveHistory is on. Each cached record is written in its own database
				// callback through insertIfAbsent.
				for (final HistoryRecord record : records) {
					CardDatabaseHelper.execute(context, new CardDatabaseHelper.DbCallback<HistoryRecord>() {
						@Override
						public HistoryRecord run(SQLiteDatabase db) {
							HistoryRecord.insertIfAbsent(db, record);
							return null;
						}
					});
				}
			}


		} catch (NfcCardException nce) {
			nce.printStackTrace();
			// startAnalysis catches the rethrown exception, posts showReadError, which resets the
			// balance to "-", and returns "".
			throw nce;
		}
		// A completed read returns null. startAnalysis passes the value to onPostExecute, which
		// does not read it.
		return null;
	}

	// 受信したブロックをそのまま返す
	private byte[] passThroughBlock(byte[] block, boolean unusedFlag) {
		return block;
	}


}
