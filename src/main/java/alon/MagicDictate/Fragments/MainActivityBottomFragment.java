/*
 * Shows a bottom sheet that lists the recorded files stored in Realm, highest ID first, and lets
 * the user play, transcribe, delete or rename each one. In onCreate, a Realm query feeds
 * processList, which refills the list the adapter holds and starts downloads for files not yet on
 * the device. A change listener reruns processList whenever those rows change. Row taps come back
 * through the adapter's callback as a Bundle whose "type" picks the action. Playback uses one
 * static MediaPlayer shared by every instance. Delete and rename first post to the server and
 * change Realm only on success, which then refreshes the list through the listener.
 */
package alon.MagicDictate.Fragments;

import alon.MagicDictate.Adapters.BottomFragAdapter;
import alon.MagicDictate.Interfaces.AlertDialogListener;
import alon.MagicDictate.Interfaces.ItemTouchListener;
import alon.MagicDictate.Interfaces.VolleyRequestListener;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.Models.TranscribeFile;
import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.Constants;
import alon.MagicDictate.StoreRoom.Dialogs;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.RequestHandler;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.URLs;
import alon.MagicDictate.StoreRoom.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivityBottomFragment extends BottomSheetDialogFragment {

    /**
     * Unused here: every call asks getContext() or getActivity() instead of reading this field.
     */
    Context context;
    Realm realm;
    /**
     * Kept as a field so onDestroy can detach the change listener added in onCreate.
     */
    RealmResults<RecordedFile> realmResults;
    /**
     * The adapter holds this list, so processList clears and refills it in place rather than
     * replacing it.
     */
    ArrayList<RecordedFile> recordedFileArrayList;
    RecyclerView recView;
    BottomFragAdapter adapter;
    final String TAG = "BottomFragment";
    ItemTouchListener touchListener;
    /**
     * Play or pause icon of the row most recently tapped with a view; callbacks flip it between
     * play_icon and mediviewer_pause.
     */
    ImageView mediaControl;
    int paid = 0;
    /**
     * Static, so the player and its loaded file outlive any one sheet and are read by
     * isMediaRunning from outside.
     */
    static MediaPlayer mediaPlayer;
    /**
     * Name of the file last loaded into mediaPlayer. It is null until the first onCreate, and is
     * set to "" by onCreate and by onPause after a release.
     */
    static String current_playing_file;

    /**
     * Returns false both when no player exists, for example after onPause released it, and when
     * the loaded file is paused.
     */
    public static boolean isMediaRunning(){
        if(mediaPlayer != null)
            return mediaPlayer.isPlaying();
        else
            return false;
    }

    public static String getCurrentFile(){
        return current_playing_file;
    }

    /**
     * The listener kept here receives the transcribe request once the user confirms it.
     */
    public MainActivityBottomFragment(ItemTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * The system recreates a shown sheet with this after a rotation or a process restore. Such a
     * sheet has no listener from the main screen to transcribe with, so it closes.
     */
    public MainActivityBottomFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dismiss() does not return early, so the rest of onCreate still builds the adapter and
        // the Realm query.
        if(touchListener == null) dismiss();

        realm = Realm.getDefaultInstance();
        // Clearing the name means a file left paused by an earlier sheet is not resumed; tapping
        // it goes through playSound, which releases the old player first.
        current_playing_file = "";

        recordedFileArrayList = new ArrayList<>();
        // The adapter sends every row action here, keyed by the Bundle's "type" string:
        // play_media, transcribe, delete or re_name.
        adapter = new BottomFragAdapter(recordedFileArrayList, new ItemTouchListener() {
            @Override
            public void itemClick(final Bundle bundle, View view) {

                Log.i(TAG,"itemClick");

                // Resetting the previous row's icon before taking the new view means at most one
                // row shows the pause icon.
                if(mediaControl != null) mediaControl.setImageResource(R.drawable.play_icon);

                if(bundle != null) {
                    // A null view keeps the earlier mediaControl, so the icon updates below still
                    // affect the last tapped row.
                    if(view != null) mediaControl = (ImageView) view;

                    if (bundle.getString("type").equals("play_media")) {

                        final String fileName = bundle.getString("file");
                        // Tapping the loaded file toggles it. For example, a tap at position 3
                        // while it plays pauses it and clears playing_position; a second tap
                        // resumes from the same spot and sets playing_position back to 3.
                        if(current_playing_file != null && current_playing_file.trim().equals(fileName)){
                            if(mediaPlayer != null){
                                if(mediaPlayer.isPlaying()){
                                    // Playing_position takes this same value on every path that
                                    // stops or fails playback, so the adapter can redraw the rows
                                    // without a playing row.
                                    adapter.playing_position = -9;
                                    adapter.notifyDataSetChanged();
                                    mediaPlayer.pause();
                                    mediaControl.setImageResource(R.drawable.play_icon);
                                }
                                else {
                                    mediaControl.setImageResource(R.drawable.mviewer_pause);
                                    mediaPlayer.start();
                                    adapter.playing_position = bundle.getInt("position");
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else {
                            // Only files already in local storage can play; a missing one shows a
                            // toast, clears the playing row and leaves the loaded file as it is.
                            final File file = new File(Constants.MEMORY_LOCATION_RECORDING_FILES + fileName);
                            if (file.exists()) {
                                // The pause icon is set later, in onPrepared, once the async
                                // prepare in playSound finishes, not at this point.
                                playSound(file);
                                adapter.playing_position = bundle.getInt("position");
                                adapter.notifyDataSetChanged();
                                current_playing_file = fileName;
                            }
                            else {
                                adapter.playing_position = -9;
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getContext(), "File is not downloaded", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                    else if (bundle.getString("type").equals("transcribe")) {

                        // Transcribe, delete and rename all pause playback before opening their
                        // dialog and reset the icon and playing row.
                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                            mediaPlayer.pause();
                            mediaControl.setImageResource(R.drawable.play_icon);
                            adapter.playing_position = -9;
                            adapter.notifyDataSetChanged();
                        }
                        Dialogs.showMessageWithOptions(getActivity(), "You really want to Transcribe?", "YES", "NO", new AlertDialogListener() {
                            @Override
                            public void negativeButtonListener(DialogInterface di) {
                                di.dismiss();
                            }

                            @Override
                            public void positiveButtonListener(DialogInterface di) {
                                // The sheet is dismissed before the original Bundle is handed on;
                                // the view passed is null because the receiver is outside this
                                // list.
                                dismiss();
                                touchListener.itemClick(bundle, null);
                            }
                        });
                    }
                    else if (bundle.getString("type").equals("delete")) {

                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                            mediaPlayer.pause();
                            mediaControl.setImageResource(R.drawable.play_icon);
                            adapter.playing_position = -9;
                            adapter.notifyDataSetChanged();
                        }
                        Dialogs.showMessageWithOptions(getActivity(), "Delete this file ?", "YES", "NO", new AlertDialogListener() {
                            @Override
                            public void negativeButtonListener(DialogInterface di) {
                                di.dismiss();
                            }

                            @Override
                            public void positiveButtonListener(DialogInterface di) {
                                // Clears the adapter's selected row. The local file and Realm row
                                // are removed only after the server confirms the delete.
                                adapter.selectedRow = -99;
                                adapter.notifyDataSetChanged();
                                executeDeleteRequest(bundle.getInt("ID"), bundle.getString("file"));
                            }
                        });
                    }
                    else if (bundle.getString("type").equals("re_name")) {

                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                            mediaPlayer.pause();
                            mediaControl.setImageResource(R.drawable.play_icon);
                            adapter.playing_position = -9;
                            adapter.notifyDataSetChanged();
                        }
                        // Rename reads "file_name" from the Bundle for the old name shown in the
                        // dialog, while delete uses the "file" key.
                        showNameChangeDialog(bundle.getInt("ID"), bundle.getString("file_name"));
                    }
                }
            }

            @Override
            public void itemLongClick() {

            }
        });

        realmResults = realm.where(RecordedFile.class).sort("ID", Sort.DESCENDING).findAll();
        processList(realmResults);
        realmResults.addChangeListener(new RealmChangeListener<RealmResults<RecordedFile>>() {
            @Override
            public void onChange(RealmResults<RecordedFile> recordedFiles) {
                processList(recordedFiles);
            }
        });
    }

    /**
     * Builds a custom rename dialog on a transparent window and shows it before the buttons are
     * wired.
     */
    private void showNameChangeDialog(final int recordID, String oldName) {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.re_name_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        TextView message = dialogView.findViewById(R.id.message);
        message.setText("Old file name is "+oldName);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        final EditText name = dialogView.findViewById(R.id.name);
        name.setTextColor(getResources().getColor(R.color.white));

        Button cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button change = dialogView.findViewById(R.id.change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blank or whitespace-only input keeps the dialog open and shows an error.
                // Otherwise the trimmed text is sent, so "  memo " becomes "memo".
                if (name.getText().toString().trim().isEmpty()) {
                    name.setError("Please enter name");
                    name.requestFocus();
                }
                else {
                    adapter.selectedRow = -9;
                    adapter.notifyDataSetChanged();

                    alertDialog.dismiss();

                    executeChangeNameRequest(recordID, name.getText().toString().trim());
                }
            }
        });

    }

    /**
     * Posts token, new_name and recordID to the CHANGE_NAME endpoint with a loader dialog. The
     * name is changed locally only after the server reports success.
     */
    private void executeChangeNameRequest(final int recordID, final String new_name) {

        Map<String, String> map = new HashMap<>();
        map.put("token", PreferenceManager.getInstance(getContext()).getUserToken());
        map.put("new_name", new_name);
        map.put("recordID", String.valueOf(recordID));

        AlertDialog loader = Dialogs.loader(getActivity(), "Changing name");

        RequestHandler.getInstance(getContext()).executeRequest(URLs.CHANGE_NAME, map, loader, new VolleyRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // The response must be JSON with a "message" string and an "error" boolean; a
                    // missing key or bad JSON throws and falls to handleException.
                    String message = obj.getString("message");

                    if(!obj.getBoolean("error")) {

                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                        // Both the RecordedFile and the TranscribeFile with the same ID take the
                        // new name in one transaction. Either may be absent; a RecordedFile change
                        // also fires the list listener.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {

                                RecordedFile file = realm.where(RecordedFile.class).equalTo("ID", recordID).findFirst();
                                if(file != null) file.setDisplay_file_name(new_name);
                                TranscribeFile f = realm.where(TranscribeFile.class).equalTo("ID", recordID).findFirst();
                                if(f != null) f.setDisplay_name(new_name);
                            }
                        });
                    }
                    else {
                        // If "shouldLoginAgain" is present, its boolean goes to handleBrokenToken
                        // with the message; otherwise the message is shown plainly.
                        if(obj.has("shouldLoginAgain")) Utility.handleBrokenToken(getActivity(), message, obj.getBoolean("shouldLoginAgain"));
                        else Dialogs.showMessage(message, getActivity());
                    }
                }
                catch (Exception e) { Utility.handleException(e, TAG); }
            }

            @Override
            public void onFail(VolleyError volleyError) {
                Dialogs.showMessage(Store.getErrorMessage(volleyError), getActivity());
            }
        });

    }

    /**
     * Asks the server to delete file_id. On success it removes the local audio file, then the
     * Realm row, and the row's removal refreshes the list through the change listener.
     */
    private void executeDeleteRequest(final int file_id, final String file_name) {

        final Map<String, String> map = new HashMap<>();
        map.put("token", PreferenceManager.getInstance(getContext()).getUserToken());
        map.put("file_id", String.valueOf(file_id));

        final AlertDialog loader = Dialogs.loader(getActivity(), "deleting file");

        RequestHandler.getInstance(getContext()).executeRequest(URLs.DELETE_RECORDED_FILE, map, loader, new VolleyRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);

                    String message = obj.getString("message");
                    if(!obj.getBoolean("error")) {

                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                        File file = new File(Constants.MEMORY_LOCATION_RECORDING_FILES + file_name);
                        // The boolean from delete() is not checked, so a file that cannot be
                        // removed is left on disk without notice.
                        if (file.exists())  file.delete();

                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {

                                RecordedFile recordedFile = realm.where(RecordedFile.class).equalTo("ID", file_id).findFirst();
                                if(recordedFile != null) recordedFile.deleteFromRealm();
                            }
                        });
                    }
                    else {
                        if(obj.has("shouldLoginAgain")) Utility.handleBrokenToken(getActivity(), message, obj.getBoolean("shouldLoginAgain"));
                        else Dialogs.showMessage(message, getActivity());
                    }
                }
                catch (Exception e) { Utility.handleException(e, TAG); }
            }

            @Override
            public void onFail(VolleyError volleyError) {
                Dialogs.showMessage(Store.getErrorMessage(volleyError), getActivity());
            }
        });

    }

    /**
     * Rebuilds the whole list on every change rather than patching it. Each pass calls
     * downloadFile again for any file still missing locally, so repeated changes can repeat those
     * calls.
     */
    private void processList(RealmResults<RecordedFile> recordedFiles) {

        recordedFileArrayList.clear();
        // A null argument leaves the list empty, and the adapter is still notified so the rows
        // clear.
        if(recordedFiles != null){
            for (RecordedFile file : recordedFiles) {

                recordedFileArrayList.add(file);
                if (!Utility.isFileExitsInMemory(file.getFile_name())) {
                    Utility.downloadFile(file.getFile_name(), getContext());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void playSound(File file) {

        // The earlier player, playing or paused, is released here before a new one is created.
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Audio goes to the music stream. prepareAsync returns at once, and the file starts only
        // in onPrepared.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(getContext(), Uri.fromFile(file));
            mediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            Utility.handleException(e,TAG);

            adapter.playing_position = -9;
            adapter.notifyDataSetChanged();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();

                if(mediaControl != null) mediaControl.setImageResource(R.drawable.mviewer_pause);

            }
        });

        // Returning false from onError makes MediaPlayer also call the completion listener, which
        // resets the icon and playing row as well.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                adapter.playing_position = -9;
                adapter.notifyDataSetChanged();

                Toast.makeText(getContext(), "Opps. Can not play this file.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                // The icon and playing row are reset only when a row view is known.
                // current_playing_file keeps its name, so the next tap on that file replays it
                // from the start without reloading.
                if(mediaControl != null) {
                    mediaControl.setImageResource(R.drawable.play_icon);

                    adapter.playing_position = -9;
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onPause() {
        // Stops audio when the sheet is paused so it does not keep playing behind other screens.
        // The released file is no longer loaded, so the next tap on it plays it again.
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            current_playing_file = "";
        }
        // The icon resets to play even when nothing was playing, matching a player that is paused
        // or gone.
        if(mediaControl != null) {
            mediaControl.setImageResource(R.drawable.play_icon);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A sheet that is gone no longer follows Realm: its list has no context to download into.
        realmResults.removeAllChangeListeners();
        realm.close();
        super.onDestroy();
    }

    /**
     * Inflates the list layout and attaches the adapter built in onCreate; the null check covers a
     * view created without it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main_activity_bottom_fragment, container, false);

        recView = view.findViewById(R.id.recView);
        // Rows stack vertically in the same order as the Realm query, highest ID first.
        recView.setLayoutManager(new LinearLayoutManager(getContext()));
        if(adapter != null) {
            recView.setAdapter(adapter);
        }
        return view;
    }
}
