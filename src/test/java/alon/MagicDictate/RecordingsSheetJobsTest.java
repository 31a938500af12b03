/*
 * Tests the recordings sheet opened from MainActivity. Recordings are uploaded straight to the
 * backend, and the screen syncs them into Realm and lists them newest first. Some recordings get a
 * local copy: an empty file in the recording folder, registered with ShadowMediaPlayer so playback
 * can run. Rows without a copy queue a DownloadManager request and refuse to play. The tests go
 * through play and pause across rows, rename, delete, and transcription, whose outcome rests on
 * the backend user's remaining time. The fragment's static mediaPlayer is read by reflection to
 * follow the player from one recording to the next.
 */
package alon.MagicDictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Fragments.MainActivityBottomFragment;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.StoreRoom.Constants;
import alon.MagicDictate.StoreRoom.URLs;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.StandInBackend;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class RecordingsSheetJobsTest extends AppTestCase {

    /**
     * Posts the upload form with a fixed file body and returns the ID the backend gave the file;
     * each row's name shows that ID.
     */
    private static int upload(StandInBackend.User user, String fileName, long duration) throws Exception {
        JSONObject answer = post(URLs.UPLOAD_FILE, "token", user.token, "file_name", fileName,
                "duration", String.valueOf(duration), "file", "AQID");
        return answer.getJSONObject("file").getInt("ID");
    }

    private static File localFile(String fileName) throws Exception {
        // The folder is made first so the file can be created in it. An empty file is enough for
        // the sheet to count it as present: older.aac gets no download request.
        new File(Constants.MEMORY_LOCATION_RECORDING_FILES).mkdirs();
        File file = new File(Constants.MEMORY_LOCATION_RECORDING_FILES + fileName);
        new FileOutputStream(file).close();
        return file;
    }

    private static void playable(String fileName) throws Exception {
        // Registers this file's data source with ShadowMediaPlayer as lasting 60000 ms with no
        // preparation delay, so a player given it can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.fromFile(localFile(fileName))), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static MediaPlayer player() throws Exception {
        // The field is static, hence get(null); it holds the player the sheet plays through.
        Field player = MainActivityBottomFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(null);
    }

    private static RecyclerView openSheet(final int recordings) throws Exception {
        return openSheet(Robolectric.setupActivity(MainActivity.class), recordings);
    }

    private static RecyclerView openSheet(final MainActivity main, final int recordings) throws Exception {
        // Waiting for the expected count first makes sure the screen's sync with the backend has
        // filled Realm before the sheet reads it.
        waitFor(() -> Realm.getDefaultInstance().where(RecordedFile.class).findAll().size() == recordings);
        main.findViewById(R.id.recordings).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("recordings") != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("recordings")).getDialog().findViewById(R.id.recView);
    }

    private static int icon(RecyclerView list, int position) {
        // Returns the resource ID the button's drawable was made from, which tells play from
        // pause.
        return shadowOf(((ImageView) row(list, position).findViewById(R.id.mediaButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsNewestFirstDownloadsMissingFilesAndPlaysLocalOnes() throws Exception {
        StandInBackend.User user = signedInUser();
        int older = upload(user, "older.aac", 5000);
        int newer = upload(user, "newer.aac", 7000);
        playable("older.aac");

        RecyclerView list = openSheet(2);
        // Rows run newest first, so the later upload is row 0.
        assertEquals("Recording " + newer, ((TextView) row(list, 0).findViewById(R.id.file_name)).getText().toString());
        assertEquals("Recording " + older, ((TextView) row(list, 1).findViewById(R.id.file_name)).getText().toString());

        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        List<String> downloaded = new ArrayList<>();
        // Request IDs 0 to 10 are scanned by ID. Only newer.aac, which has no local copy, was
        // queued for download.
        for (long id = 0; id <= 10; id++) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(id);
            if (request != null) downloaded.add(shadowOf(request).getUri().toString());
        }
        assertTrue(downloaded.contains(URLs.UPLOADED_FILES("newer.aac")));
        assertFalse(downloaded.contains(URLs.UPLOADED_FILES("older.aac")));

        // older.aac has a local file, so its button starts playback and turns to pause; a second
        // tap pauses it and turns it back to play.
        row(list, 1).findViewById(R.id.mediaButton).performClick();
        waitFor(MainActivityBottomFragment::isMediaRunning);
        assertEquals(R.drawable.mviewer_pause, icon(list, 1));
        row(list, 1).findViewById(R.id.mediaButton).performClick();
        assertFalse(MainActivityBottomFragment.isMediaRunning());
        assertEquals(R.drawable.play_icon, icon(list, 1));

        // newer.aac has no local file, so the tap only shows a toast and the icon stays play.
        row(list, 0).findViewById(R.id.mediaButton).performClick();
        assertEquals("File is not downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play_icon, icon(list, 0));
    }

    @Test
    public void playsAnotherRecordingAfterAMissingOneOrAPauseAndClosesWhenRecreated() throws Exception {
        StandInBackend.User user = signedInUser();
        upload(user, "first.aac", 5000);
        upload(user, "second.aac", 5000);
        upload(user, "missing.aac", 5000);
        playable("first.aac");
        playable("second.aac");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = openSheet(main.get(), 3);

        // Newest first puts missing.aac in row 0, second.aac in row 1 and first.aac in row 2.
        // first.aac starts playing, and the two taps on the missing file only show a toast and
        // leave it playing.
        row(list, 2).findViewById(R.id.mediaButton).performClick();
        waitFor(MainActivityBottomFragment::isMediaRunning);
        row(list, 0).findViewById(R.id.mediaButton).performClick();
        row(list, 0).findViewById(R.id.mediaButton).performClick();
        assertEquals("File is not downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivityBottomFragment.isMediaRunning());

        // Keeps first.aac's player to check later that it ended once another recording took over.
        MediaPlayer first = player();
        // Tapping the playing row pauses it. Starting second.aac after that puts the first player
        // in ShadowMediaPlayer's END state.
        row(list, 2).findViewById(R.id.mediaButton).performClick();
        assertFalse(MainActivityBottomFragment.isMediaRunning());
        row(list, 1).findViewById(R.id.mediaButton).performClick();
        waitFor(MainActivityBottomFragment::isMediaRunning);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Pausing MainActivity stops playback; a later tap on the same sheet starts it again.
        main.pause().resume();
        assertFalse(MainActivityBottomFragment.isMediaRunning());
        row(list, 1).findViewById(R.id.mediaButton).performClick();
        waitFor(MainActivityBottomFragment::isMediaRunning);

        // After the activity is recreated, no fragment tagged recordings remains.
        main.recreate();
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("recordings") == null);
    }

    @Test
    public void renamesAndDeletesARecording() throws Exception {
        StandInBackend.User user = signedInUser();
        final int id = upload(user, "clip.aac", 5000);
        File file = localFile("clip.aac");
        RecyclerView list = openSheet(1);

        // The row is tapped before its rename button, and again before its delete button.
        row(list, 0).performClick();
        row(list, 0).findViewById(R.id.re_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.name);
        // With the name empty, the tap sets an error and leaves the dialog open. A real name is
        // saved and shows up in Realm as the display name.
        dialog.findViewById(R.id.change).performClick();
        assertNotNull(name.getError());
        assertTrue(dialog.isShowing());
        name.setText("Meeting notes");
        dialog.findViewById(R.id.change).performClick();
        waitFor(() -> "Meeting notes".equals(Realm.getDefaultInstance().where(RecordedFile.class).equalTo("ID", id).findFirst().getDisplay_file_name()));

        row(list, 0).performClick();
        row(list, 0).findViewById(R.id.delete).performClick();
        // Confirming the delete removes the Realm row, the local file and the list row.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Realm.getDefaultInstance().where(RecordedFile.class).findFirst() == null);
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void transcribeLowersTheRemainingTimeAndIsRefusedWhenItIsShort() throws Exception {
        StandInBackend.User user = signedInUser();
        // A 30000 ms recording for a user with no minutes: transcription is refused with a
        // message, and no push is sent.
        upload(user, "talk.aac", 30000);
        RecyclerView list = openSheet(1);
        row(list, 0).findViewById(R.id.transcribe).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Not enough transcription time left. Please buy more minutes.", waitForMessage("Sending the recording for transcription"));
        assertNull(user.lastPush);

        // Paying 1.0 and verifying it credits 4 minutes, 240000 ms. After transcribing, 240000 -
        // 30000 = 210000 ms remain on the backend user, and a push was sent.
        backend.markPaid("PAY-TIME", 1.0);
        post(URLs.VERIFY_PAYPAL_PAYMENT, "token", user.token, "payment_id", "PAY-TIME", "amount_client", "1.0");
        list = openSheet(1);
        row(list, 0).findViewById(R.id.transcribe).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitForMessage("Sending the recording for transcription").startsWith("Your recording is being transcribed"));
        assertEquals(4 * 60000 - 30000, user.time);
        assertNotNull(user.lastPush);
    }
}
