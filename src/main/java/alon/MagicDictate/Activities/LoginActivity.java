/*
 * Signs the user in by email and password or by Google Sign-In, or skips ahead when
 * PreferenceManager already holds an active user. Each path ends the same way: the user object in
 * the server reply is copied into PreferenceManager, and the stored account status chooses
 * VerifyCode for an unverified account or MainActivity otherwise. A static field keeps the live
 * instance so that a newer copy of this screen, or CreateAccount, can finish it; onDestroy clears
 * the field only if it still points here. forgot_password asks the server to send a code and opens
 * VerifyCode in the forgot_password state without closing this screen.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.Interfaces.VolleyRequestListener;
import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.Dialogs;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.RequestHandler;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.URLs;
import alon.MagicDictate.StoreRoom.Utility;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * The one live sign-in screen, set in onCreate and cleared in onDestroy. CreateAccount and the
     * Google path call finish on it once sign-in succeeds.
     */
    public static LoginActivity loginActivity_obj;
    String TAG = "LoginActivity";

    EditText email, password;
    private GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        // An older copy of this screen, if any, is closed before this one registers itself, so the
        // static field never refers to two screens.
        if (loginActivity_obj != null) {
            loginActivity_obj.finish();
        }

        loginActivity_obj = this;

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);

        // The listener reads googleSignInClient only when clicked; by then the assignment below
        // has run, because clicks cannot arrive during onCreate.
        findViewById(R.id.google_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // 101 marks the Google sign-in result, which onActivityResult checks for.
                startActivityForResult(signInIntent, 101);
            }
        });

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Auto-forwarding depends on the stored account type. A gmail_login user is forwarded only
        // if Google still reports a signed-in account; otherwise this screen stays so the user can
        // sign in again. Other users are sent to VerifyCode when the stored status is
        // "unVerified", compared without case and after trim, and to MainActivity otherwise.
        if(PreferenceManager.getInstance(getApplicationContext()).isUserActive()) {
            if(PreferenceManager.getInstance(getApplicationContext()).getUserAccountType().trim().equals("gmail_login")) {
                if(GoogleSignIn.getLastSignedInAccount(LoginActivity.this) != null) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            } else {
                if(PreferenceManager.getInstance(getApplicationContext()).getAccountStatus().trim().equalsIgnoreCase("unVerified")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("state", "simple_login");

                    Intent intent = new Intent(getApplicationContext(), VerifyCode.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                    finish();
                } else {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A newer sign-in screen may already stand in the field; only this one is let go.
        if (loginActivity_obj == this) {
            loginActivity_obj = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult" + requestCode + " :: " + resultCode + " :: " + data);

        // Any result that is not OK, for any request code, shows the result code in a dialog, and
        // this includes the user closing the Google picker.
        if(resultCode == RESULT_OK) {
            if (requestCode == 101) {
                try {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // getResult throws ApiException when Google sign-in failed, and the status
                    // code is logged and shown in a dialog instead of going on to the server.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    onLoggedIn(account);
                } catch (ApiException e) {
                    Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());

                    String error = "exception " + e;
                    Dialogs.showMessage(error, LoginActivity.this);
                }
            }
        } else {
            String error = "Result code is not OK - " + resultCode;
            Dialogs.showMessage(error, LoginActivity.this);
        }
    }

    /**
     * The Google account supplies the name and email. The password is a fixed placeholder, because
     * the server identifies these users by the gmail_login type.
     */
    private void onLoggedIn(GoogleSignInAccount account) {
        // get account details
        String name = account.getDisplayName();
        String email = account.getEmail();

        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("email", email);
        params.put("password", "no-password-specified");
        params.put("type", "gmail_login");

        // An empty email, even after trim, stops here with a message and no server call.
        if(!email.trim().isEmpty()) {
            executeGmailLoginRequest(params);
        } else {
            Dialogs.showMessage("Opps. We could not get your email. Please try again later.", LoginActivity.this);
        }
    }

    private void executeGmailLoginRequest(final Map<String, String> params) {
        String loadingMessage = "Signing in - please wait";
        // The dialog goes to RequestHandler together with the request, as in the other server
        // calls in this class.
        AlertDialog dialog = Dialogs.loader(this, loadingMessage);

        RequestHandler requestHandler = RequestHandler.getInstance(getApplicationContext());
        requestHandler.executeRequest(URLs.GMAIL_LOGIN, params, dialog, new VolleyRequestListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json_obj = new JSONObject(result);

                    if (!json_obj.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), json_obj.getString("message"), Toast.LENGTH_LONG).show();
                        JSONObject userJson = json_obj.getJSONObject("user");

                        PreferenceManager.getInstance(getApplicationContext()).setActiveUser();
                        PreferenceManager.getInstance(getApplicationContext()).setActiveUser();
                        PreferenceManager.getInstance(getApplicationContext()).setUserID(userJson.getInt("ID"));
                        // Unlike the other two paths, the name stored here is the Google display
                        // name that was sent, not a name from the server reply.
                        PreferenceManager.getInstance(getApplicationContext()).setName(params.get("name"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserEmail(userJson.getString("email"));
                        PreferenceManager.getInstance(getApplicationContext()).setAccountStatus(userJson.getString("status"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserToken(userJson.getString("token"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserPassword(userJson.getString("password"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserAccountType(userJson.getString("type"));

                        // Finishes whichever sign-in screen is registered. After storing, the
                        // route is chosen from the status just saved, so an unverified Google
                        // account still goes to VerifyCode.
                        if (loginActivity_obj != null) {
                            loginActivity_obj.finish();
                        }

                        if(PreferenceManager.getInstance(getApplicationContext()).getAccountStatus().trim().equalsIgnoreCase("unVerified")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "simple_login");

                            Intent intent = new Intent(getApplicationContext(), VerifyCode.class);
                            intent.putExtras(bundle);

                            startActivity(intent);
                            finish();
                        } else {
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }
                    } else {
                        // With "error" true, only the server's message is shown, and nothing is
                        // stored.
                        Dialogs.showMessage(json_obj.getString("message"), LoginActivity.this);
                    }
                } catch (Exception e) {
                    Utility.handleException(e, TAG);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                Dialogs.showMessage(Store.getErrorMessage(error), LoginActivity.this);
            }
        });
    }

    public void openCreateAccount(View view) {
        startActivity(new Intent(getApplicationContext(), CreateAccount.class));
    }

    /**
     * Click handler for email sign-in. Password is checked before email, so with both invalid the
     * email field gets the focus. Only email and password are sent, with no type key.
     */
    public void access_account_info(View view) {
        String email_txt = email.getText().toString().trim();
        String password_txt = password.getText().toString().trim();

        Boolean cancel = false;

        if (password_txt.isEmpty() || password_txt.length() < 8) {
            password.setError("Please provide the valid password of length min 8 characters.");
            password.requestFocus();
            cancel = true;
        }

        if (email_txt.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email_txt).matches()) {
            email.setError("Please provide the valid email");
            email.requestFocus();
            cancel = true;
        }

        if (!cancel) {
            Map<String, String> params = new HashMap<>();
            params.put("email", email_txt);
            params.put("password", password_txt);

            executeLoginRequest(params);
        }
    }

    /**
     * Only the email matters for a reset, so any password error or focus is cleared first so that
     * it does not block the user or confuse them.
     */
    public void forgot_password(View view) {
        String email_txt = email.getText().toString().trim();
        password.setError(null);
        password.clearFocus();

        if (email_txt.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email_txt).matches()) {
            email.setError("Please provide the valid email");
            email.requestFocus();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("email", email_txt);

            String loadingMessage = "Sending verification email";
            AlertDialog dialog = Dialogs.loader(this, loadingMessage);

            RequestHandler requestHandler = RequestHandler.getInstance(getApplicationContext());
            // email_txt is captured by the callback, so the email passed on to VerifyCode is the
            // one sent with the request, even if the field changes meanwhile.
            requestHandler.executeRequest(URLs.RESEND_EMAIL, params, dialog, new VolleyRequestListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json_obj = new JSONObject(result);

                        if (!json_obj.getBoolean("error")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "forgot_password");
                            bundle.putString("email", email_txt);

                            Intent intent = new Intent(getApplicationContext(), VerifyCode.class);
                            intent.putExtras(bundle);

                            // This screen is not finished here, so back from VerifyCode returns to
                            // sign-in.
                            startActivity(intent);
                        } else {
                            Dialogs.showMessage(json_obj.getString("message"), LoginActivity.this);
                        }
                    } catch (Exception e) {
                        Utility.handleException(e, TAG);
                    }
                }

                @Override
                public void onFail(VolleyError error) {
                    Dialogs.showMessage(Store.getErrorMessage(error), LoginActivity.this);
                }
            });
        }
    }

    /**
     * The reply is handled like the Google path, except that every stored field, the name
     * included, comes from the server's user object. A malformed reply goes to
     * Utility.handleException.
     */
    private void executeLoginRequest(final Map<String, String> params) {
        String loadingMessage = "Finding your account - please wait";
        AlertDialog dialog = Dialogs.loader(this, loadingMessage);

        RequestHandler requestHandler = RequestHandler.getInstance(getApplicationContext());
        requestHandler.executeRequest(URLs.ACCESS_ACCOUNT, params, dialog, new VolleyRequestListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json_obj = new JSONObject(result);

                    if (!json_obj.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), json_obj.getString("message"), Toast.LENGTH_LONG).show();
                        JSONObject userJson = json_obj.getJSONObject("user");

                        PreferenceManager.getInstance(getApplicationContext()).setActiveUser();
                        PreferenceManager.getInstance(getApplicationContext()).setActiveUser();
                        PreferenceManager.getInstance(getApplicationContext()).setUserID(userJson.getInt("ID"));
                        PreferenceManager.getInstance(getApplicationContext()).setName(userJson.getString("name"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserEmail(userJson.getString("email"));
                        PreferenceManager.getInstance(getApplicationContext()).setAccountStatus(userJson.getString("status"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserToken(userJson.getString("token"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserPassword(userJson.getString("password"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserAccountType(userJson.getString("type"));

                        // The status is read back from PreferenceManager after the write above, so
                        // this route decision uses the same value that onCreate checks on the next
                        // launch.
                        if (PreferenceManager.getInstance(getApplicationContext()).getAccountStatus().trim().equalsIgnoreCase("unVerified")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "simple_login");

                            Intent intent = new Intent(getApplicationContext(), VerifyCode.class);
                            intent.putExtras(bundle);

                            startActivity(intent);
                            finish();
                        } else {
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }
                    } else {
                        Dialogs.showMessage(json_obj.getString("message"), LoginActivity.this);
                    }
                } catch (Exception e) {
                    Utility.handleException(e, TAG);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                // A network or HTTP failure stores nothing, and the user stays on this screen with
                // the message.
                Dialogs.showMessage(Store.getErrorMessage(error), LoginActivity.this);
            }
        });
    }
}
