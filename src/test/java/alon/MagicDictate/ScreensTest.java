/*
 * Checks under Robolectric that the first four children of TestActivity's layout, clicked in turn,
 * start MainActivity, VerifyCode, CreateAccount and LoginActivity in that order, and that each
 * started screen can be set up from the intent it received.
 */
package alon.MagicDictate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.Activities.CreateAccount;
import alon.MagicDictate.Activities.LoginActivity;
import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Activities.TestActivity;
import alon.MagicDictate.Activities.VerifyCode;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void testActivityButtonsOpenTheirScreens() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        ViewGroup buttons = (ViewGroup) activity.findViewById(android.R.id.content);
        // The content frame holds the inflated layout as its first child, and the buttons are that
        // layout's children, so child i must start expected[i].
        buttons = (ViewGroup) buttons.getChildAt(0);
        Class<?>[] expected = {MainActivity.class, VerifyCode.class, CreateAccount.class, LoginActivity.class};
        for (int i = 0; i < expected.length; i++) {
            buttons.getChildAt(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i].getName(), started.getComponent().getClassName());
            // The screen is built from the captured intent, so a screen that fails to set up with
            // the extras it is really given fails this test.
            Robolectric.buildActivity((Class) expected[i], started).setup();
        }
    }
}
