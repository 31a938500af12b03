package alon.MagicDictate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.URLs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import backend.StandInBackend;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests of the app's jobs against the stand-in backend, which serves at URLs.DOMAIN for the
 * whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StandInBackend backend;
    private static int accounts;

    @Before
    public void startBackendAndEmptyRealm() throws Exception {
        if (backend == null) backend = StandInBackend.start(URLs.DOMAIN);
        // The in-memory Realm, and the listeners of earlier tests' screens, outlive a test in
        // Robolectric's sandbox.
        Field instance = Realm.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until condition holds: Volley answers on its own threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    protected static Intent waitForStart(final Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The message of the newest dialog once it is not the given loader's.
     */
    protected static String waitForMessage(final String loaderText) throws Exception {
        waitFor(() -> !loaderText.equals(message()));
        return message();
    }

    protected static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Presses a button of the newest dialog; AlertDialog hands the press on through the looper.
     */
    protected static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A row of a list, laid out first: a list in a dialog gets no layout pass of its own here.
     */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static JSONObject post(String url, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /**
     * A new verified account on the backend, signed in on the device as the sign-in screens do.
     */
    protected static StandInBackend.User signedInUser() throws Exception {
        String email = "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        post(URLs.CREATE_ACCOUNT, "name", "Test User", "email", email, "password", "password1", "type", "app_login");
        StandInBackend.User user = backend.user(email);
        post(URLs.VERIFY_EMAIL, "email", email, "code", user.code, "from", "verify_account");
        PreferenceManager preferences = PreferenceManager.getInstance(context());
        preferences.setActiveUser();
        preferences.setUserID(user.ID);
        preferences.setUserEmail(email);
        preferences.setAccountStatus(user.status);
        preferences.setUserToken(user.token);
        preferences.setUserAccountType(user.type);
        return user;
    }
}
