/*
 * Settings screen built from the preference XML resource. For the charset, line-ending and
 * separator lists it shows the chosen option as the summary, setting it from the stored value on
 * creation and again on each change. The NFC entry opens a dialog that leads to the wireless
 * settings, and its summary is refreshed on every resume. The reset entry asks for confirmation
 * and then writes default values for the listed options. The codes "1" to "3" are the same ones
 * CsvExport.createWriter turns into charsets, line endings and separators.
 */
package jp.co.lanlelia.ICCardReader.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.prefs.SharedPrefsHelper;
import app.store.StoreLinks;
import jp.co.lanlelia.ICCardReader.R;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Each summary helper casts the preference to ListPreference and the value to String, so it
	 * only suits the list entries. A value that matches no code, including null, leaves the
	 * current summary unchanged.
	 */
	private void updateCharsetSummary(Preference preference, Object objValue) {
		ListPreference listPreference = (ListPreference) preference;
		String value = (String) objValue;

		if ("1".equals(value)) {
			listPreference.setSummary("Shift_JIS");
		} else if ("2".equals(value)) {
			listPreference.setSummary("UTF-8");
		} else if ("3".equals(value)) {
			listPreference.setSummary("EUC-JP");
		}
	}

	private void updateLineSummary(Preference preference, Object objValue) {
		ListPreference listPreference = (ListPreference) preference;
		String value = (String) objValue;

		if ("1".equals(value)) {
			listPreference.setSummary("CR+LF");
		} else if ("2".equals(value)) {
			listPreference.setSummary("CR");
		} else if ("3".equals(value)) {
			listPreference.setSummary("LF");
		}
	}

	/**
	 * Only codes "1" and "2" exist for the separator, matching CsvExport.createWriter.
	 */
	private void updateSepSummary(Preference preference, Object objValue) {
		ListPreference listPreference = (ListPreference) preference;
		String value = (String) objValue;

		if ("1".equals(value)) {
			listPreference.setSummary("カンマ");
		} else if ("2".equals(value)) {
			listPreference.setSummary("タブ");
		}
	}

	private void updateNfcSummary(Preference preference) {
		// A device without NFC hardware gives a null adapter, which is shown the same as NFC being
		// off.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
		boolean enabled = nfcAdapter != null && nfcAdapter.isEnabled();
		if (enabled) {
			preference.setSummary(R.string.config_nfc_sumon);
		} else {
			preference.setSummary(R.string.config_nfc_sumoff);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);

		ListPreference preference = (ListPreference) findPreference(getString(R.string.config_key_csv_charset));
		// Returning true lets the new value be saved. The summary uses newValue because the stored
		// value has not changed yet when the listener runs.
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateCharsetSummary(preference, newValue);
				return true;
			}
		});
		// The listener fires only on user changes, so the summary is first set once from the
		// stored value.
		String storedCharset = SharedPrefsHelper.getString(getActivity(), getString(R.string.config_key_csv_charset));
		updateCharsetSummary(preference, storedCharset);

		preference = (ListPreference) findPreference(getString(R.string.config_key_csv_line));
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateLineSummary(preference, newValue);
				return true;
			}
		});
		String storedLine = SharedPrefsHelper.getString(getActivity(), getString(R.string.config_key_csv_line));
		updateLineSummary(preference, storedLine);
    
		preference = (ListPreference) findPreference(getString(R.string.config_key_csv_sep));
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateSepSummary(preference, newValue);
				return true;
			}
		});
		String storedSep = SharedPrefsHelper.getString(getActivity(), getString(R.string.config_key_csv_sep));
		updateSepSummary(preference, storedSep);

		// The click shows a non-cancelable dialog whose positive button opens the wireless
		// settings. The summary is not changed here; onResume refreshes it when the screen
		// returns.
		findPreference(getString(R.string.config_key_nfc)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.config_nfc_dialog);
				builder.setMessage(R.string.nfc_dialog_title);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.nfc_dialog_setting, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new StoreLinks().openWirelessSettings(getActivity());
					}
				});
				builder.setNegativeButton(R.string.button_dialog_CANCEL, null);
				builder.create().show();

				return true;
			}
		});

		findPreference(getString(R.string.config_key_reset_default)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.config_reset_msg);
				builder.setPositiveButton(R.string.button_dialog_OK, new DialogInterface.OnClickListener() {
					// setChecked and setValue save the values but do not call the change
					// listeners, so the list summaries are updated by hand below. The checkbox
					// values match the defaults in the CsvExport flag getters.
					public void onClick(DialogInterface dialog, int which) {

						((CheckBoxPreference) findPreference(getString(R.string.config_key_vib))).setChecked(false);
						((CheckBoxPreference) findPreference(getString(R.string.config_key_balance))).setChecked(false);
						((CheckBoxPreference) findPreference(getString(R.string.config_key_auto_hist))).setChecked(true);

						((CheckBoxPreference) findPreference(getString(R.string.config_key_card_id))).setChecked(true);
						((CheckBoxPreference) findPreference(getString(R.string.config_key_card_name))).setChecked(false);
						((CheckBoxPreference) findPreference(getString(R.string.config_key_card_machine))).setChecked(true);
						((CheckBoxPreference) findPreference(getString(R.string.config_key_card_type))).setChecked(true);
						((CheckBoxPreference) findPreference(getString(R.string.config_key_after_balance))).setChecked(true);
						((CheckBoxPreference) findPreference(getString(R.string.config_key_charge_another))).setChecked(true);

						((CheckBoxPreference) findPreference(getString(R.string.config_key_order_latest))).setChecked(true);

						((CheckBoxPreference) findPreference(getString(R.string.config_key_seq))).setChecked(false);

						ListPreference charsetPreference = ((ListPreference) findPreference(getString(R.string.config_key_csv_charset)));
						// Code "1" gives Shift_JIS, CR+LF and comma in CsvExport.createWriter.
						charsetPreference.setValue("1");
						updateCharsetSummary(charsetPreference, "1");

						ListPreference linePreference = ((ListPreference) findPreference(getString(R.string.config_key_csv_line)));
						linePreference.setValue("1");
						updateLineSummary(linePreference, "1");

						ListPreference sepPreference = ((ListPreference) findPreference(getString(R.string.config_key_csv_sep)));
						sepPreference.setValue("1");
						updateSepSummary(sepPreference, "1");
					}
				});
				builder.setNegativeButton(R.string.button_dialog_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel changes nothing, and the dialog closes on its own.
						return;
					}
				});
				builder.create().show();

				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing here picks up NFC being switched on or off while the user was in the system
		// settings.
		updateNfcSummary(findPreference(getString(R.string.config_key_nfc)));
	}
}
