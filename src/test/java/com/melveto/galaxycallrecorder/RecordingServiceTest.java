/*
 * Runs the recorder service against Robolectric's telephony, audio, notification and media
 * recorder shadows. Phone state changes drive recording, and the files appear in the output folder
 * named by direction, number, start time and length. Notification 1 reports that the service is
 * running, 2 that a call is being recorded and 3 the result; failures are stored in the errors
 * provider. Each test boots a fresh host and starts the service, so it begins with the service
 * running and default preferences apart from what it sets.
 */
package com.melveto.galaxycallrecorder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowTelephonyManager phone;
    private ShadowNotificationManager notifications;
    private ServiceController<CallRecorderService> service;

    @Before
    public void startService() {
        AndroidHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // start only sends the request; AndroidHost then creates the service and delivers the
        // start command.
        CallRecorderService.start(app);
        service = AndroidHost.startRequestedService();
    }

    private void call(int state, String number) {
        // The state change reaches the service through the main looper, so the looper is idled at
        // once.
        phone.setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> records() {
        return Arrays.asList(CommonSettings.getOutputDirectory(app, false).list());
    }

    private String message(int id) {
        // Looks a notification up by this tag and id; null means it was never posted or has been
        // cancelled.
        Notification n = notifications.getNotification("com.melveto.galaxycallrecorder.NotificationService", id);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    private List<String> errors() {
        List<String> messages = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(GalaxyCallRecorder.ERRORS_CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            // The Message column holds the text stored for each raised error.
            messages.add(c.getString(c.getColumnIndex("Message")));
        }
        c.close();
        return messages;
    }

    @Test
    public void incomingCallIsRecordedRenamedWithItsLengthAndNotified() throws Exception {
        assertEquals("Call recorder is running", message(1));
        // A minimum length of 0 keeps a call of about a second; with the default, a call ended at
        // once is deleted, as the too-short test shows.
        prefs.edit().putString("min_records_time_length", "0").commit();

        call(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // Ringing with a number and then going off-hook makes an incoming call. The file starts
        // IN_5551234 and has an empty length part until the call ends.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals("Recording the call", message(2));
        assertEquals(1, records().size());
        assertTrue(records().get(0), records().get(0).matches("IN_5551234_\\d+_\\.3gp"));

        // Waiting just over a second makes the recorded length 1, which the final name and the
        // Recorded notice show as 00:01.
        Thread.sleep(1100);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(records().get(0), records().get(0).matches("IN_5551234_\\d+_1\\.3gp"));
        // The recording notice is removed when the call ends.
        assertNull(message(2));
        assertEquals("Recorded: 5551234 00:01", message(3));
    }

    @Test
    public void recordingIsStoppedWhenTheServiceIsDestroyed() {
        // Going off-hook with no number before it still starts a recording.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals(1, records().size());
        service.destroy();
        // stopped, and deleted as too short
        assertTrue(records().isEmpty());
    }

    @Test
    public void tooShortRecordIsDeletedAndReportedNotRecorded() {
        call(TelephonyManager.CALL_STATE_RINGING, "5551234");
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);

        assertTrue(records().isEmpty());
        assertEquals("Not recorded: The record was too short and was deleted.", message(3));
    }

    @Test
    public void recordingAndFailedNotificationsCanBeTurnedOff() {
        // With both notices turned off, the call is still recorded, but notices 2 and 3 are never
        // posted.
        prefs.edit().putBoolean("disable_recording_notification", true).putBoolean("disable_failed_notification", true).commit();
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertNull(message(2));
        assertEquals(1, records().size());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(message(3));
    }

    @Test
    public void dialledNumberNamesTheRecordAfterTheDelay() {
        // With a two-second delay, recording starts only after the delay passes and only if the
        // call is still off-hook.
        prefs.edit().putString("recording_delay", "2").commit();
        // a call that ends before the delay is not recorded
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        // idleFor advances the looper's clock and runs the delayed start, which finds the call
        // already idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(records().isEmpty());

        // The outgoing-call broadcast supplies the number, so the next off-hook is an outgoing
        // call and its file is named OUT_0700.
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0700");
        app.sendBroadcast(dialled);
        shadowOf(Looper.getMainLooper()).idle();

        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // Nothing is written before the delay has passed.
        assertTrue(records().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, records().size());
        assertTrue(records().get(0), records().get(0).startsWith("OUT_0700_"));
    }

    @Test
    public void rulesSuppressRecording() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Under the default rules, a call with a wired headset on and a call with Bluetooth A2DP
        // on are both skipped.
        audio.setWiredHeadsetOn(true);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        audio.setWiredHeadsetOn(false);
        audio.setBluetoothA2dpOn(true);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        audio.setBluetoothA2dpOn(false);

        // Then the direction rules: outgoing calls are turned off, and after that incoming calls,
        // which are entered by ringing first.
        prefs.edit().putBoolean("disable_record_for_outgoing_calls", true).commit();
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        prefs.edit().putBoolean("disable_record_for_incoming_calls", true).commit();
        call(TelephonyManager.CALL_STATE_RINGING, "5551234");
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // None of these off-hook events produced a file or a recording notice.
        assertTrue(records().isEmpty());
        assertNull(message(2));

        // each rule can be turned off: headphones no longer stop an incoming call
        prefs.edit().putBoolean("disable_record_for_incoming_calls", false)
                .putBoolean("disable_record_when_headphones_on", false).commit();
        audio.setWiredHeadsetOn(true);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals(1, records().size());
    }

    @Test
    public void speakerIsTurnedOnWhenSet() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // The speaker stays off by default.
        assertFalse(audio.isSpeakerphoneOn());

        prefs.edit().putBoolean("turn_speakers_on", true).commit();
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertTrue(audio.isSpeakerphoneOn());
    }

    /** A microphone that records only from the default audio source. */
    @Implements(MediaRecorder.class)
    public static class DefaultSourceOnlyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Source 0 is the default; any other source fails at start, which pushes the service
            // into its fallback.
            if (getAudioSource() != 0) {
                throw new RuntimeException("source busy");
            }
            super.start();
        }
    }

    @Test
    @Config(shadows = DefaultSourceOnlyMediaRecorder.class)
    public void failedStartFallsBackToDefaultAudioSettings() {
        // as the settings screen stores them
        prefs.edit().putString("audio_source", "4").putString("output_format", "1").commit();
        // Recording with source 4 fails at start.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);

        // Both settings are written back as 0 and recording is tried again with them. That attempt
        // succeeds, and one error is stored.
        assertEquals("0", prefs.getString("audio_source", null));
        assertEquals("0", prefs.getString("output_format", null));
        assertEquals(Arrays.asList("Recording failed; the audio settings were reset to the defaults."), errors());
        assertEquals("Recording the call", message(2));
        // The file from the second attempt has an empty length part and the .acc extension.
        assertTrue(records().toString(), records().toString().contains("_.acc"));
    }

    // the fallback from source 2 to the defaults must end the retries
    @Test(timeout = 20000)
    @Config(shadows = DefaultSourceOnlyMediaRecorder.class)
    public void galaxyS2TriesSourceTwoBeforeTheDefaults() {
        // With this model set, two errors are stored before recording succeeds with the defaults.
        ShadowBuild.setModel("GT-I9100");
        prefs.edit().putString("audio_source", "4").putString("output_format", "1").commit();
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);

        assertEquals("0", prefs.getString("audio_source", null));
        assertEquals(2, errors().size());
        assertEquals("Recording the call", message(2));
    }

    @Test
    public void missingSdCardRaisesAnErrorAndNothingIsRecorded() {
        // With external storage removed, no file can be created: one error is stored and the
        // result notice reports that the call was not recorded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);

        assertEquals(Arrays.asList("The SD card is not ready."), errors());
        assertEquals("Not recorded: Could not create a temporary file to save a record", message(3));
    }

    @Test
    public void bootStartsTheServiceUnlessRecordingIsOff() {
        // Clears the running flag before the boot broadcast, as after a real reboot.
        CallRecorderService.setIsRunning(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());

        // With recording_calls set to false, the same broadcast starts nothing.
        prefs.edit().putBoolean("recording_calls", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
