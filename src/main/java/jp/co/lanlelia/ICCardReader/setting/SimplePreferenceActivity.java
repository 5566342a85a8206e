/*
 * Fills the activity's whole content area with a SettingsFragment each time the activity is
 * created.
 */
package jp.co.lanlelia.ICCardReader.setting;

import android.app.Activity;
import android.os.Bundle;

/**
 * 設定画面。SettingsFragment を表示する。
 */
public class SimplePreferenceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replace, not add, so a recreated activity swaps out any restored fragment instead of
		// stacking a second one.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
