/*
 * Exercises recording from MainActivity through the AudioRecorder service, and how that service
 * copes with a microphone that fails. The first test starts a recording and checks both the
 * ongoing notification and the running timer. It then writes a few bytes where the recording file
 * should be, stops, and waits for the upload to reach Realm and the recordings sheet. The second
 * test installs FailingRecorder as the MediaRecorder shadow. It checks that a failing stop and a
 * failing start both leave the recorder released, and that the failed start leaves nothing
 * recording.
 */
package alon.MagicDictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.Activities.AudioRecorder;
import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Models.RecordedFile;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

public class RecordingJobsTest extends AppTestCase {

    @Test
    public void recordStopAndTheUploadLandsInTheRecordingsSheet() throws Exception {
        signedInUser();
        // With both permissions granted up front, the record tap starts the service instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final TextView timer = main.findViewById(R.id.recordingTime);

        main.findViewById(R.id.record).performClick();
        // The tap only requests the service and Robolectric does not run it, so it is built and
        // started by hand from that same intent.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(AudioRecorder.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AudioRecorder.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 10 is the one shown while recording; it must appear here and be gone after
        // the stop.
        assertNotNull(shadowOf(notifications).getNotification(10));
        // The timer leaving 00:00 shows recording is under way before the stop.
        waitFor(() -> !timer.getText().toString().equals("00:00"));

        // The microphone's bytes: Robolectric's recorder writes no file.
        FileOutputStream out = new FileOutputStream(AudioRecorder.getFileName());
        out.write(new byte[]{1, 2, 3, 4, 5});
        out.close();
        // A second tap on the same button stops recording, which drops the notification. The Realm
        // row appears only once the upload has been answered.
        main.findViewById(R.id.record).performClick();
        assertNull(shadowOf(notifications).getNotification(10));
        waitFor(() -> Realm.getDefaultInstance().where(RecordedFile.class).findFirst() != null);

        main.findViewById(R.id.recordings).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("recordings") != null);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("recordings");
        RecyclerView list = sheet.getDialog().findViewById(R.id.recView);
        // Exactly one row, for the file just recorded, whose stored name is the tail of the local
        // path.
        assertEquals(1, list.getAdapter().getItemCount());
        RecordedFile uploaded = Realm.getDefaultInstance().where(RecordedFile.class).findFirst();
        assertTrue(AudioRecorder.getFileName().endsWith(uploaded.getFile_name()));
        // The length is read before stopping resets it.
        assertTrue(uploaded.getDuration() >= 1000);
    }

    /**
     * A microphone that fails as devices do: start when it is busy, stop right after a start.
     */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static, so a test can switch failure on before the service makes its recorder. last
         * holds whichever recorder most recently called start, so the test can read its state
         * afterwards.
         */
        static boolean startFails;
        static FailingRecorder last;

        @Implementation
        @Override
        protected void start() {
            last = this;
            if (startFails) throw new IllegalStateException("start failed");
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // Always throws, so any stop the service attempts fails.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aRecorderThatFailsIsReleasedAndNothingLooksRecorded() {
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Start succeeds here, so the failure comes from the stop sent by stopRecordingService,
        // and the recorder must still end up released.
        FailingRecorder.startFails = false;
        Robolectric.buildService(AudioRecorder.class).create().startCommand(0, 1);
        AudioRecorder.stopRecordingService(context());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());

        FailingRecorder.startFails = true;
        // Now start throws inside startCommand. The service must report no recording, release the
        // recorder, post no notification and stop itself.
        AudioRecorder service = Robolectric.buildService(AudioRecorder.class).create().startCommand(0, 1).get();
        assertFalse(AudioRecorder.isRecordingGoing);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
        assertNull(shadowOf(notifications).getNotification(10));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
