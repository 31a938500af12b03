package alon.MagicDictate;

import alon.MagicDictate.Activities.LoginActivity;
import alon.MagicDictate.StoreRoom.URLs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: LoginActivity, the launcher, under Robolectric against the stand-in backend,
 * printing what the first screen shows. Its name keeps it out of the plain test run; the README
 * gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandInBackend backend = StandInBackend.start(URLs.DOMAIN);
        try {
            LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
            System.out.println("MagicDictate started against " + URLs.DOMAIN + "; " + activity.getLocalClassName() + " shows:");
            print(activity.findViewById(android.R.id.content));
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
