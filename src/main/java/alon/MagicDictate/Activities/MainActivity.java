/*
 * Runs the app's main screen. The record button toggles the AudioRecorder service using its static
 * isRecordingGoing flag. Stopping captures the length and file name; uploadFile then reads the
 * whole file, Base64-encodes it and posts it with the token, and on success the returned file
 * record is inserted into Realm. On creation the screen replaces the local RecordedFile table with
 * the server's list and forwards a notification intent to TranscribeList; onNewIntent repeats that
 * for a screen already running. Two local broadcasts update the recording clock and the
 * remaining-time label. The Realm instance and receivers set up in onCreate are released in
 * onDestroy.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.Fragments.MainActivityBottomFragment;
import alon.MagicDictate.Interfaces.ItemTouchListener;
import alon.MagicDictate.Interfaces.VolleyRequestListener;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.Dialogs;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.RequestHandler;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.URLs;
import alon.MagicDictate.StoreRoom.Utility;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: records, uploads the recording, and opens the recordings sheet, the
 * transcriptions and the payment screen.
 */
public class MainActivity extends AppCompatActivity {
    final String TAG = "MainActivity";
    /**
     * Request code that onRequestPermissionsResult matches, so it acts only on the answer to the
     * record button's request.
     */
    static final int RECORD_PERMISSION = 1;
    /**
     * Both permissions must be granted before recording. hasPermissions checks each one, and the
     * whole array is requested again if any is missing.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Opened in onCreate and closed in onDestroy. The upload and list-loading callbacks write
     * through this instance on the main thread.
     */
    Realm realm;
    TextView remainingTime, recordingTime;
    Button record;

