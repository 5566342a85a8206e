/*
 * Loader that fetches JSON from the given URL on a background thread and returns its "ver" string.
 */
package jp.co.lanlelia.ICCardReader.csvexport;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * バージョン取得用クラス
 */
public class VersionLoader extends AsyncTaskLoader<String> {
	
	private String url;
	
	public VersionLoader(Context context,String url) {
		super(context);
		this.url = url;
	}

	/**
	 * バックグラウンド処理
	 * @return 取得したJSONの "ver" の値
	 */
	@Override
	public String loadInBackground() {
		String ver = null;

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		HttpResponse response = null;
		try {
			response = httpClient.execute(request);
		} catch (Exception e) {
			// Any failure while executing the request returns null.
			return ver;
		}

		// Only an HTTP 200 answer is parsed. Other statuses yield null, as do a body that is not
		// JSON, a missing "ver" key and a non-string value.
		int status = response.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK == status) {
			try {
				// ByteArrayOutputStream.toString() decodes the body with the platform default
				// charset.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				response.getEntity().writeTo(output);
				JSONObject json = new JSONObject(output.toString());
				ver = (String) json.get("ver");

			} catch (Exception e) {
				ver = null;
			}
		}

		return ver;
	}
}
