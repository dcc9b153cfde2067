/*
 * A started Android service that listens for phone call state changes and drives a Recorder from
 * them. Ringing stores the incoming number; off-hook schedules a recording after a delay read from
 * settings; idle drops any pending start, stops the recording and posts a new-record or
 * not-recorded notification. Static helpers start or stop the service from any Context, and they
 * share the running flag and the last call numbers across threads through separate lock objects.
 * onStartCommand must register the listener before call events arrive. onDestroy unregisters it,
 * clears the recorder and resets the running flag.
 */
package com.melveto.galaxycallrecorder;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.melveto.galaxycallrecorder.notifications.NewRecordNotification;
import com.melveto.galaxycallrecorder.notifications.NotRecordedNotification;
import com.melveto.galaxycallrecorder.notifications.RecordingNotification;
import com.melveto.galaxycallrecorder.notifications.WorkingServiceNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//implementation of a listener of calls, incoming and outgoing
public class CallRecorderService extends Service {
	private static final Logger LOG = LoggerFactory.getLogger(CallRecorderService.class);

	private TelephonyManager telephonyManager;
	private PhoneStateListener callStateListener;
	private NotificationService notificationService;

	private Recorder recorder;
	/**
	 * Bound to the thread that creates the service. Delayed recording starts are posted here, and
	 * all of them are removed when the call goes idle.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read by start(Context) to refuse a second start, and by startRecording to abort a delayed
	 * start that fires after the service was destroyed.
	 */
	private static boolean isRunning = false;
	/**
	 * An empty string means no number. After either setter runs, at most one of the two numbers is
	 * non-empty.
	 */
	private static String incomingCall = "";
	private static String outgoingCall = "";

	@SuppressWarnings("FieldCanBeLocal")
	private static Object isRunningLocker = new Object();
	@SuppressWarnings("FieldCanBeLocal")
	private static Object outgoingCallLocker = new Object();
	@SuppressWarnings("FieldCanBeLocal")
	private static Object incomingCallLocker = new Object();

	
	public static String getIncomingCall(){
		synchronized(incomingCallLocker){
			return incomingCall;
		}
	}
	
	public static String getOutgoingCall(){
		synchronized(outgoingCallLocker){
			return outgoingCall;
		}
	}
	
	/**
	 * Both locks are held so that a reader never sees the new incoming number next to an old
	 * outgoing one.
	 */
	public static void setIncomingCall(String incomingCallNumber){
		synchronized(incomingCallLocker){
			synchronized(outgoingCallLocker){
				incomingCall = incomingCallNumber;
				outgoingCall = "";
			}
		}
		
	}
	
	/**
	 * Mirror of setIncomingCall: it stores the outgoing number and clears the incoming one under
	 * both locks.
	 */
	public static void setOutgoingCall(String outgoingCallNumber){
		synchronized(outgoingCallLocker){
			synchronized(incomingCallLocker){
				outgoingCall = outgoingCallNumber;
				incomingCall = "";
			}
		}
	}


	public static boolean getIsRunning(){
		synchronized (isRunningLocker) {
			return isRunning;
		}
	}
	
	public static void setIsRunning(boolean isRunningState){
		synchronized (isRunningLocker) {
			isRunning = isRunningState;
		}
	}

	/**
	 * Honours the "recording_calls" setting (default true) and the running flag. startForcebly
	 * skips both checks.
	 */
	public static void start(Context context){
		LOG.info("start service");
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean startEnabled = sharedPrefs.getBoolean("recording_calls", true);
		if (!startEnabled)
		{
			LOG.info("service is not enabled");
			return;
		}
		
		if (getIsRunning()){
			LOG.info("already running");
			return;
		}
		startForcebly(context);
	}

	public static void startForcebly(Context context){
		// startService returns null when the service cannot be found, and the user is then shown a
		// toast.
		ComponentName result = context.startService(new Intent(context, CallRecorderService.class));
		if (result == null){
			LOG.info("Could not start service");
			Toast.makeText(context, "Could not start service", Toast.LENGTH_SHORT).show();
		}
	}