    /**
     * Shows the "time" extra of each RECORDING_TIME_BROADCAST exactly as sent, so the sender
     * decides its format. stopRecording puts the label back to "00:00".
     */
    BroadcastReceiver recordingTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recordingTime.setText(intent.getStringExtra("time"));
        }
    };

    /**
     * Any UPDATE_VIEW_BROADCAST makes the screen re-read the stored remaining time; the intent's
     * contents are ignored.
     */
    BroadcastReceiver updateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRemainingTime();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        realm = Realm.getDefaultInstance();

        Utility.createAppFolders();

        remainingTime = findViewById(R.id.remainingTime);
        recordingTime = findViewById(R.id.recordingTime);
        record = findViewById(R.id.record);
        // The flag is static on AudioRecorder, so a screen recreated during a recording still
        // shows "Stop", and the next click stops it.
        record.setText(AudioRecorder.isRecordingGoing ? "Stop" : "Record");

        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the service's flag, not the button's label.
                if (AudioRecorder.isRecordingGoing) {
                    stopRecording();
                } else if (hasPermissions()) {
                    startRecording();
                } else {
                    // If the user grants both permissions, recording then starts from
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, RECORD_PERMISSION);
                }
            }
        });

        findViewById(R.id.recordings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecordings();
            }
        });

        findViewById(R.id.transcriptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), TranscribeList.class));
            }
        });

        findViewById(R.id.buyTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Payment.class));
            }
        });

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });

        // These receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them; each is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(recordingTimeReceiver, new IntentFilter("RECORDING_TIME_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateViewReceiver, new IntentFilter("UPDATE_VIEW_BROADCAST"));

        // The server list loads in the background with no loader, while the launch intent is
        // handled right away.
        loadRecordedFilesFromServer();
        openTranscribeView(getIntent());
    }

    /**
     * The push notification opens this screen with CLEAR_TOP | SINGLE_TOP, so a running screen
     * gets its intent here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTranscribeView(intent);
    }

    /**
     * Payment stores the bought time and finishes, so the time is shown again each time this screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showRemainingTime();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingTimeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateViewReceiver);
        // The Realm is closed here, so no write through it may happen after the screen is
        // destroyed.
        realm.close();
        super.onDestroy();
    }

    /**
     * TranscribeList shows the text itself when it gets case and transcribeText.
     */
    private void openTranscribeView(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Comparing from the literal means a missing "case" extra simply skips the forward; any
        // other value is ignored as well.
        if (bundle != null && "open_transcribe_view".equals(bundle.getString("case"))) {
            Intent transcribeList = new Intent(getApplicationContext(), TranscribeList.class);
            // The whole bundle is passed on, so a transcribeText extra reaches TranscribeList
            // unchanged.
            transcribeList.putExtras(bundle);
            startActivity(transcribeList);
        }
    }

    private void showRemainingTime() {
        // The stored time is in milliseconds. For 125000 this gives 125 s and the label "Remaining
        // time 02:05"; minutes are not wrapped into hours, so 3600000 shows "60:00".
        long seconds = PreferenceManager.getInstance(getApplicationContext()).getTotalTime() / 1000;
        remainingTime.setText(String.format("Remaining time %02d:%02d", seconds / 60, seconds % 60));
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            // Returns false at the first permission not granted, so one refusal is enough to block
            // recording.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_PERMISSION) {
            // Both permissions are checked again rather than reading grantResults, so a partial
            // grant shows the toast and starts nothing.
            if (hasPermissions()) {
                startRecording();
            } else {
                Toast.makeText(getApplicationContext(), "The microphone and storage are needed to record", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startRecording() {
        // The label changes at once, without waiting for the service to report that recording
        // began.
        startService(new Intent(getApplicationContext(), AudioRecorder.class));
        record.setText("Stop");
    }

    private void stopRecording() {
        // stopRecordingService resets recordingTime, so the length is read first.
        long duration = AudioRecorder.recordingTime;
        // The file name is also taken before the service is stopped, and both values go to
        // uploadFile.
        String fileName = AudioRecorder.getFileName();
        AudioRecorder.stopRecordingService(getApplicationContext());
        stopService(new Intent(getApplicationContext(), AudioRecorder.class));
        record.setText("Record");
        recordingTime.setText("00:00");
        // The upload starts only after the button and clock have been reset.
        uploadFile(new File(fileName), duration);
    }

    private void uploadFile(File file, long duration) {
        // Form fields: file (the recording as one Base64 string), token, file_name (the name
        // without its folder) and duration in milliseconds.
        Map<String, String> params = new HashMap<>();
        try {
            // NO_WRAP keeps the encoded text free of line breaks inside the form value. The file
            // is held in memory both as bytes and as text.
            params.put("file", Base64.encodeToString(readFile(file), Base64.NO_WRAP));
        } catch (IOException e) {
            Utility.handleException(e, TAG);
            Dialogs.showMessage("The recording could not be read.", MainActivity.this);
            // If the file cannot be read, nothing is sent and no loader is shown.
            return;
        }
        params.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());
        params.put("file_name", file.getName());
        params.put("duration", String.valueOf(duration));

        // The loader is shown here and dismissed by RequestHandler before either callback runs.
        AlertDialog dialog = Dialogs.loader(this, "Uploading the recording");
        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.UPLOAD_FILE, params, dialog, new VolleyRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("message");
                    // Only a response with "error" false stores the returned file; otherwise
                    // showError chooses between re-login and a plain message.
                    if (!jsonObject.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        final RecordedFile recordedFile = toRecordedFile(jsonObject.getJSONObject("file"));
                        // The record built from the server's "file" object is added as a new row;
                        // the audio itself is not kept in Realm.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.insert(recordedFile);
                            }
                        });
                    } else {
                        showError(jsonObject, message);
                    }
                } catch (Exception e) {
                    // Missing keys or bad JSON end up here: the error is only logged, and nothing
                    // is stored or shown.
                    Utility.handleException(e, TAG);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                // Volley failures are turned into a readable message by Store.getErrorMessage.
                Dialogs.showMessage(Store.getErrorMessage(error), MainActivity.this);
            }
        });
    }

    /**
     * Reads in 8192-byte chunks until read returns -1; an empty file gives an empty array.
     */
    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Passes the server's keys ID, file_name, display_file_name, duration and transcribe_name to
     * the constructor. A missing or mistyped key throws JSONException, which the caller's catch
     * logs.
     */
    private static RecordedFile toRecordedFile(JSONObject data) throws JSONException {
        return new RecordedFile(data.getInt("ID"), data.getString("file_name"), data.getString("display_file_name"),
                data.getLong("duration"), data.getInt("transcribe_name"));
    }

    /**
     * Replaces every local RecordedFile with the server's copy, as TranscribeList does for
     * transcriptions. Network failures are silent.
     */
    private void loadRecordedFilesFromServer() {
        Map<String, String> map = new HashMap<>();
        map.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());

        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.LOAD_RECORDED_FILES, map, null, new VolleyRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean("error")) {
                        final JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Every record is parsed before the transaction starts, so one bad entry
                        // throws before anything is deleted and the local table stays as it was.
                        final RecordedFile[] recordedFiles = new RecordedFile[jsonArray.length()];
                        for (int t = 0; t < jsonArray.length(); t++) {
                            recordedFiles[t] = toRecordedFile(jsonArray.getJSONObject(t));
                        }
                        // Delete and insert share one transaction, so the table holds either the
                        // old list or the full new one, never a mix.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.delete(RecordedFile.class);
                                for (RecordedFile recordedFile : recordedFiles) {
                                    realm.insert(recordedFile);
                                }
                            }
                        });
                    } else if (jsonObject.has("shouldLoginAgain")) {
                        // An error without shouldLoginAgain is ignored. With it,
                        // Utility.handleBrokenToken gets the message and the flag.
                        Utility.handleBrokenToken(MainActivity.this, jsonObject.getString("message"), jsonObject.getBoolean("shouldLoginAgain"));
                    }
                } catch (Exception e) {
                    Utility.handleException(e, TAG);
                }
            }

            @Override
            public void onFail(VolleyError error) {

            }
        });
    }

    private void openRecordings() {
        // Only items whose bundle type is "transcribe" act here, sending that item's ID; long
        // clicks do nothing.
        MainActivityBottomFragment bottomFragment = new MainActivityBottomFragment(new ItemTouchListener() {
            @Override
            public void itemClick(Bundle bundle, View view) {
                if (bundle.getString("type").equals("transcribe")) {
                    transcribeFile(bundle.getInt("ID"));
                }
            }

            @Override
            public void itemLongClick() {

            }
        });
        bottomFragment.show(getSupportFragmentManager(), "recordings");
    }

    /**
     * The transcription itself arrives later as a push message (FirebaseService).
     */
    private void transcribeFile(int fileID) {
        // Posts the token and the recording's ID. The server's message is shown whether the
        // request succeeds or fails.
        Map<String, String> map = new HashMap<>();
        map.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());
        map.put("ID", String.valueOf(fileID));

        AlertDialog dialog = Dialogs.loader(this, "Sending the recording for transcription");
        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.TRANSCRIBE_FILE, map, dialog, new VolleyRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("message");
                    if (!jsonObject.getBoolean("error")) {
                        Dialogs.showMessage(message, MainActivity.this);
                    } else {
                        showError(jsonObject, message);
                    }
                } catch (Exception e) {
                    Utility.handleException(e, TAG);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                Dialogs.showMessage(Store.getErrorMessage(error), MainActivity.this);
            }
        });
    }

    /**
     * A response carrying shouldLoginAgain goes to Utility.handleBrokenToken with that flag,
     * whatever its value; any other error shows the message. getBoolean throws JSONException if
     * the flag is not a boolean, and the callers' catch logs it.
     */
    private void showError(JSONObject jsonObject, String message) throws JSONException {
        if (jsonObject.has("shouldLoginAgain"))
            Utility.handleBrokenToken(MainActivity.this, message, jsonObject.getBoolean("shouldLoginAgain"));
        else
            Dialogs.showMessage(message, MainActivity.this);
    }

    /**
     * As VerifyCode's log_out, and a Google account is signed out of Google too.
     */
    private void logOut() {
        // The account type must be read before removeActiveUser, because clearing the preferences
        // would turn it into "" and skip the Google sign-out.
        boolean gmailLogin = PreferenceManager.getInstance(getApplicationContext()).getUserAccountType().trim().equals("gmail_login");
        // This screen finishes before LoginActivity starts. CLEAR_TOP closes any activities above
        // an existing LoginActivity in the task.
        finish();
        PreferenceManager.getInstance(getApplicationContext()).removeActiveUser();
        if (gmailLogin) {
            GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        }
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
