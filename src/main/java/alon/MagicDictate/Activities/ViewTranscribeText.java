/*
 * Shows one transcription text, received in the "data" extra, and offers three actions on it:
 * saving it to a .txt file in a folder the user picks, sharing it as plain text, and copying it to
 * the clipboard. Each action reads the text back from the same TextView rather than from the
 * extra. Saving takes two steps: saveToFile starts FolderPicker, and onActivityResult writes the
 * file when that picker returns.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.Utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.codekidlabs.storagechooser.StorageChooser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lib.folderpicker.FolderPicker;

public class ViewTranscribeText extends AppCompatActivity {
    private static final int SDCARD_PERMISSION = 1;
    private static final int FOLDERPICKER_CODE = 2;
    private static final int FILE_PICKER_CODE = 3;
    private StorageChooser.Builder builder = new StorageChooser.Builder();
    Context context;
    final String TAG = "ViewTranscribeText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_transcribe_text);
        getSupportActionBar().hide();

        Bundle bundle = getIntent().getExtras();

        TextView textView = findViewById(R.id.text);
        // The intent must carry extras, since getExtras is used without a null check.
        textView.setText(bundle.getString("data"));
    }

    public void saveToFile(View view) {
        Intent intent = new Intent(this, FolderPicker.class);
        // FOLDERPICKER_CODE is the request code onActivityResult matches to do the write.
        startActivityForResult(intent, FOLDERPICKER_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or any other request code writes nothing.
        if (requestCode == FOLDERPICKER_CODE && resultCode == Activity.RESULT_OK) {
            //the selected directory
            String folderLocation = data.getExtras().getString("data");
            Log.i("folderLocation", folderLocation);
            try {
                File folder = new File(folderLocation);
                // mkdir creates only the last level of the path, not missing parent folders.
                if (!folder.exists())
                    folder.mkdir();
                // The name joins the user ID and the current time in milliseconds, e.g. user 7 at
                // time value 1234 gives "transcribe_7_1234.txt", so repeated saves create new
                // files.
                String fileName = "transcribe_" + PreferenceManager.getInstance(getApplicationContext()).getUserID() + "_" + System.currentTimeMillis() + ".txt";
                File file = new File(folder, fileName);
                BufferedWriter out = new BufferedWriter(new FileWriter(file));
                try {
                    out.write(((TextView) findViewById(R.id.text)).getText().toString());
                } finally {
                    out.close();
                }

                Toast.makeText(getApplicationContext(), "Successfully saved to location: " + file, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Utility.handleException(e, TAG);
                Toast.makeText(getApplicationContext(), "YOU CANT SAVE ON SDCARD -ONLY ON INTERNAL MEMORY", Toast.LENGTH_LONG).show();
                new AlertDialog.Builder(this)
                        .setTitle("INFO")
                        .setMessage("YOU CANT SAVE ON SDCARD -ONLY ON INTERNAL MEMORY")
                        .setPositiveButton("ok", null).show();
            }


        }
    }

    public void shareText(View view) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, ((TextView) findViewById(R.id.text)).getText().toString());
        sharingIntent.setType("text/plain");
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(sharingIntent, "Share Text"));
    }

    public void copyText(View view) {
        // Below Honeycomb the older android.text.ClipboardManager takes the text directly; from
        // Honeycomb on it goes in as a ClipData labelled "Copied Text".
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(((TextView) findViewById(R.id.text)).getText().toString());
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", ((TextView) findViewById(R.id.text)).getText().toString());
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(getApplicationContext(), "text copied", Toast.LENGTH_SHORT).show();
    }

}
