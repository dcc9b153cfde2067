/*
 * Shows the app's preference screen from an XML resource and reacts to edits of four entries found
 * by key. Switching recording on or off starts or stops the recorder service. The delay entry is
 * accepted only as a whole number from 0 to 99998, with a toast otherwise, and the minimum length
 * entry only takes numeric input. The notification switch changes the service notification only
 * while the service reports it is running.
 */
package com.melveto.galaxycallrecorder.activities;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.widget.Toast;

import com.melveto.galaxycallrecorder.CallRecorderService;
import com.melveto.galaxycallrecorder.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRecorderPreferenceActivity extends PreferenceActivity {

	private static final Logger LOG = LoggerFactory.getLogger(CallRecorderPreferenceActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be loaded before the findPreference lookups below, or those lookups
		// return null and the listener setup fails.
		addPreferencesFromResource(R.xml.preferences);

		Preference recordingCallsPref = findPreference("recording_calls");
		recordingCallsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only a Boolean true starts the service; false or null stops it.
				if (newValue != null && newValue.equals(true))
					CallRecorderService.startForcebly(CallRecorderPreferenceActivity.this);
				else
					CallRecorderService.stop(CallRecorderPreferenceActivity.this);
				return true;
			}
		});
		EditTextPreference recordingDelayPref = (EditTextPreference) findPreference("recording_delay");
		recordingDelayPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		recordingDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null) {
					try {
						int val = Integer.parseInt(newValue.toString());
						// For example "250" passes, while "-1" and "99999" are refused; a
						// non-numeric value is logged and falls through to the toast.
						if ((val >= 0) && (val < 99999))
							return true;
					} catch (NumberFormatException e) {
						LOG.error("incorrect number", e);
					}
				}
				Toast.makeText(CallRecorderPreferenceActivity.this, R.string.error_wrong_delay_interval,
						Toast.LENGTH_SHORT).show();
				// Returning false rejects the edit, so the stored delay keeps its previous value.
				return false;
			}
		});
		EditTextPreference timeLengthPref = (EditTextPreference) findPreference("min_records_time_length");
		timeLengthPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

		Preference workingServiceNotificationPref = findPreference("disable_ongoing_notification");
		workingServiceNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// When the service is not running, the new value is still saved because of the
				// return true, but nothing is applied now.
				if (CallRecorderService.getIsRunning()) {
					// The preference disables the notification, so the value is inverted: checking
					// it passes false to the service.
					if (newValue != null && newValue.equals(true))
						CallRecorderService.setWorkingServiceNotification(false, CallRecorderPreferenceActivity.this);
					else
						CallRecorderService.setWorkingServiceNotification(true, CallRecorderPreferenceActivity.this);
				}
				return true;
			}
		});
	}
}
