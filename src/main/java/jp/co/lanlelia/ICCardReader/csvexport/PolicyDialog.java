/*
 * Shows the privacy policy page in a WebView inside a dialog. A spinner appears at once, and the
 * page loads into the WebView while the dialog is still hidden. Only when loading finishes is the
 * spinner dismissed and the dialog shown.
 */
package jp.co.lanlelia.ICCardReader.csvexport;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.lanlelia.ICCardReader.R;

/**
 * プライバシーポリシー表示用クラス
 */
public class PolicyDialog {

	private Context context;

	public PolicyDialog(Context context) {
		this.context = context;
	}

	public void showPolicy() {
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(context.getString(R.string.dialog_policy_loading));
		progress.show();

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.webview_dialog);
		dialog.setTitle(context.getString(R.string.dialog_policy_title));
		dialog.setCancelable(true);


		WebView policy = (WebView) dialog.findViewById(R.id.webview);
		// スクロールバーを外側に重ねて表示
		policy.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		policy.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// progress and dialog are captured as final locals, so the dialog appears only
				// after the page has loaded. Until onPageFinished runs, the spinner stays up and
				// the dialog stays hidden.
				super.onPageFinished(view, url);
				progress.dismiss();
				dialog.show();
			}
		});
		policy.loadUrl("http://apps.example/privacy_policy_app.html");
	}
}