	public static void stop(Context context)
	{
		LOG.info("stop service");
		// A null context returns after logging and stops nothing.
		if (context == null) {
			return;
		}
		if (!context.stopService(new Intent(context, CallRecorderService.class))){
			LOG.info("Could not stop service");
			Toast.makeText(context, "Could not stop service", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * notifyForcebly posts the working-service notification even when that notification's own
	 * enabled check would refuse it. A false state cancels it by id.
	 */
	public static void setWorkingServiceNotification(boolean state, Context context)
	{
		if (state)
		{
			NotificationService notificationService = new NotificationService(context);
			notificationService.notifyForcebly(new WorkingServiceNotification(context));
		}
		else
		{
			NotificationService notificationService = new NotificationService(context);
			notificationService.cancel(WorkingServiceNotification.Id);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.info("Received start id " + startId + ": " + intent);
        ExceptionHandler.SetErrorHandler();
        if (!start()) {
        	stopSelf(startId);
        	return START_NOT_STICKY;
        }
        return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		LOG.info("onDestroy");
		// Cleared first, so a delayed startRecording that still fires finds the service not
		// running and returns without recording.
		setIsRunning(false);
		if (notificationService != null)
			notificationService.cancel(WorkingServiceNotification.Id);
		if (telephonyManager != null){
			// LISTEN_NONE unregisters the call state listener.
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		telephonyManager = null;
		callStateListener = null;
		if (recorder != null)
			recorder.clear();
		recorder = null;
		notificationService = null;
	}

	private boolean start(){
		LOG.info("adding a listener to the telephonyManager");
		notificationService = new NotificationService(this);
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null){
			LOG.info("could not get TELEPHONY_SERVICE");
			return false;
		}
		setIsRunning(true);
		notificationService.notify(new WorkingServiceNotification(this));
		callStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				LOG.info("onCallStateChanged (" + state + "), incoming number: " + incomingNumber);
				
				switch (state){
				case TelephonyManager.CALL_STATE_IDLE:
					// A call that ends before the recording delay passes is therefore never
					// recorded.
					handler.removeCallbacksAndMessages(null);
					stopRecordingAsync();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
			        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CallRecorderService.this);
			        // The delay is stored in seconds as a string. For example, "3" posts the start
			        // 3000 ms later, and an unparsable value is reset to 0.
			        int recordingDelay = Helpers.getIntegerFromSettings(sharedPrefs, "recording_delay", 0);
					startRecordingWithDelayAsync(recordingDelay*1000);
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// isRecordingDisabledChecks treats a call as incoming whenever this number is
					// non-empty.
					setIncomingCall(incomingNumber);
					break;
				}
			};
		};
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		LOG.info("added the listener to the telephonyManager");
		return true;
	}

	private void startRecordingWithDelayAsync(int milliseconds)
	{
		try
		{
			// A failure to post is logged and stored as an error entry, and no recording starts
			// for that call.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startRecording();
				}
			}, milliseconds);
		}
		catch (IllegalArgumentException e)
		{
			LOG.error("sleep - incorrect missiseconds interval.", e);
			Helpers.raiseErrorInfo(this, R.string.error_wrong_delay_interval, e);
		}
	}

	private void startRecording()
	{
		// Any earlier recorder is cleared before the checks, so a suppressed call leaves recorder
		// null and stopRecording then does nothing.
		if (recorder != null)
		{
			recorder.clear();
			recorder = null;
		}
		
		if (!getIsRunning())
			return;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (isRecordingDisabledChecks(sharedPrefs, audioManager))
		{
			LOG.info("recording is suppressed");
			return;
		}
	        
        preCallRecordingOperations(sharedPrefs, audioManager);

		recorder = new Recorder(this);
		notificationService.notify(new RecordingNotification(this));
		recorder.start();
	}

	/**
	 * Returns true when this call must not be recorded. Checks run in order: wired headset, then
	 * Bluetooth A2DP or SCO (both on by default), then call direction (off by default). For
	 * example, with default settings and headphones plugged in, recording is skipped whatever the
	 * direction. The direction checks run only when neither audio check applies.
	 */
	public boolean isRecordingDisabledChecks(SharedPreferences sharedPrefs, AudioManager audioManager)
	{
		boolean disable = false;
		
        if (sharedPrefs.getBoolean("disable_record_when_headphones_on", true)
        		&& audioManager != null && audioManager.isWiredHeadsetOn())
        {
        	LOG.info("recording is disabled when headphones on");
        	disable = true;
        }
        else if (sharedPrefs.getBoolean("disable_record_when_bluetooth_on", true)
        		&& audioManager != null && (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()))
        {
        	LOG.info("recording is disabled when bluetooth on");
        	disable = true;
        }
        else
        {
	        boolean isIncoming = !"".equals(getIncomingCall());
	        if (sharedPrefs.getBoolean("disable_record_for_incoming_calls", false) && isIncoming) {
	        	LOG.info("recording is disabled for incoming calls");
	        	disable = true;
	        }
	        else if (sharedPrefs.getBoolean("disable_record_for_outgoing_calls", false) && !isIncoming) {
	        	LOG.info("recording is disabled for outgoing calls");
	        	disable = true;
	        }
        }
		return disable;
	}
	
	/**
	 * Turns on the speakerphone when "turn_speakers_on" is set and an AudioManager is available.
	 */
	private void preCallRecordingOperations(SharedPreferences sharedPrefs, AudioManager audioManager)
	{
        if (sharedPrefs.getBoolean("turn_speakers_on", false)){
        	if (audioManager != null)
        	{
        		LOG.info("turning speaker on");
        		audioManager.setSpeakerphoneOn (true);
        	}
        }
	}

	/**
	 * Thread.run() is called directly rather than start(), so stopRecording executes synchronously
	 * on the thread delivering the call state.
	 */
	private void stopRecordingAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				stopRecording();
			}
		}).run();
	}

	/**
	 * Does nothing when no recorder exists, for example when recording was suppressed. Observers
	 * of RECORDS_CONTENT_URI are notified after stop() so that record lists reload. The follow-up
	 * notification carries the recorder's last message whether or not recording succeeded.
	 */
	private void stopRecording() {
		if (recorder != null)
		{
			notificationService.cancel(RecordingNotification.Id);
			recorder.stop();
			getContentResolver().notifyChange(GalaxyCallRecorder.RECORDS_CONTENT_URI, null);

			if (recorder.isRecordedSyccessfully()){
				NewRecordNotification n = new NewRecordNotification(this, recorder.getLastRecordingMessage());
				notificationService.notify(n);
			}
			else {
				NotRecordedNotification n = new NotRecordedNotification(this, recorder.getLastRecordingMessage());
				notificationService.notify(n);
			}
		}
	}
}
