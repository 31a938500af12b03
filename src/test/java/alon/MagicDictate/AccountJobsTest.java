/*
 * Robolectric tests that drive the account screens through their handlers, called directly with a
 * null View, against the backend object from AppTestCase. Each test checks the next started
 * activity, the intent's state extra, the saved preferences and the backend's user records. The
 * tests cover sign-up with code checking, password sign-in, an unverified account, the
 * forgotten-password path, Google sign-in, a stored session that skips the login screen, and a
 * token the backend refuses.
 */
package alon.MagicDictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.Activities.CreateAccount;
import alon.MagicDictate.Activities.LoginActivity;
import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Activities.Payment;
import alon.MagicDictate.Activities.SetNewPassword;
import alon.MagicDictate.Activities.VerifyCode;
import alon.MagicDictate.StoreRoom.PreferenceManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import backend.StandInBackend;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountJobsTest extends AppTestCase {

    @Test
    public void createAccountThenVerifyItsCode() throws Exception {
        CreateAccount create = Robolectric.setupActivity(CreateAccount.class);
        type(create, R.id.name, "Ada Lovelace");
        type(create, R.id.email, "ada@example.com");
        type(create, R.id.password, "analytical");
        type(create, R.id.re_password, "analytical");
        create.btnRegisterClick(null);
        // Sign-up alone stores the status "unVerified" locally and opens VerifyCode; the test then
        // builds VerifyCode from that intent.
        Intent verify = waitForStart(create);
        assertEquals(VerifyCode.class.getName(), verify.getComponent().getClassName());
        assertEquals("unVerified", PreferenceManager.getInstance(context()).getAccountStatus());

        VerifyCode verifyCode = Robolectric.buildActivity(VerifyCode.class, verify).setup().get();
        type(verifyCode, R.id.code, "000");
        verifyCode.verifyCode(null);
        assertEquals("This code is not valid.", waitForMessage("verifying the code"));

        // The right code is read from the backend's record for this email. Success opens
        // MainActivity and marks that record approved.
        type(verifyCode, R.id.code, backend.user("ada@example.com").code);
        verifyCode.verifyCode(null);
        assertEquals(MainActivity.class.getName(), waitForStart(verifyCode).getComponent().getClassName());
        assertEquals("approved", backend.user("ada@example.com").status);
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        StandInBackend.User user = signedInUser();
        // The session is removed so that LoginActivity stays open; with a session it forwards
        // straight to MainActivity, as signedInUserGoesStraightOn checks.
        PreferenceManager.getInstance(context()).removeActiveUser();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        // The field checks send nothing.
        type(login, R.id.email, "not an email");
        type(login, R.id.password, "short");
        login.access_account_info(null);
        assertNull(message());

        type(login, R.id.email, user.email);
        type(login, R.id.password, "wrong password");
        login.access_account_info(null);
        assertEquals("The password is wrong.", waitForMessage("Finding your account - please wait"));

        type(login, R.id.password, "password1");
        login.access_account_info(null);
        assertEquals(MainActivity.class.getName(), waitForStart(login).getComponent().getClassName());
        // A successful sign-in stores the backend's token for this user.
        assertEquals(user.token, PreferenceManager.getInstance(context()).getUserToken());
    }

    @Test
    public void unverifiedAccountSignsInToVerifyCode() throws Exception {
        // The account is created with a direct post and never verified. Signing in with the right
        // password must therefore go to VerifyCode with state "simple_login" instead of
        // MainActivity.
        post(alon.MagicDictate.StoreRoom.URLs.CREATE_ACCOUNT, "name", "Bob", "email", "bob@example.com", "password", "password1", "type", "app_login");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.email, "bob@example.com");
        type(login, R.id.password, "password1");
        login.access_account_info(null);
        Intent verify = waitForStart(login);
        assertEquals(VerifyCode.class.getName(), verify.getComponent().getClassName());
        assertEquals("simple_login", verify.getStringExtra("state"));
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        StandInBackend.User user = signedInUser();
        PreferenceManager.getInstance(context()).removeActiveUser();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.email, user.email);
        login.forgot_password(null);
        Intent verify = waitForStart(login);
        assertEquals("forgot_password", verify.getStringExtra("state"));

        VerifyCode verifyCode = Robolectric.buildActivity(VerifyCode.class, verify).setup().get();
        // The first code is kept so that waitFor can tell when resendEmail has replaced it.
        String firstCode = user.code;
        verifyCode.resendEmail(null);
        waitFor(() -> !firstCode.equals(backend.user(user.email).code));
        // user.code is typed without a fresh lookup, and user.password is checked the same way
        // below. The test relies on user being the backend's live record, not a copy.
        type(verifyCode, R.id.code, user.code);
        verifyCode.verifyCode(null);
        Intent setNew = waitForStart(verifyCode);
        assertEquals(SetNewPassword.class.getName(), setNew.getComponent().getClassName());

        SetNewPassword setNewPassword = Robolectric.buildActivity(SetNewPassword.class, setNew).setup().get();
        type(setNewPassword, R.id.password, "new password");
        setNewPassword.change_the_password(null);
        waitForMessage("updating your password");
        assertEquals("new password", user.password);

        // A fresh login screen must accept the new password and open MainActivity.
        login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.email, user.email);
        type(login, R.id.password, "new password");
        login.access_account_info(null);
        assertEquals(MainActivity.class.getName(), waitForStart(login).getComponent().getClassName());
    }

    @Test
    public void signInWithGoogle() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.google_button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();

        // The account is built from a JSON string with a far-off expiration and no granted scopes.
        // It is then returned with a success status as the result of the sign-in activity.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("email", "grace@example.com")
                .put("displayName", "Grace Hopper").put("expirationTime", Long.MAX_VALUE / 1000)
                .put("obfuscatedIdentifier", "grace").put("grantedScopes", new JSONArray()).toString());
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);

        // The backend must then hold a gmail_login user with the account's email and display name.
        assertEquals(MainActivity.class.getName(), waitForStart(login).getComponent().getClassName());
        assertEquals("gmail_login", backend.user("grace@example.com").type);
        assertEquals("Grace Hopper", backend.user("grace@example.com").name);
    }

    @Test
    public void signedInUserGoesStraightOn() throws Exception {
        signedInUser();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // With a stored session, LoginActivity finishes during setup and starts MainActivity
        // without any input.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedTokenAsksToSignInAgain() throws Exception {
        signedInUser();
        // Replacing the token with "expired" makes Payment's first request fail with the
        // session-ended message. Pressing the dialog's button must clear the active flag, open
        // LoginActivity and finish Payment.
        PreferenceManager.getInstance(context()).setUserToken("expired");
        Payment payment = Robolectric.setupActivity(Payment.class);
        assertEquals("Your session has ended. Please sign in again.", waitForMessage("Please wait a second"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getInstance(context()).isUserActive());
        assertEquals(LoginActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        assertTrue(payment.isFinishing());
    }
}
