/*
 * Drives the transcription list, the text viewer, the push-message service and the device-token
 * upload under Robolectric against StandInBackend, using AppTestCase's helpers. transcribedUser
 * prepares the shared starting state through the backend's own calls: a payment is credited, a
 * recording is uploaded, and its transcription is requested, which leaves the server's data
 * message in user.lastPush. The tests read that push to learn the transcript text and ID they
 * expect to find in the list, the viewer, Realm and the notification.
 */
package alon.MagicDictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Activities.TranscribeList;
import alon.MagicDictate.Activities.ViewTranscribeText;
import alon.MagicDictate.FCM.FirebaseService;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.Models.TranscribeFile;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.URLs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.StandInBackend;

import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import lib.folderpicker.FolderPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TranscriptionJobsTest extends AppTestCase {

    /**
     * A signed-in user with one recording that the backend has transcribed.
     */
    private static StandInBackend.User transcribedUser() throws Exception {
        StandInBackend.User user = signedInUser();
        // The payment must be marked paid before it is verified, because verify-paypal-payment
        // removes the mark; 1.0 dollar at 0.25 a minute credits Math.round(4.0) * 60000 = 240000
        // ms.
        backend.markPaid("PAY-" + user.ID, 1.0);
        post(URLs.VERIFY_PAYPAL_PAYMENT, "token", user.token, "payment_id", "PAY-" + user.ID, "amount_client", "1.0");
        JSONObject file = post(URLs.UPLOAD_FILE, "token", user.token, "file_name", "talk.aac", "duration", "20000", "file", "AQID").getJSONObject("file");
        // Transcribing charges the 20000 ms duration, so a user with no earlier time is left with
        // 240000 - 20000 = 220000 ms, shown as 03:40 further down.
        post(URLs.TRANSCRIBE_FILE, "token", user.token, "ID", String.valueOf(file.getInt("ID")));
        return user;
    }

    @Test
    public void transcriptionsListOpensSharesRenamesAndDeletes() throws Exception {
        StandInBackend.User user = transcribedUser();
        // The expected text comes from the pushed transcription object, so the checks don't depend
        // on the backend's transcript wording.
        String text = new JSONObject(user.lastPush.get("transcribeObject")).getString("text");
        ActivityController<TranscribeList> controller = Robolectric.buildActivity(TranscribeList.class).setup();
        TranscribeList screen = controller.get();
        final RecyclerView list = screen.findViewById(R.id.recView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Open passes the transcript as the "data" extra, while share wraps a send intent in a
        // chooser, so the text is read from the inner EXTRA_INTENT.
        row(list, 0).findViewById(R.id.open).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewTranscribeText.class.getName(), open.getComponent().getClassName());
        assertEquals(text, open.getStringExtra("data"));
        row(list, 0).findViewById(R.id.share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        row(list, 0).performClick();
        row(list, 0).findViewById(R.id.re_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Interview");
        dialog.findViewById(R.id.change).performClick();
        // The new name shows only after the rename has gone through, so the test waits for the
        // row's label instead of reading it at once.
        waitFor(() -> "Interview".equals(((TextView) row(list, 0).findViewById(R.id.file_name)).getText().toString()));

        row(list, 0).performClick();
        row(list, 0).findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first, and BUTTON_POSITIVE accepts it.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The deletion must reach the backend too, not only the local list.
        assertTrue(post(URLs.LOAD_TRANSCRIBE_DATA, "token", user.token).getJSONArray("data").length() == 0);

        // A closed list no longer follows Realm.
        controller.pause().stop().destroy();
        // The Realm stub tells every watched result after each transaction. Idling the main looper
        // delivers those calls, so a count still at 0 shows the destroyed list stopped watching.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.insert(new TranscribeFile(1, user.ID, "Later", 0, "Later", 1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void viewerSavesThroughTheFolderPickerSharesAndCopies() throws Exception {
        signedInUser();
        Intent intent = new Intent(context(), ViewTranscribeText.class).putExtra("data", "Hello from the meeting");
        ViewTranscribeText viewer = Robolectric.buildActivity(ViewTranscribeText.class, intent).setup().get();

        // The handlers are called directly with null in place of a clicked view.
        viewer.saveToFile(null);
        Intent pick = shadowOf(viewer).getNextStartedActivity();
        assertEquals(FolderPicker.class.getName(), pick.getComponent().getClassName());
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, pick).setup().get();
        // The picker shows its folder, "Select" and the list of subfolders.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 is "Select"; it sets the result whose "data" extra holds the folder path.
        layout.getChildAt(1).performClick();
        String folder = shadowOf(picker).getResultIntent().getStringExtra("data");
        // The picker's result is handed back as the answer to the viewer's own request, and that
        // is when the viewer writes the file.
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Only names starting with transcribe_ are counted, so other files in the chosen folder
        // don't break the count of one.
        File[] saved = new File(folder).listFiles((dir, name) -> name.startsWith("transcribe_"));
        assertEquals(1, saved.length);
        assertEquals("Hello from the meeting", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));

        viewer.shareText(null);
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello from the meeting", share.getStringExtra(Intent.EXTRA_TEXT));
        viewer.copyText(null);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello from the meeting", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushMessageStoresTheTranscriptionAndItsNotificationOpensTheText() throws Exception {
        StandInBackend.User user = transcribedUser();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final TextView remaining = main.get().findViewById(R.id.remainingTime);
        // The recording must be in Realm before the push arrives, since the test later looks it up
        // by the transcription ID in transcribe_name.
        waitFor(() -> Realm.getDefaultInstance().where(RecordedFile.class).findFirst() != null);

        Bundle data = new Bundle();
        // The backend's push map is copied key by key into a Bundle to make the RemoteMessage the
        // service receives.
        for (Map.Entry<String, String> entry : user.lastPush.entrySet()) data.putString(entry.getKey(), entry.getValue());
        Robolectric.setupService(FirebaseService.class).onMessageReceived(new RemoteMessage(data));
        JSONObject transcription = new JSONObject(user.lastPush.get("transcribeObject"));
        int id = transcription.getInt("ID");

        assertNotNull(Realm.getDefaultInstance().where(TranscribeFile.class).equalTo("ID", id).findFirst());
        assertNotNull(Realm.getDefaultInstance().where(RecordedFile.class).equalTo("transcribe_name", id).findFirst());
        // The stored total must match the backend's remaining time, which the push carries as
        // "duration".
        assertEquals(user.time, PreferenceManager.getInstance(context()).getTotalTime());
        waitFor(() -> remaining.getText().toString().equals("Remaining time 03:40"));

        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the transcription ID.
        Notification notification = shadowOf(notifications).getNotification(id);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tapped intent goes to the running MainActivity as a new intent, and that must start
        // TranscribeList.
        main.newIntent(tap);
        Intent list = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TranscribeList.class.getName(), list.getComponent().getClassName());
        TranscribeList screen = Robolectric.buildActivity(TranscribeList.class, list).setup().get();
        // Started from that intent, the list opens the viewer by itself with the pushed text.
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(transcription.getString("text"), viewer.getStringExtra("data"));
    }

    @Test
    public void newDeviceTokenIsUploadedForASignedInUser() throws Exception {
        final StandInBackend.User user = signedInUser();
        Robolectric.setupService(FirebaseService.class).onNewToken("device-1");
        // The token isn't checked at once; the test waits until the backend's token call has
        // stored it on this user.
        waitFor(() -> "device-1".equals(user.deviceToken));
    }
}
