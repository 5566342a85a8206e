/*
 * Backs up and restores the app's history database file through the system document picker. The
 * backup button asks for confirmation, checks the storage permission, then opens a create-document
 * picker named with a timestamp; a result with code 10001 copies the database into the chosen URI.
 * The restore button opens an open-document picker, and a result with code 12001 overwrites the
 * database file with the picked file. Permission results for request codes 1 and 2 resume the same
 * pickers, and on API 33 and up they open even if the request is denied. The class also runs a
 * help dialog, the options menu, an ad banner, the button press fade and keep-screen-on while
 * resumed.
 */
package jp.co.lanlelia.ICCardReader.backup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import media.MediaSaver;
import app.text.CachedTextView;
import app.csv.FileCopier;
import app.store.StoreLinks;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.lanlelia.ICCardReader.HistoryActivity;
import jp.co.lanlelia.ICCardReader.R;
import jp.co.lanlelia.ICCardReader.csvexport.PolicyDialog;
import jp.co.lanlelia.ICCardReader.setting.SimplePreferenceActivity;

import net.nend.android.NendAdView;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.view.AdBanner;

public class BackupActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Names run to the millisecond, so two backups made in a row get different default file names.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault());
    /**
     * %1$s takes the parent of getFilesDir(), the app's data directory, which gives its databases
     * folder with a trailing slash.
     */
    private String databaseDirFormat = "%1$s/databases/";

    private void restoreDatabase(Uri uri) {

        String path = String.format(databaseDirFormat, getApplication().getFilesDir().getParent());
        StringBuilder sb = new StringBuilder()
                .append(path)
                .append("IC_DATABASE_HIST.db");

        // Closing the stream is left to try-with-resources. The copy overwrites the live database
        // file, and the success toast shows only if no IOException was thrown.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            FileCopier.copyToFile(is, sb.toString());
            Toast.makeText(getApplicationContext(), R.string.success_restore_msg, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            (new AlertDialog.Builder(this))
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_restore_msg)
                    .setPositiveButton(R.string.button_dialog_OK, null)
                    .show();

            e.printStackTrace();
        }
    }

    /**
     * Both permissions are requested together. Their order matters: onRequestPermissionsResult
     * reads index 1 for the write result and index 0 for the read result.
     */
    static private String[] permissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private void launchCreateDocument() {
        String filename = dateFormat.format(new Date()) + ".db";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Allows any MIME type, so the picker does not restrict the file extension.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        // 10001 must match the backup branch of onActivityResult.
        startActivityForResult(intent, 10001);
    }


    private void launchOpenDocument(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "");
        // 12001 must match the restore branch of onActivityResult.
        startActivityForResult(intent, 12001);

    }



    private void backupDatabase(Uri uri) {
        // The same database path that restoreDatabase writes to.
        String path = String.format(databaseDirFormat, getApplication().getFilesDir().getParent());
        StringBuilder dbPath = new StringBuilder()
                .append(path)
                .append("IC_DATABASE_HIST.db");

        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            // Hands the database path and the opened output stream to MediaSaver.saveToMedia; the
            // scan-completed callback does nothing.
            MediaSaver.saveToMedia(dbPath.toString(), outputStream, true, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String scannedPath, Uri uri) {
                }
            }, this);

            // Reached only when saveToMedia returns without an IOException.
            String message = getResources().getString(R.string.success_backup_msg);
            Toast.makeText(
                    getApplicationContext(),
                    message + "\n出力したファイルをコピーして下さい。",
                    Toast.LENGTH_LONG
            ).show();
        } catch (IOException e) {
            (new AlertDialog.Builder(this))
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_backup_msg)
                    .setPositiveButton(R.string.button_dialog_OK, null)
                    .show();

            e.printStackTrace();
        }
    }

    private void configureWindow() {
        //起動時にソフトキーボードを表示しない
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void bindButtons() {
        // Both image buttons use this activity as their click and touch listener, and onClick and
        // onTouch tell them apart by view id.
        ImageButton backupButton = (ImageButton) findViewById(R.id.imgViewBackup);
        ImageButton restoreButton = (ImageButton) findViewById(R.id.imgViewRestore);

        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        backupButton.setOnTouchListener(this);
        restoreButton.setOnTouchListener(this);

        Button helpButton = (Button) findViewById(R.id.tvBackupHelp);
        helpButton.setOnClickListener(this);
    }

    private void applyDialogTags(View layout) {
        // Looks only at the direct children of linearLayoutBackupDlg. Each CachedTextView whose
        // String tag is non-empty gets the tag as its text, and views with a null or empty tag
        // keep their text.
        LinearLayout root = (LinearLayout) layout.findViewById(R.id.linearLayoutBackupDlg);
        int count = root.getChildCount();
        for (int n = 0; n < count; ++n) {
            View view = root.getChildAt(n);
            if (view instanceof CachedTextView) {
                String tag = (String) view.getTag();
                if (!StringUtils.isEmpty(tag)) {
                    ((CachedTextView) view).setText(tag);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Cancelled results are ignored, as are other request codes, such as 1000 from the history
        // screen. A result with no data URI does nothing.
        if(requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            if (resultData.getData() != null) {
                //ここで、ファイルバックアップ
                backupDatabase(resultData.getData());
            }

        }else if(requestCode == 12001 && resultCode == Activity.RESULT_OK){
            if(resultData.getData() != null) {
                restoreDatabase(resultData.getData());
            }
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.imgViewBackup) {
            (new AlertDialog.Builder(this))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.dlg_backup_msg)
                    .setPositiveButton(R.string.button_dialog_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the write permission is checked. If it is missing, both
                            // permissions are requested under code 1, and the picker opens later
                            // from onRequestPermissionsResult.
                            if (ContextCompat.checkSelfPermission(BackupActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(BackupActivity.this, permissions, 1);
                            }
                            else {
                                launchCreateDocument();
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_dialog_CANCEL, null)
                    .show();

        } else if (id == R.id.imgViewRestore) {
            // Restore also checks the write permission, but requests under code 2, so the result
            // handler opens the open-document picker instead.
            if (ContextCompat.checkSelfPermission(BackupActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BackupActivity.this, permissions, 2);
            } else {
                launchOpenDocument();
            }

        } else if (id == R.id.tvBackupHelp) {
            // The help layout is inflated fresh on each tap, and applyDialogTags fills its text
            // views before the dialog is shown.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_backup_help, (ViewGroup) findViewById(R.id.layout_root_backup));
            applyDialogTags(layout);
            AlertDialog.Builder dialogSuccess = new AlertDialog.Builder(BackupActivity.this);
            dialogSuccess.setView(layout);
            dialogSuccess.setIcon(android.R.drawable.ic_dialog_info);
            dialogSuccess.setPositiveButton(R.string.button_dialog_OK, null);
            dialogSuccess.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        // Codes 1 and 2 match the requestPermissions calls in onClick; any other code does
        // nothing.
        switch (requestCode) {
            case 1: {
                //grantResultsの配列はpermissionsの順番と対応している
                //grantResults[0]がpermissions[0]("android.permission.READ_EXTERNAL_STORAGE")に対する結果を表す

                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    launchCreateDocument();
                }
                else{
                    // On API 33 and up the picker opens even after a denial, so a denied storage
                    // permission does not block the document flow there.
                    if(Build.VERSION.SDK_INT >= 33){
                        launchCreateDocument();
                    }

                }
                return;
            }
            case 2: {
                //grantResultsの配列はpermissionsの順番と対応している
                //grantResults[0]がpermissions[0]("android.permission.READ_EXTERNAL_STORAGE")に対する結果を表す

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchOpenDocument();
                }
                else{
                    if(Build.VERSION.SDK_INT >= 33){
                        launchOpenDocument();
                    }

                }
                return;
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before bindButtons looks up its views.
        setContentView(R.layout.activity_backup);

        configureWindow();
        bindButtons();

        // Creates an ICCardReader folder at the external storage root when it is missing. mkdir's
        // result is not checked, and the backup and restore flows write through picker URIs, not
        // through this folder.
        String folderPath = Environment.getExternalStorageDirectory() + File.separator + "ICCardReader";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdir();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Any exception during ad setup is logged, so the screen still opens without the banner.
        try {
            adLayout = findViewById(R.id.layout_ad);
            // All four listener callbacks are empty, so ad load results and taps have no effect
            // here.
            AdBanner adBanner = new AdBanner(this, "YOUR_BELVEVO_FRAME_ID", new AdBannerListener() {
                @Override
                public void onReceiveAd(AdBanner adBanner) {
                }

                @Override
                public void onFailure(AdBanner adBanner, Exception e) {
                }

                @Override
                public void onTapAd(AdBanner adBanner) {
                }

                @Override
                public void onBackApplication(AdBanner adBanner) {
                }
            }, false);

            adLayout.addView(adBanner, new LinearLayout.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));

            adBanner.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LinearLayout adLayout;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        StoreLinks storeLinks = new StoreLinks();
        if (id == R.id.action_config) {
            //設定
            startActivity(new Intent(getApplication(), SimplePreferenceActivity.class));
            return true;
        } else if (id == R.id.action_hitory) {

            Intent intent = new Intent(getApplication(), HistoryActivity.class);
            // Code 1000 has no branch in onActivityResult, so the history screen's result is
            // ignored.
            startActivityForResult(intent, 1000);
            return true;
        } else if (id == R.id.action_policy) {
            //利用規約ダイアログ
            new PolicyDialog(this).showPolicy();
            return true;
        } else if (id == R.id.action_store_link) {
            storeLinks.openMarketPage(BackupActivity.this);
            return true;
        } else if (id == R.id.action_share_app) {
            // Shares the app name and the store URL as plain text through the system share sheet.
            String url = storeLinks.getMarketUrl(BackupActivity.this);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " " + url);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_app_qr) {
            // Shows the bundled QR code image alone in a dialog without a title, which can be
            // cancelled with Back.
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.qrcode);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);

            Dialog dialog = new Dialog(this);
            dialog.setCancelable(true);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(imageView);
            dialog.show();
            return true;
        } else if (android.R.id.home == id) {
            // After finish(), control still falls through to the superclass call.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private NendAdView adView;

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

        // The keep-screen-on flag is added in onResume and cleared here, so the screen stays awake
        // only while this activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //押している間はボタンを半透明にする
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int id = view.getId();
        if (id == R.id.imgViewBackup || id == R.id.imgViewRestore) {
            if (Build.VERSION.SDK_INT >= 11) {
                int action = event.getAction();
                // ACTION_MASK strips the pointer-index bits, so multi-touch events still compare
                // equal to DOWN, UP or CANCEL.
                int actionCode = action & MotionEvent.ACTION_MASK;
                ImageButton button = (ImageButton) view;
                // Fades the button to 20% opacity while pressed, and restores full opacity on
                // release or when the gesture is cancelled.
                if (actionCode == MotionEvent.ACTION_DOWN) {
                    button.setAlpha(0.2f);
                } else if (actionCode == MotionEvent.ACTION_UP
                        || actionCode == MotionEvent.ACTION_CANCEL) {
                    button.setAlpha(1.0f);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the click still reaches onClick.
        return false;
    }

}
