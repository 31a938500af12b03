/*
 * Shows the user's transcriptions as a list backed by the local Realm table of TranscribeFile
 * rows, and keeps that table in step with the server. onCreate wires an adapter over an ArrayList
 * and fills it from a Realm query sorted by ID, newest first. It then registers a change listener,
 * so every later write to the table, whether from the server load, a delete or a rename, reaches
 * the adapter through processList. Delete and rename start from the adapter's item callback and go
 * through a dialog, then a server request. A matching local Realm change follows only when the
 * reply's "error" field is false. The Realm instance opened in onCreate is shared by all these
 * callbacks and closed in onDestroy.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.Adapters.TranscribedListAdapter;
import alon.MagicDictate.Interfaces.AlertDialogListener;
import alon.MagicDictate.Interfaces.ItemTouchListener;
import alon.MagicDictate.Interfaces.VolleyRequestListener;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.Models.TranscribeFile;
import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.Dialogs;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.RequestHandler;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.URLs;
import alon.MagicDictate.StoreRoom.Utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranscribeList extends AppCompatActivity {
    Realm realm;
    RecyclerView recView;
    /**
     * The same list instance is handed to the adapter once; processList refills it in place
     * instead of replacing it.
     */
    ArrayList<TranscribeFile> transcribeFileArrayList;
    TranscribedListAdapter adapter;
    /**
     * Kept as a field so the change listener registered on it in onCreate can be removed in
     * onDestroy.
     */
    RealmResults<TranscribeFile> realmResults;
    final String TAG = "TranscribeList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transcribe_list);
        realm = Realm.getDefaultInstance();
        getSupportActionBar().hide();

        //open the transcribe text view directly if requested by the intent
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // A "case" extra equal to "open_transcribe_view" forwards the "transcribeText" extra
            // to ViewTranscribeText under the key "data", which is the key that activity reads.
            // The rest of onCreate still runs, so this list sits beneath the opened text view.
            if (bundle.containsKey("case") && bundle.getString("case").trim().equals("open_transcribe_view")) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("data", bundle.getString("transcribeText"));
                Intent intent = new Intent(getApplicationContext(), ViewTranscribeText.class);
                intent.putExtras(bundle2);
                startActivity(intent);
            }
        }

        transcribeFileArrayList = new ArrayList<>();
        // The adapter reports taps through a Bundle whose "type" chooses the action. "delete" asks
        // for confirmation before deleting record "ID", and "re_name" opens the rename dialog with
        // "ID", "file_name" and "file_id". Any other type does nothing.
        adapter = new TranscribedListAdapter(transcribeFileArrayList, new ItemTouchListener() {
            @Override
            public void itemClick(final Bundle bundle, View view) {
                if (bundle.getString("type").equals("delete"))
                    Dialogs.showMessageWithOptions(TranscribeList.this, "Delete this file ?", "YES", "NO", new AlertDialogListener() {
                        @Override
                        public void positiveButtonListener(DialogInterface dialog) {
                            // The selection value is changed and the list redrawn before the
                            // request is sent, so the screen changes at once, before any server
                            // answer arrives.
                            adapter.selectedRow = -9;
                            adapter.notifyDataSetChanged();
                            executeDeleteRequest(bundle.getInt("ID"), bundle.getString("file"));
                        }

                        @Override
                        public void negativeButtonListener(DialogInterface dialog) {
                            // Declining only closes the dialog; no request is sent.
                            dialog.dismiss();
                        }
                    });
                else if (bundle.getString("type").trim().equals("re_name"))
                    showNameChangeDialog(bundle.getInt("ID"), bundle.getString("file_name"), bundle.getInt("file_id"));
            }

            @Override
            public void itemLongClick() {

            }
        });

        //show previously stored data
        realmResults = realm.where(TranscribeFile.class).sort("ID", Sort.DESCENDING).findAll();
        // The first fill shows what was stored locally, before the server load below can answer.
        processList(realmResults);
        //listen for data changes
        realmResults.addChangeListener(new RealmChangeListener<RealmResults<TranscribeFile>>() {
            @Override
            public void onChange(RealmResults<TranscribeFile> object) {
                // Realm calls this after each committed write to TranscribeFile, so the delete,
                // rename and reload transactions all refresh the list here without calling the
                // adapter themselves.
                processList(object);
            }
        });

        recView = findViewById(R.id.recView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recView.setLayoutManager(layoutManager);
        recView.setAdapter(adapter);

        // Started after the listener is registered, so the rows it writes reach the screen.
        loadTranscribeDataFromServer();
    }

    @Override
    protected void onDestroy() {
        // A closed list no longer follows Realm, and its Realm instance is given back.
        realmResults.removeAllChangeListeners();
        realm.close();
        super.onDestroy();
    }

    /**
     * Asks the server to delete transcription rec_id using the stored user token. The local row is
     * removed only when the reply's "error" is false, and the change listener then drops it from
     * the list.
     */
    private void executeDeleteRequest(final int rec_id, String fileName) {
        Map<String, String> map = new HashMap<>();
        map.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());
        map.put("rec_id", String.valueOf(rec_id));

        AlertDialog dialog = Dialogs.loader(this, "deleting record");
        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.DELETE_TRANSCRIBED_RECORD,
                map, dialog, new VolleyRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String message = jsonObject.getString("message");
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                // The local row is looked up by ID inside the transaction; if it
                                // is already gone, findFirst returns null and nothing is deleted.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        TranscribeFile tf = realm.where(TranscribeFile.class).equalTo("ID", rec_id).findFirst();
                                        if (tf != null) tf.deleteFromRealm();
                                    }
                                });
                            } else {
                                // When the reply carries "shouldLoginAgain", the message and that
                                // flag go to Utility.handleBrokenToken; otherwise the message is
                                // only shown in a dialog.
                                if (jsonObject.has("shouldLoginAgain"))
                                    Utility.handleBrokenToken(TranscribeList.this, message, jsonObject.getBoolean("shouldLoginAgain"));
                                else
                                    Dialogs.showMessage(message, TranscribeList.this);
                            }
                        } catch (Exception e) {
                            // A reply that is not JSON, or lacks "message" or "error", throws and
                            // ends here, so no local change is made.
                            Utility.handleException(e, TAG);
                        }
                    }

                    @Override
                    public void onFail(VolleyError error) {
                        Dialogs.showMessage(Store.getErrorMessage(error), TranscribeList.this);
                    }
                });

    }


    /**
     * Builds the rename dialog from the re_name_dialog layout, shows the old name in it and wires
     * its two buttons. Only the change button leads to a request.
     */
    private void showNameChangeDialog(final int recordID, String oldName, final int file_id) {
        View view = LayoutInflater.from(this).inflate(R.layout.re_name_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        TextView message = view.findViewById(R.id.message);
        message.setText("Old file name is " + oldName);
        final AlertDialog alertDialog = builder.create();
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        final EditText name = view.findViewById(R.id.name);
        name.setTextColor(getResources().getColor(R.color.white));
        Button cancel = view.findViewById(R.id.cancel);
        Button change = view.findViewById(R.id.change);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input such as "   " keeps the dialog open with an
                // error. Otherwise the trimmed text is sent, so " Notes " is sent as "Notes".
                if (name.getText().toString().trim().isEmpty()) {
                    name.setError("Please enter name");
                    name.requestFocus();
                } else {
                    adapter.selectedRow = -9;
                    adapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                    executeChangeNameRequest(recordID, name.getText().toString().trim(), file_id);
                }
            }
        });
    }

    /**
     * Sends token, new_name and recordID to the server. On success, one transaction renames both
     * the TranscribeFile with ID recordID and the RecordedFile with ID file_id, so both tables
     * show the same display name. Each of the two is updated only if it is found locally.
     */
    private void executeChangeNameRequest(final int recordID, final String new_name, final int file_id) {
        Map<String, String> map = new HashMap<>();
        map.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());
        map.put("new_name", new_name);
        map.put("recordID", String.valueOf(recordID));

        AlertDialog dialog = Dialogs.loader(this, "Changing name");
        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.CHANGE_NAME_TRANSCRIBE,
                map, dialog, new VolleyRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String message = jsonObject.getString("message");
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        TranscribeFile tf = realm.where(TranscribeFile.class).equalTo("ID", recordID).findFirst();
                                        if (tf != null) tf.setDisplay_name(new_name);
                                        RecordedFile rf=realm.where(RecordedFile.class).equalTo("ID", file_id).findFirst();
                                        if (rf!= null) rf.setDisplay_file_name(new_name);
                                    }
                                });
                            } else {
                                if (jsonObject.has("shouldLoginAgain"))
                                    Utility.handleBrokenToken(TranscribeList.this, message, jsonObject.getBoolean("shouldLoginAgain"));
                                else
                                    Dialogs.showMessage(message, TranscribeList.this);
                            }
                        } catch (Exception e) {
                            Utility.handleException(e, TAG);
                        }
                    }

                    @Override
                    public void onFail(VolleyError error) {
                        Dialogs.showMessage(Store.getErrorMessage(error), TranscribeList.this);
                    }
                });
    }


    /**
     * Clears and refills the list the adapter was built with, because the adapter holds that
     * reference and would not see a new list. A null argument leaves the list empty.
     */
    private void processList(RealmResults<TranscribeFile> object) {
        transcribeFileArrayList.clear();
        if (object != null)
            for (TranscribeFile tf : object) {
                transcribeFileArrayList.add(tf);
            }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the local transcription table with the server's copy. One transaction empties the
     * table, then each element of "data" becomes a TranscribeFile written in its own transaction.
     * Unlike the delete and rename requests, this one passes null for the loader dialog.
     */
    public void loadTranscribeDataFromServer() {
        Map<String, String> map = new HashMap<>();
        map.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());

        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.LOAD_TRANSCRIBE_DATA, map, null, new
                VolleyRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String message = jsonObject.getString("message");
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                //delete local transcribe data and save from the server
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // Every committed transaction fires the change listener,
                                        // so a reply with three rows refreshes the list four
                                        // times: once empty, then after each insert.
                                        realm.delete(TranscribeFile.class);
                                    }
                                });
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int t = 0; t < jsonArray.length(); t++) {
                                    JSONObject data = jsonArray.getJSONObject(t);
                                    // Each element must have ID, userID, text, time (read as a
                                    // long), display_name and file_id. A missing or mistyped key
                                    // throws and stops the loop, and the rows inserted so far are
                                    // kept.
                                    final TranscribeFile transcribeFile = new TranscribeFile(
                                            data.getInt("ID"),
                                            data.getInt("userID"),
                                            data.getString("text"),
                                            data.getLong("time"),
                                            data.getString("display_name"),
                                            data.getInt("file_id"));

                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // The table was just emptied, so a match here means
                                            // "data" repeats an ID. The earlier row is deleted and
                                            // the later element inserted, so the last one wins:
                                            // IDs 4 and 4 named "a" then "b" leave one row named
                                            // "b".
                                            TranscribeFile tf = realm.where(TranscribeFile.class).equalTo("ID", transcribeFile.getID()).findFirst();
                                            if (tf == null) {
                                                realm.insert(transcribeFile);
                                            } else {
                                                tf.deleteFromRealm();
                                                realm.insert(transcribeFile);
                                            }
                                        }
                                    });
                                }
                            } else if (jsonObject.has("shouldLoginAgain"))
                                Utility.handleBrokenToken(TranscribeList.this, message, jsonObject.getBoolean("shouldLoginAgain"));

                        } catch (Exception e) {
                            Utility.handleException(e, TAG);
                        }
                    }

                    @Override
                    public void onFail(VolleyError error) {

                    }
                });
    }

}
