/*
 * Builds a plain-text report about one card history record and hands it to a mail app. The
 * constructor captures the record bytes, the neighbouring records, the line and station names and
 * the app version. doInBackground assembles the body from these fields. onPostExecute then puts
 * the body into a mailto intent, takes the address and subject from string resources, and starts
 * it through the stored context.
 */
package jp.co.lanlelia.ICCardReader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import ext.lib.base.core.text.HexUtil;

/**
 * 不明駅の報告メールを作成し、メールアプリへ渡す
 */
public class MailReportTask extends AsyncTask<String, Void, String> {

	private Context context;
	private byte[] rawData;
	private String inLine;
	private String inStation;
	private String outLine;
	private String outStation;
	private byte[] preData;
	private byte[] nextData;
	private int versionCode;
	private boolean isBusRecord;

	public MailReportTask(Context context, byte[] rawData, String inLine, String inStation, String outLine, String outStation,
			byte[] preData, byte[] nextData, int versionCode, boolean isBusRecord) {
		this.context = context;
		this.rawData = rawData;
		this.inLine = inLine;
		this.inStation = inStation;
		this.outLine = outLine;
		this.outStation = outStation;
		this.preData = preData;
		this.nextData = nextData;
		this.versionCode = versionCode;
		this.isBusRecord = isBusRecord;
	}

	/**
	 * 報告本文の作成。前後の履歴が無い(null)場合はその行を出さない。
	 */
	@Override
	protected String doInBackground(String... params) {
		StringBuilder sb = new StringBuilder();
		// Bus records write only outLine and outStation, labelled as operator and stop. inLine and
		// inStation are not used for them.
		if (isBusRecord) {
			sb.append("種別：バス\n");
			sb.append("事業者：").append(outLine).append("\n");
			sb.append("停留所：").append(outStation).append("\n");
		} else {
			sb.append("種別：鉄道\n");
			sb.append("入場路線：").append(inLine).append("\n");
			sb.append("入場駅：").append(inStation).append("\n");
			sb.append("出場路線：").append(outLine).append("\n");
			sb.append("出場駅：").append(outStation).append("\n");
		}
		sb.append("\n");
		sb.append("履歴データ：").append(HexUtil.toHexString(rawData)).append("\n");
		if (preData != null) {
			sb.append("前の履歴：").append(HexUtil.toHexString(preData)).append("\n");
		}
		if (nextData != null) {
			sb.append("次の履歴：").append(HexUtil.toHexString(nextData)).append("\n");
		}
		// The numeric version code ties the reported bytes to the app build that read them.
		sb.append("アプリバージョン：").append(versionCode).append("\n");
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String body) {
		// ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail, and the body
		// travels as EXTRA_TEXT.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.report_mail_address)));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_mail_subject));
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}
}
