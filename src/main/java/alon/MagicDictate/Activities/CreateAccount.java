/*
 * Collects name, email and password for a new account, checks them on the device, and posts them
 * to the account-creation endpoint through RequestHandler. On a successful reply the server's user
 * record is written into PreferenceManager, the sign-in screen held in LoginActivity's static
 * field is finished, and VerifyCode opens in the simple_login state. A server error or a network
 * failure is shown in a message dialog instead.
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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CreateAccount extends AppCompatActivity {
    /**
     * The four input fields, bound in onCreate; btnRegisterClick reads them and sets errors on
     * them.
     */
    EditText name, email, password, re_password;
    String TAG = "CreateAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        getSupportActionBar().hide();

        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        re_password = findViewById(R.id.re_password);
    }

    /**
     * Click handler that takes a View. All four fields are trimmed first, so leading or trailing
     * spaces never count toward the eight-character minimum.
     */
    public void btnRegisterClick(View view) {
        String name_txt = name.getText().toString().trim();
        String email_txt = email.getText().toString().trim();
        String password_txt = password.getText().toString().trim();
        String re_password_txt = re_password.getText().toString().trim();

        Boolean cancel = false;

        // Only letters and whitespace are allowed; the * would also accept an empty string, so
        // emptiness is checked on its own below. For example, "Ann Lee" passes and "Ann3" fails.
        Pattern p = Pattern.compile("^[a-zA-Z\\s]*$");
        Matcher m = p.matcher(name_txt);

        // The checks run from the last field to the first and each one calls requestFocus. When
        // several fields are invalid, the name check, which runs last here, gets the focus, unless
        // the match check below moves it to password.
        if (re_password_txt.isEmpty() || re_password_txt.length() < 8) {
            re_password.setError("Please provide the valid re password of length min 8 characters.");
            re_password.requestFocus();
            cancel = true;
        }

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

        if (name_txt.isEmpty() || !m.matches()) {
            name.setError("Please provide the valid name");
            name.requestFocus();
            cancel = true;
        }

        Log.i(TAG, "Checking password and re password match");
        // Runs when at least one password field has text. A match clears the errors on both
        // fields, including a length error set above, but cancel keeps its value. So "abc" typed
        // in both fields loses its error marks but still blocks the request.
        if (!re_password_txt.isEmpty() || !password_txt.isEmpty()) {
            if (re_password_txt.equals(password_txt)) {
                re_password.setError(null);
                password.setError(null);

                re_password.clearFocus();
                password.clearFocus();
            } else {
                re_password.setError("Password and re password do not match.");
                re_password.requestFocus();

                password.setError("Password and re password do not match.");
                password.requestFocus();
                cancel = true;
            }
        }

        if (!cancel) {
            Map<String, String> params = new HashMap<>();
            params.put("name", name_txt);
            params.put("email", email_txt);
            params.put("password", password_txt);
            // Tags the account as a plain email account; LoginActivity reads the stored type back
            // to tell these apart from gmail_login accounts.
            params.put("type", "app_login");

            executeCreateAccountRequest(params);
        }
    }

    private void executeCreateAccountRequest(final Map<String, String> params) {
        String loadingMessage = "Creating account - please wait";
        // The loader dialog is handed to RequestHandler with the request, so this method does not
        // close it itself.
        AlertDialog dialog = Dialogs.loader(this, loadingMessage);

        RequestHandler requestHandler = RequestHandler.getInstance(getApplicationContext());
        requestHandler.executeRequest(URLs.CREATE_ACCOUNT, params, dialog, new VolleyRequestListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The reply must be a JSON object with a boolean "error". A missing key makes
                    // org.json throw, which goes to Utility.handleException with no dialog for the
                    // user.
                    JSONObject json_obj = new JSONObject(result);

                    if (!json_obj.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), json_obj.getString("message"), Toast.LENGTH_LONG).show();
                        JSONObject userJson = json_obj.getJSONObject("user");

                        // Each field comes from the server's user object, not from what was typed,
                        // so values the server changes or normalises are the ones kept. userJson
                        // must hold every key read here, or the first missing one throws and stops
                        // the rest.
                        PreferenceManager.getInstance(getApplicationContext()).setActiveUser();
                        PreferenceManager.getInstance(getApplicationContext()).setActiveUser();
                        PreferenceManager.getInstance(getApplicationContext()).setUserID(userJson.getInt("ID"));
                        PreferenceManager.getInstance(getApplicationContext()).setName(userJson.getString("name"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserEmail(userJson.getString("email"));
                        PreferenceManager.getInstance(getApplicationContext()).setAccountStatus(userJson.getString("status"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserToken(userJson.getString("token"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserPassword(userJson.getString("password"));
                        PreferenceManager.getInstance(getApplicationContext()).setUserAccountType(userJson.getString("type"));

                        // The sign-in screen that opened this one is finished, so after
                        // verification the back stack does not return to the sign-in screen.
                        if (LoginActivity.loginActivity_obj != null) {
                            LoginActivity.loginActivity_obj.finish();
                        }

                        Bundle bundle = new Bundle();
                        // Tells VerifyCode this is a new or unverified login, not a password
                        // reset.
                        bundle.putString("state", "simple_login");

                        Intent intent = new Intent(getApplicationContext(), VerifyCode.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                        finish();
                    } else {
                        Dialogs.showMessage(json_obj.getString("message"), CreateAccount.this);
                    }
                } catch (Exception e) {
                    Utility.handleException(e, TAG);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                // Network and HTTP failures are turned into readable text by
                // Store.getErrorMessage.
                Dialogs.showMessage(Store.getErrorMessage(error), CreateAccount.this);
            }
        });
    }
}
