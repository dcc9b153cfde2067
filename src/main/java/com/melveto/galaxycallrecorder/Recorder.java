/*
 * Records one phone call to a file with MediaRecorder, reading the audio source, output format and
 * encoder from the default shared preferences and the call number from CallRecorderService. start
 * builds the recorder and an output file named from the call direction, number and start time,
 * then prepares and starts it. When start throws and the stored settings are not yet the defaults,
 * it rewrites the preferences and tries again. stop ends the recording, releases the recorder,
 * appends the length in seconds to the file name and deletes records not longer than the
 * configured minimum. The outcome is left in recordedSuccessfully and unsuccessfullReason for
 * getLastRecordingMessage.
 */
package com.melveto.galaxycallrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;

import com.melveto.galaxycallrecorder.dao.Record;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Recorder {
    private Context context;
    /**
     * Absolute path of the current output file. getOutputFile sets it, and the rename after stop
     * replaces it with the new path.
     */
    private String fileName;
    private boolean recordedSuccessfully;
    private MediaRecorder recorder;
    /**
     * True only between a successful start and the next stopInternal. stop and clear do nothing
     * while it is false.
     */
    private boolean recording;
    /**
     * Wall-clock milliseconds. stopTime is set only in appendSecondsToFileName, so the call length
     * means something only after a stop that reached the rename step.
     */
    private long startTime;
    private long stopTime;
    /**
     * Text returned by getLastRecordingMessage when the last attempt failed. Null means no reason
     * was stored.
     */
    private String unsuccessfullReason;
    private static final Logger LOG = LoggerFactory.getLogger(Recorder.class);
    /**
     * Number of the current call, taken when recording starts. It is shown as "unknown number"
     * when null.
     */
    private String number = null;

    public Recorder(Context context) {
        this.recordedSuccessfully = false;
        this.context = context;
    }

    /**
     * start, stop and clear lock on this instance, so a start cannot interleave with a stop from
     * another thread. The two getters below do not lock.
     */
    public synchronized boolean start() {
        return startInternal();
    }

    public synchronized boolean stop() {
        return stopInternal();
    }

    public synchronized boolean clear() {
        return clearInternal();
    }

    public String getLastRecordingMessage() {
        // On success this returns the number followed by the formatted call length. On failure it
        // returns the stored reason, or an empty string when none was stored.
        return this.recordedSuccessfully ? (this.number != null ? this.number : "unknown number") + " " + Record.getFormattedCallLength(getCallLengthInSeconds()) : this.unsuccessfullReason == null ? "" : this.unsuccessfullReason;
    }

    public boolean isRecordedSyccessfully() {
        return this.recordedSuccessfully;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.context = null;
        this.recorder = null;
    }

    private boolean startInternal() {
        boolean incoming;
        LOG.info("startInternal");
        // A non-empty incoming number marks the call as incoming. Otherwise the outgoing number is
        // used and the file name gets the OUT prefix.
        if ("".equals(CallRecorderService.getIncomingCall())) {
            incoming = false;
        } else {
            incoming = true;
        }
        this.number = incoming ? CallRecorderService.getIncomingCall() : CallRecorderService.getOutgoingCall();
        this.unsuccessfullReason = null;
        this.recordedSuccessfully = false;
        // Stops any recording still running, so its file is finished and its recorder released
        // before a new one is built.
        clearInternal();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Loops only to retry after start throws a RuntimeException while the settings are not the
        // defaults; every other path returns. Each failed pass moves the preferences toward the
        // defaults, so the loop ends. On a GT-I9100 model they go first to source 2 and then to
        // all zeros, elsewhere straight to all zeros. A failure with all zeros returns false.
        while (true) {
            LOG.debug("Preferences audio_source:" + sharedPrefs.getString("audio_source", "no value"));
            // A recorder is built only when none exists, which is on the first call or after
            // stopInternal has released and dropped the previous one.
            if (this.recorder == null) {
                this.recorder = new MediaRecorder();
                // The error listener only logs and reports the error. It neither clears the
                // recording flag nor stops the recorder.
                this.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        LOG.info("onError: what - " + what + ", extra - " + extra);
                        raiseErrorInfo(R.string.error_mediarecorder, null);
                    }
                });
                this.recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        LOG.info("onInfo: what - " + what + ", extra - " + extra);
                    }
                });
            }
            try {
                // reset returns a reused recorder to its initial state, so the source, format and
                // encoder can be set again on a retry.
                this.recorder.reset();
                // Source, format and encoder are applied in the order MediaRecorder requires, and
                // before the output file is set and prepare is called.
                int outputFormat = setRecordingSettings(sharedPrefs);
                String outputFile = getOutputFile(this.number, incoming, outputFormat);
                // An empty path is how getOutputFile signals failure. For a missing directory no
                // error has been reported yet.
                if ("".equals(outputFile)) {
                    LOG.info("could not get file to save record. Stop recording");
                    this.unsuccessfullReason = "Could not create a temporary file to save a record";
                    return false;
                }
                LOG.info("setOutputFile " + outputFile);
                this.recorder.setOutputFile(outputFile);
            } catch (IllegalStateException ex) {
                LOG.error("prepare", ex);
                raiseErrorInfo(R.string.error_set_output_format, ex);
                this.unsuccessfullReason = this.context.getString(R.string.error_set_output_format);
                return false;
            } catch (RuntimeException ex) {
                LOG.error("prepare", ex);
                raiseErrorInfo(R.string.error_set_output_format, ex);
                this.unsuccessfullReason = this.context.getString(R.string.error_set_output_format);
                return false;
            }
            try {
                LOG.info("prepare");
                this.recorder.prepare();
            } catch (IllegalStateException ex) {
                LOG.error("prepare", ex);
                raiseErrorInfo(R.string.error_prepare_mediarecorder, ex);
                this.unsuccessfullReason = this.context.getString(R.string.error_prepare_mediarecorder) + " " + ex.getMessage();
                return false;
            } catch (IOException ex) {
                LOG.error("prepare", ex);
                raiseErrorInfo(R.string.error_prepare_mediarecorder, ex);
                this.unsuccessfullReason = this.context.getString(R.string.error_prepare_mediarecorder) + " " + ex.getMessage();
                return false;
            } catch (RuntimeException ex) {
                LOG.error("prepare", ex);
                raiseErrorInfo(R.string.error_prepare_mediarecorder, ex);
                this.unsuccessfullReason = this.context.getString(R.string.error_prepare_mediarecorder) + " " + ex.getMessage();
                return false;
            }
            try {
                LOG.info("start");
                this.recorder.start();
            } catch (IllegalStateException ex) {
                LOG.error("start. IllegalStateException ", ex);
                raiseErrorInfo(R.string.error_start_recording, ex);
                this.unsuccessfullReason = this.context.getString(R.string.error_start_recording) + " " + ex.getMessage();
                return false;
            } catch (RuntimeException ex) {
                LOG.error("start. RuntimeException ", ex);
                if (isDefaultSettings(sharedPrefs)) {
                    raiseErrorInfo(R.string.error_start_recording, ex);
                    this.unsuccessfullReason = this.context.getString(R.string.error_start_recording) + " " + ex.getMessage();
                    return false;
                }
                // fall back to default settings and try again
                resetSettingsToDefault(sharedPrefs);
                raiseErrorInfo(R.string.error_reset_settings, ex);
                continue;
            }
            // startTime is taken after start succeeds, so setup time is not counted in the call
            // length.
            this.recording = true;
            this.startTime = new Date().getTime();
            LOG.info("recording...");
            return true;
        }
    }

    private void raiseErrorInfo(int errorTextId, Exception ex) {
        Helpers.raiseErrorInfo(this.context, errorTextId, ex);
    }

    /**
     * Reads each value as an integer from its string preference, with a fallback when the key is
     * missing, and applies it to the recorder. It returns the format so the file extension can
     * match it.
     */
    private int setRecordingSettings(SharedPreferences sharedPrefs) {
        int audioSource = Helpers.getIntegerFromSettings(sharedPrefs, "audio_source", 4);
        setAudioSource(audioSource);
        LOG.debug("Preferences output_format:" + sharedPrefs.getString("output_format", "no value"));
        int outputFormat = Helpers.getIntegerFromSettings(sharedPrefs, "output_format", 1);
        LOG.info("setOutputFormat " + outputFormat);
        this.recorder.setOutputFormat(outputFormat);
        LOG.debug("Preferences audio_encoder:" + sharedPrefs.getString("audio_encoder", "no value"));
        int audioEncoder = Helpers.getIntegerFromSettings(sharedPrefs, "audio_encoder", 0);
        LOG.info("setAudioEncoder " + audioEncoder);
        this.recorder.setAudioEncoder(audioEncoder);
        return outputFormat;
    }

    /**
     * Upper-casing the model first makes the match ignore case.
     */
    private boolean isGalaxyS2() {
        String model = Build.MODEL.toUpperCase();
        return model.contains("GT-I9100");
    }

    private void resetSettingsToDefaultGalaxyS2(SharedPreferences sharedPrefs) {
        sharedPrefs.edit().putString("audio_source", "2").commit();
        sharedPrefs.edit().putString("output_format", "0").commit();
        sharedPrefs.edit().putString("audio_encoder", "0").commit();
    }

    /**
     * A GT-I9100 gets its own defaults first. Once those are stored, a second reset falls through
     * to the general all-zero values.
     */
    private void resetSettingsToDefault(SharedPreferences sharedPrefs) {
        if (isGalaxyS2() && !isGalaxyS2DefaultSettings(sharedPrefs)) {
            resetSettingsToDefaultGalaxyS2(sharedPrefs);
            return;
        }
        sharedPrefs.edit().putString("audio_source", "0").commit();
        sharedPrefs.edit().putString("output_format", "0").commit();
        sharedPrefs.edit().putString("audio_encoder", "0").commit();
    }

    /**
     * Missing keys read as "0". With no stored values this counts as default, so a start failure
     * is not retried.
     */
    private boolean isDefaultSettings(SharedPreferences sharedPrefs) {
        return "0".equals(sharedPrefs.getString("audio_source", "0")) && "0".equals(sharedPrefs.getString("output_format", "0")) && "0".equals(sharedPrefs.getString("audio_encoder", "0"));
    }

    /**
     * True when the settings are the ones resetSettingsToDefaultGalaxyS2 writes: source "2", then
     * "0" and "0". A missing audio_source reads as "2".
     */
    private boolean isGalaxyS2DefaultSettings(SharedPreferences sharedPrefs) {
        return "2".equals(sharedPrefs.getString("audio_source", "2")) && "0".equals(sharedPrefs.getString("output_format", "0")) && "0".equals(sharedPrefs.getString("audio_encoder", "0"));
    }

    /**
     * Builds a name of the form IN_<number>_<millis>_ plus the extension, and the trailing
     * underscore is where the seconds go after stop. It returns the absolute path, or an empty
     * string when the directory is null, the file already exists or creation throws.
     */
    private String getOutputFile(String number, boolean incomingNumber, int outputFormat) {
        File dir = CommonSettings.getOutputDirectory(this.context, true);
        if (dir == null) {
            return "";
        }
        try {
            StringBuilder fileNameBuilder = new StringBuilder();
            fileNameBuilder.append(incomingNumber ? "IN" : "OUT");
            fileNameBuilder.append('_');
            fileNameBuilder.append(number);
            fileNameBuilder.append('_');
            fileNameBuilder.append(Long.toString(new Date().getTime()));
            fileNameBuilder.append('_');
            String fileNameAsStr = fileNameBuilder.toString();
            String extension = getOutputFileExtention(outputFormat);
            LOG.info("creating temp file '" + fileNameAsStr + extension + "' in dir. " + dir.getAbsolutePath());
            File tempFile = new File(dir, fileNameAsStr + extension);
            // createNewFile returns false when the name is taken. That case is treated as a
            // failure rather than reusing the file.
            if (!tempFile.createNewFile()) {
                LOG.error("could not create file or file already exists " + tempFile.getAbsolutePath());
                Helpers.raiseErrorInfo(this.context, R.string.error_could_not_create_file, null);
                return "";
            }
            this.fileName = tempFile.getAbsolutePath();
            return tempFile.getAbsolutePath();
        } catch (IOException ex) {
            LOG.error("getOutputFile ", ex);
            Helpers.raiseErrorInfo(this.context, R.string.error_could_not_create_file, ex);
            return "";
        }
    }

    /**
     * Maps the output format value to a file extension. Any value other than 1 through 5 gets the
     * same extension as 0.
     */
    private String getOutputFileExtention(int outputFormat) {
        switch (outputFormat) {
            case 0:
                return ".acc";
            case 1:
                return ".3gp";
            case 2:
                return ".mpeg";
            case 3:
                return ".amr";
            case 4:
                return ".amr";
            case 5:
                return ".amr";
            case 6:
                return ".acc";
            case 7:
                return ".acc";
            default:
                return ".acc";
        }
    }

    /**
     * Values above the platform maximum are skipped without touching the recorder. The result
     * tells whether the source was set.
     */
    private boolean setAudioSource(int audioSource) {
        LOG.info("setAudioSource: " + audioSource);
        int maxAudioSource = MediaRecorder.getAudioSourceMax();
        if (audioSource > maxAudioSource) {
            LOG.info("setAudioSource: audioSource > audioSourceMax " + maxAudioSource);
            return false;
        }
        try {
            this.recorder.setAudioSource(audioSource);
            return true;
        } catch (IllegalStateException ex) {
            LOG.error(Recorder.class.getSimpleName() + " ::", "Could not set audioSource", ex);
            raiseErrorInfo(R.string.error_set_audiosource, ex);
            this.unsuccessfullReason = this.context.getString(R.string.error_set_audiosource) + " " + ex.getMessage();
            return false;
        }
    }

    private boolean stopInternal() {
        LOG.info("stopInternal");
        // Returns false when nothing is recording, which also makes a second stop do nothing.
        if (!this.recording) {
            return false;
        }
        // The flag is cleared before stopping, so a failed stop is not attempted again. The
        // recorder is released and dropped on both paths because it cannot be reused.
        this.recording = false;
        try {
            LOG.info("stopping...");
            this.recorder.stop();
            LOG.info("resetting...");
            this.recorder.reset();
            LOG.info("releasing...");
            this.recorder.release();
        } catch (Exception ex) {
            LOG.error(Recorder.class.getSimpleName() + " ::", "Could not stop recording", ex);
            raiseErrorInfo(R.string.error_stop_recording, ex);
            this.unsuccessfullReason = this.context.getString(R.string.error_stop_recording) + " " + ex.getMessage();
            this.recorder.release();
            this.recorder = null;
            return false;
        }
        this.recorder = null;
        // seconds stays 0 if the rename step throws, and the length check below then deletes the
        // file.
        int seconds = 0;
        try {
            seconds = appendSecondsToFileName();
            this.recordedSuccessfully = true;
            this.unsuccessfullReason = null;
        } catch (Exception ex) {
            LOG.error(Recorder.class.getSimpleName() + " ::", "Could not rename temporary file", ex);
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        int minRecordsTimeLength = Helpers.getIntegerFromSettings(sharedPrefs, "min_records_time_length", 3);
        // A record is kept only when it is strictly longer than the minimum. With the default of
        // 3, a 3-second call is deleted and a 4-second one is kept.
        if (seconds > minRecordsTimeLength && seconds != 0) {
            LOG.info("done.");
            return true;
        }
        // Deleting a short record still returns true because the recorder did stop. Callers read
        // the outcome from recordedSuccessfully and unsuccessfullReason.
        LOG.info("Deleting small record: " + this.fileName);
        new File(this.fileName).delete();
        this.recordedSuccessfully = false;
        this.unsuccessfullReason = this.context.getString(R.string.error_record_length);
        LOG.info("done.");
        return true;
    }

    /**
     * Sets the stop time, then inserts the whole seconds before the extension. For example,
     * IN_555_1700_.3gp with 42 seconds becomes IN_555_1700_42.3gp. Without a dot the name is kept,
     * but the length is still returned.
     */
    private int appendSecondsToFileName() {
        LOG.info("appending seconds to fileName...");
        this.stopTime = new Date().getTime();
        long timeSpanInSec = getCallLengthInSeconds();
        // position of the '.' before the extension
        int dotPosition = this.fileName.lastIndexOf('.');
        if (dotPosition > 0) {
            String newFileName = this.fileName.substring(0, dotPosition) + Long.toString(timeSpanInSec) + this.fileName.substring(dotPosition);
            LOG.info("renaming file from '" + this.fileName + "' to '" + newFileName + "'");
            new File(this.fileName).renameTo(new File(newFileName));
            this.fileName = newFileName;
        }
        return (int) timeSpanInSec;
    }

    /**
     * Integer division truncates, so 4999 ms gives 4 seconds.
     */
    private long getCallLengthInSeconds() {
        return (this.stopTime - this.startTime) / 1000;
    }

    /**
     * Stops only while a recording is active. Otherwise it returns false without touching the
     * recorder.
     */
    private boolean clearInternal() {
        LOG.info("clearInternal");
        return this.recording && stopInternal();
    }
}
