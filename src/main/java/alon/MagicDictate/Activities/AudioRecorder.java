/*
 * Records microphone audio as a started service. onStartCommand first posts an ongoing
 * notification, then sets up a MediaRecorder that writes an AAC file under the recordings
 * directory. It also starts a one-second timer that broadcasts the elapsed time as mm:ss through
 * LocalBroadcastManager. The recorder, timer, file path, running flag and elapsed time live in
 * static fields, so the static stopRecordingService can be called with any Context to stop the
 * timer, stop and release the recorder, and cancel the notification. getFileName returns the path
 * of the latest recording once startRecording has set it.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.Constants;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.Utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorder extends Service {

    static final String TAG = "AudioRecorder";
    /**
     * The instance start path and the static stop path both use this recorder. stopRecording sets
     * it to null after releasing it, so a second stop call finds no recorder and ends in the
     * failure branch with the failure toast.
     */
    private static MediaRecorder mRecorder;
    /**
     * Set in startRecording before prepare, and left as it is after a stop, so getFileName still
     * returns the last file's path.
     */
    private static String mFileName;
    private static Timer timer;

    /**
     * True from the first line of startRecording until stopRecording or onDestroy clears it, even
     * when prepare or start then fails.
     */
    public static Boolean isRecordingGoing = false;
    /**
     * Elapsed milliseconds, raised by 1000 on each timer tick and reset to 0 only when a timer is
     * cancelled in stopRecording.
     */
    public static Long recordingTime = 0L;
    /**
     * The same id is used by notify in notificationDialog and by cancel in stopRecordingService,
     * so the cancel removes exactly the notification this service posted.
     */
    static final int notification_id = 10;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "onStartCommand - called");

        // The notification is posted before recording begins, so if startRecording fails at once,
        // its stop path cancels a notification that already exists.
        notificationDialog();
        startRecording();

        // With START_STICKY the system may recreate the service after killing it and call
        // onStartCommand again with a null intent. This method ignores the intent, so that call
        // posts the notification and starts a new recording file.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Static, so a screen can stop recording with only a Context. The recorder is stopped before
     * the notification is cancelled. This method stops the recorder and cancels the notification,
     * and the failure path in startRecording also calls stopSelf.
     */
    public static void stopRecordingService(Context context) {
        stopRecording(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel( notification_id);
    }

    public static String getFileName() {
        return mFileName;
    }

    private static void stopRecording(Context context) {
        try {
            // The timer is null before any recording has started. Cancelling it ends the
            // once-a-second broadcasts, and the count restarts from 0 on the next recording.
            if(timer != null) {
                timer.cancel();
                recordingTime = 0L;
            }

            isRecordingGoing = false;
            // If prepare or start never succeeded, stop throws; the catch below then releases the
            // recorder. If the recorder is already null, stop throws a NullPointerException and
            // the catch only shows the toast.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            Toast.makeText(context, "Recording saved at location " + mFileName,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong. Can not save the recording.",
                    Toast.LENGTH_SHORT).show();

            Utility.handleException(e, TAG);
            // A recorder whose stop failed still holds the microphone until it is released.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy - called");
        isRecordingGoing = false;
    }


    /**
     * MediaRecorder needs its calls in this order: audio source, then output format, then output
     * file and encoder, then prepare, then start. Moving the format call after setOutputFile or
     * setAudioEncoder makes those calls throw.
     */
    private void startRecording() {
        isRecordingGoing = true;
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        // The timer starts before prepare, so ticks begin even if recording then fails; the
        // failure path below cancels it through stopRecording.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                recordingTime+=1000;
                // Worked example: at 65000 ms, 65000 / 1000 gives 65 in long division before
                // floor, so seconds are 65 % 60 = 5 and minutes are 65 / 60 = 1, and the broadcast
                // reads "01:05". Minutes are not capped, so 100 minutes gives "100:00".
                long secondsRounded = (long) Math.floor(recordingTime / 1000) % 60;
                long minutesRounded = (long)  Math.floor(recordingTime / 1000) / 60;

                String secondsRoundedStr;
                String minutesRoundedStr;

                if(secondsRounded <= 9) {
                    secondsRoundedStr = ("0" + secondsRounded);
                } else {
                    secondsRoundedStr = String.valueOf(secondsRounded);
                }

                if(minutesRounded <= 9) {
                    minutesRoundedStr = ("0" + minutesRounded);
                } else {
                    minutesRoundedStr = String.valueOf(minutesRounded);
                }

                Intent intent = new Intent("RECORDING_TIME_BROADCAST");
                intent.putExtra("time", (minutesRoundedStr + ":" + secondsRoundedStr));

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        };
        // A zero delay runs the first tick at once, so the first broadcast already reads "00:01".
        timer.scheduleAtFixedRate(timerTask, 0, 1000);

        File targetDirectory = new File(Constants.MEMORY_LOCATION_RECORDING_FILES);

        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        // The name joins the stored user id and a time stamp from Store. The recording directory
        // is created first, because setOutputFile and prepare need an existing folder.
        String fileName = "recording_";
        fileName += PreferenceManager.getInstance(getApplicationContext()).getUserID();
        fileName += "_";
        fileName += Store.getTimeForFileName();
        fileName += ".aac";

        mFileName = Constants.MEMORY_LOCATION_RECORDING_FILES + fileName;
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // IOException and RuntimeException are both caught, because prepare can fail on file
        // access and start can throw IllegalStateException. The failure path stops the timer and
        // recorder, cancels the notification, shows the failure toast and ends the service.
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Nothing records, so the timer, the recorder, the notification and the service stop.
            Utility.handleException(e, TAG);
            stopRecordingService(getApplicationContext());
            stopSelf();
        }
    }

    private void notificationDialog() {
        Log.i(TAG, "notificationDialog - called");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String notification_channel_id = "alon.MagicDictate.AudioRecorder";
        NotificationChannel notificationChannel;
        // Android 8.0 and later drop notifications that have no registered channel. Creating a
        // channel that already exists again is allowed, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            notificationChannel = new NotificationChannel(notification_channel_id, getString(R.string.app_name), importance);
            notificationChannel.setDescription("Notification from " + getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The activity flags bring an existing MainActivity to the top instead of stacking a new
        // copy. The random request code with FLAG_UPDATE_CURRENT makes a separate PendingIntent on
        // each call instead of reusing an earlier one.
        PendingIntent p = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notification_channel_id);
        // setAutoCancel is called twice and the later false wins, so tapping the notification
        // leaves it in place. setOngoing keeps it from being swiped away until
        // stopRecordingService cancels it.
        builder.setAutoCancel(true)
                .setDefaults(0)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.app_icon)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("recording")
                .setContentIntent(p);

        notificationManager.notify(notification_id, builder.build());
    }
}
