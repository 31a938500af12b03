/*
 * Collects checks of single rules: the messages for each Volley error kind, the broken-token
 * dialog, local input checks on the sign-up and verify screens, the duration text of a recording
 * row, and the permission gate before recording. Only the broken-token test signs a user in on the
 * backend. The others read just dialogs, toasts, rows and started services.
 */
package alon.MagicDictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.Activities.AudioRecorder;
import alon.MagicDictate.Activities.CreateAccount;
import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Activities.VerifyCode;
import alon.MagicDictate.Adapters.BottomFragAdapter;
import alon.MagicDictate.Models.RecordedFile;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.Utility;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTestCase {

    @Test
    public void eachKindOfNetworkErrorHasItsOwnMessage() {
        // One instance of each Volley error subclass plus a plain VolleyError. A set as large as
        // the array means no two of them share a message.
        VolleyError[] errors = {new TimeoutError(), new NoConnectionError(), new AuthFailureError(), new ServerError(),
                new NetworkError(), new ParseError(), new VolleyError("other")};
        Set<String> messages = new HashSet<>();
        for (VolleyError error : errors) messages.add(Store.getErrorMessage(error));
        assertEquals(errors.length, messages.size());
    }

    @Test
    public void brokenTokenDialogOnlyWhenAskedAndLaterSignsOutWithoutLogin() throws Exception {
        signedInUser();
        CreateAccount activity = Robolectric.setupActivity(CreateAccount.class);
        // With the flag false, no dialog appears. With it true, the dialog's negative button signs
        // the user out and finishes the screen without starting another one.
        Utility.handleBrokenToken(activity, "Session ended", false);
        assertNull(message());
        Utility.handleBrokenToken(activity, "Session ended", true);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getInstance(context()).isUserActive());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void localChecksSendNothing() {
        CreateAccount create = Robolectric.setupActivity(CreateAccount.class);
        // The first attempt has a name with a digit and passwords that differ; the second has only
        // the password mismatch. Neither opens any dialog, a loader included.
        type(create, R.id.name, "Ada 2");
        type(create, R.id.email, "ada2@example.com");
        type(create, R.id.password, "password1");
        type(create, R.id.re_password, "password2");
        create.btnRegisterClick(null);
        assertNull(message());
        type(create, R.id.name, "Ada");
        create.btnRegisterClick(null);
        assertNull(message());

        VerifyCode verify = Robolectric.buildActivity(VerifyCode.class, new Intent().putExtra("state", "simple_login")).setup().get();
        // A code padded with spaces opens no dialog either.
        type(verify, R.id.code, " 12 ");
        verify.verifyCode(null);
        assertNull(message());
    }

    @Test
    public void recordingLengthIsShownInWords() {
        // Durations in ms against the text shown. Under a second gives 0 second, 45000 gives 45
        // seconds and 120000 gives 2 minutes. 125999 gives 2:05, dropping the leftover 999 ms. All
        // texts but the zero cases start with a space.
        long[] durations = {0, 999, 45000, 120000, 125999};
        String[] shown = {"0 second", "0 second", " 45 seconds", " 2 minutes", " 2:05 minutes"};
        for (int i = 0; i < durations.length; i++) {
            ArrayList<RecordedFile> files = new ArrayList<>();
            files.add(new RecordedFile(1, "a.aac", "A", durations[i], 0));
            BottomFragAdapter adapter = new BottomFragAdapter(files, null);
            // Row 0 is marked as the selected row before the list binds it.
            adapter.selectedRow = 0;
            RecyclerView list = new RecyclerView(context());
            list.setLayoutManager(new LinearLayoutManager(context()));
            list.setAdapter(adapter);
            assertEquals(shown[i], ((TextView) row(list, 0).findViewById(R.id.duration)).getText().toString());
        }
    }

    @Test
    public void recordingWaitsForTheMicrophoneAndStoragePermissions() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.record).performClick();
        // Without the permissions, the tap starts no service and asks for them instead.
        assertNull(shadowOf(main).getNextStartedService());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Answering request code 1 with two denials starts nothing and shows a toast.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedService());
        assertEquals("The microphone and storage are needed to record", ShadowToast.getTextOfLatestToast());

        // The grant goes to the application as well as to the callback, so the activity's own
        // permission check also passes and the service starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(AudioRecorder.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
