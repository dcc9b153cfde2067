/*
 * Robolectric tests that drive the call recorder's preference screen by calling each preference's
 * change listener and then check the effects. They check that the keys the code reads exist with
 * their defaults, that the recording switch starts and stops CallRecorderService, that
 * out-of-range delays are refused with a toast, and that the ongoing-notification switch posts or
 * cancels the notification while the service runs. Before each test, AndroidHost.boot runs and a
 * fresh activity is built and set up, so every test starts with its preferences already attached.
 */
package com.melveto.galaxycallrecorder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.melveto.galaxycallrecorder.activities.CallRecorderPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private CallRecorderPreferenceActivity settings;

    @Before
    public void open() {
        AndroidHost.boot();
        app = RuntimeEnvironment.getApplication();
        settings = Robolectric.buildActivity(CallRecorderPreferenceActivity.class).setup().get();
    }

    /** What the screen does when the user changes a preference: its listener decides. */
    private static boolean change(Preference preference, Object value) {
        // Throws NullPointerException if the preference has no listener, which fails the test; the
        // returned boolean is whether the screen accepts the value.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void everyKeyTheCodeReadsIsOnTheScreenWithItsDefault() {
        String[] keys = {"recording_calls", "recording_delay", "min_records_time_length", "audio_source", "output_format",
                "audio_encoder", "delete_records_after", "disable_record_when_headphones_on", "disable_record_when_bluetooth_on",
                "disable_record_for_incoming_calls", "disable_record_for_outgoing_calls", "turn_speakers_on",
                "disable_ongoing_notification", "disable_recording_notification", "disable_failed_notification"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
        // list values are the numbers that the code parses
        ListPreference retention = (ListPreference) settings.findPreference("delete_records_after");
        // The retention list defaults to "3"; parseInt throws NumberFormatException on any entry
        // value that is not an int, which fails the test.
        assertEquals("3", retention.getValue());
        for (CharSequence value : retention.getEntryValues()) {
            Integer.parseInt(value.toString());
        }
        assertTrue(((TwoStatePreference) settings.findPreference("disable_record_when_headphones_on")).isChecked());
    }

    @Test
    public void recordingSwitchStartsAndStopsTheService() {
        Preference recording = settings.findPreference("recording_calls");
        assertTrue(change(recording, true));
        // getNextStartedService returns the earliest start intent not yet consumed, so this checks
        // the start caused by the switch.
        assertEquals(CallRecorderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertTrue(change(recording, false));
        assertEquals(CallRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void delayOutsideZeroTo99998IsRefusedWithAToast() {
        Preference delay = settings.findPreference("recording_delay");
        // Both bounds, 0 and 99998, are accepted with no toast; 99999, -1 and a non-number are
        // each refused, and the last of these leaves the error toast.
        assertTrue(change(delay, "0"));
        assertTrue(change(delay, "99998"));
        assertNull(ShadowToast.getLatestToast());

        for (String refused : new String[]{"99999", "-1", "soon"}) {
            assertFalse(refused, change(delay, refused));
        }
        assertEquals("The delay must be a number from 0 to 99998.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ongoingNotificationSwitchActsAtOnceWhileTheServiceRuns() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Preference ongoing = settings.findPreference("disable_ongoing_notification");
        // False means the notification is not disabled; with the service not running, no
        // notification is posted.
        change(ongoing, false);
        assertEquals(0, shadowOf(nm).size());

        CallRecorderService.start(app);
        // CallRecorderService.start only requests the start, so the count is checked after
        // AndroidHost.startRequestedService.
        AndroidHost.startRequestedService();
        assertEquals(1, shadowOf(nm).size());
        change(ongoing, true);
        assertEquals(0, shadowOf(nm).size());
        change(ongoing, false);
        assertEquals(1, shadowOf(nm).size());

        // once disabled, a starting service shows none
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_ongoing_notification", true).commit();
        change(ongoing, true);
        CallRecorderService.setIsRunning(false);
        CallRecorderService.start(app);
        AndroidHost.startRequestedService();
        assertEquals(0, shadowOf(nm).size());
    }
}
