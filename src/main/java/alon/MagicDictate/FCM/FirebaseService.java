/*
 * Receives push messages that deliver finished transcriptions. Each one is stored in Realm and
 * linked to its recording, the stored total time is updated, open screens are told to refresh, and
 * a notification is shown. Token refreshes are forwarded to the server only while
 * PreferenceManager reports the user active. The steps in onMessageReceived run in a fixed order
 * inside one try block, so a malformed message stops at the first bad field and the later steps
 * are skipped.
 */
package alon.MagicDictate.FCM;

import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.Models.TranscribeFile;
import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.RequestHandler;
import alon.MagicDictate.StoreRoom.URLs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseService extends FirebaseMessagingService {

    final String TAG = "FirebaseService";

    @Override
    public void onNewToken(final String token) {
        Log.i(TAG, "Refreshed token: " + token);
        // The upload is skipped while the user is not active; in that case the token is only
        // logged.
        if (token != null)
        {
            if(PreferenceManager.getInstance(getApplicationContext()).isUserActive())
            {
                uploadTokenToServer(token);
            }

        }
    }

    /**
     * Posts deviceToken, the stored user token and userID as form parameters through the shared
     * Volley queue. Success and failure are only logged, with no retry.
     */
    public void uploadTokenToServer(final String token)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URLs.TOKEN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, error + "");

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("deviceToken", token);
                params.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());
                params.put("userID", PreferenceManager.getInstance(getApplicationContext()).getUserID()+"");

                return params;
            }

        };

        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);



    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

                // The FCM data map becomes a flat JSON object; transcribeObject is itself a JSON
                // string and is parsed a second time below.
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                Log.i(TAG, "Message JSON " + jsonObject);




                // title, text, time, transcribeObject and later duration are all required. A
                // missing key throws, and the catch below only logs it.
                String title = jsonObject.getString("title");
                String text = jsonObject.getString("text");
                Long time_stamp = jsonObject.getLong("time");
                JSONObject transcribeFile_j = new JSONObject(jsonObject.getString("transcribeObject"));
                final TranscribeFile transcribeFile = new TranscribeFile(
                        transcribeFile_j.getInt("ID"), transcribeFile_j.getInt("userID"), transcribeFile_j.getString("text"), transcribeFile_j.getLong("time"), transcribeFile_j.getString("display_name"), transcribeFile_j.getInt("file_id"));

                // executeTransaction runs synchronously, so the data is written before the
                // broadcast below is sent. The instance is closed once it has written.
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Delete-then-insert replaces any stored transcription with the same ID,
                        // so a repeated message leaves one copy holding the newest fields.
                        TranscribeFile storedTranscribeFile = realm.where(TranscribeFile.class).equalTo("ID", transcribeFile.getID()).findFirst();
                        if(storedTranscribeFile == null)
                        {
                            realm.insert(transcribeFile);
                        }else
                        {
                            storedTranscribeFile.deleteFromRealm();
                            realm.insert(transcribeFile);
                        }

                        // The recording whose ID equals file_id gets this transcription's ID set
                        // on it. If no such recording is stored, the transcription is kept without
                        // a link.
                        RecordedFile recordedFile = realm.where(RecordedFile.class).equalTo("ID", transcribeFile.getFile_id()).findFirst();
                        if(recordedFile != null)
                        {
                            recordedFile.setTranscribe_name(transcribeFile.getID());
                        }
                    }
                });
                realm.close();

                // Read after the Realm write, so a message without duration leaves the
                // transcription stored but sends no broadcast or notification.
                PreferenceManager.getInstance(getApplicationContext()).setTotalTime(jsonObject.getLong("duration"));

                // Sent only after the write and close, so receivers of UPDATE_VIEW_BROADCAST read
                // the new data.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("UPDATE_VIEW_BROADCAST"));

                notificationDialog(title, text, time_stamp, transcribeFile.getText(), transcribeFile.getID());



        } catch (Exception e) {
            Log.i(TAG, "Exception " + e);
        }


    }


    /**
     * Builds and posts a notification, keyed by transcription ID, that opens MainActivity carrying
     * the text.
     */
    private void notificationDialog(String title, String text, Long time_stamp, String transcribeText, int id)
    {
        NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and the ID alon.MagicDictate must match the
        // builder's channel below. The vibration pattern alternates wait and vibrate times in ms:
        // start at once, vibrate 1 s, pause 0.5 s, vibrate 1 s.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel=new NotificationChannel("alon.MagicDictate",getString(R.string.app_name),NotificationManager.IMPORTANCE_MAX);
            notificationChannel.setDescription("Notification from "+getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Log.i("MainActivity", "putting - "+transcribeText);
        Bundle bundle = new Bundle();
        bundle.putString("transcribeText", transcribeText);
        bundle.putString("case", "open_transcribe_view");
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtras(bundle);

        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and receives
        // the intent instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // the transcription ID is the request code, so each notification keeps its own extras
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "alon.MagicDictate");
        // setWhen uses the message's time value as the shown timestamp, in milliseconds since the
        // epoch.
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(time_stamp).setSmallIcon(R.mipmap.app_icon).setTicker(getString(R.string.app_name)).setPriority(Notification.PRIORITY_MAX).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).setContentInfo(getString(R.string.app_name));

        // Because the transcription ID is the notification ID, a repeat for the same transcription
        // replaces its earlier notification instead of adding another.
        notificationManager.notify(id, builder.build());

    }
}
