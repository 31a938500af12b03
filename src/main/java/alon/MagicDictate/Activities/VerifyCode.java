/*
 * Checks an emailed code, either to approve a new account or to let a password be reset, chosen by
 * the "state" extra. onCreate reads that state once and fixes userEmail: from the "email" extra
 * for "forgot_password", otherwise from the stored user email. verifyCode checks the entered code
 * and passes it to verifyEmailAddress, whose success branch picks the next screen from the same
 * state. resendEmail asks the server to send the code again to userEmail. Both public methods take
 * a View, the signature Android requires for click handlers declared in a layout.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyCode extends AppCompatActivity {
    TextView emailAddress, orView;
    EditText code;
    Button log_out;
    /**
     * Both are set in onCreate and read by every later request and by the success branch.
     */
    String userEmail, state;
    Bundle unPacker;
    String TAG = "VerifyCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifiy_code);
        getSupportActionBar().hide();

        emailAddress = findViewById(R.id.emailAddress);
        code = findViewById(R.id.code);
        orView = findViewById(R.id.orView);
        log_out = findViewById(R.id.log_out);
        unPacker = getIntent().getExtras();
        // The intent must carry extras with a "state" string. The comparisons ignore case, so
        // "Forgot_Password" also selects the reset path.
        state = unPacker.getString("state").trim();

        // On the reset path the email comes from the intent, and the log out button and its spacer
        // are hidden.
        if (state.equalsIgnoreCase("forgot_password")) {
            emailAddress.setText(unPacker.getString("email"));
            log_out.setVisibility(View.GONE);
            findViewById(R.id.space).setVisibility(View.GONE);
        } else
            emailAddress.setText(PreferenceManager.getInstance(getApplicationContext()).getUserEmail());
        // The address is read back from the TextView and trimmed, so both paths fill userEmail the
        // same way.
        userEmail = emailAddress.getText().toString().trim();

        log_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out clears the active user in PreferenceManager and opens LoginActivity
                // with FLAG_ACTIVITY_CLEAR_TOP. If a LoginActivity is already in the task, it is
                // brought forward and the activities above it are closed.
                finish();
                PreferenceManager.getInstance(getApplicationContext()).removeActiveUser();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    public void verifyCode(View view) {
        String verifyCode = code.getText().toString().trim();
        // Codes shorter than three characters after trimming are refused locally: "12" shows the
        // error, while "123" is sent.
        if (verifyCode.isEmpty() || verifyCode.length() < 3) {
            code.setError("Please enter valid code");
            code.requestFocus();
        } else {
            String case_ = "";
            // The server's "from" value is one of two strings; any state other than
            // "forgot_password" is sent as "verify_account".
            if (state.equalsIgnoreCase("forgot_password")) case_ = "forgot_password";
            else case_ = "verify_account";

            Map<String, String> map = new HashMap<>();
            map.put("code", verifyCode);
            map.put("email", userEmail);
            map.put("from", case_);
            verifyEmailAddress(map);
        }
    }

    /**
     * params is final so the success callback can pass the entered code on to SetNewPassword.
     */
    private void verifyEmailAddress(final Map<String, String> params) {
        AlertDialog dialog = Dialogs.loader(this, "verifying the code");
        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.VERIFY_EMAIL, params,
                dialog, new VolleyRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                finish();
                                // The reset path passes the email and accepted code to
                                // SetNewPassword. The account path stores the status "approved"
                                // and opens MainActivity with "from" set to "account_creation".
                                if (state.equalsIgnoreCase("forgot_password")) {
                                    Toast.makeText(getApplicationContext(), "Code accepted", Toast.LENGTH_SHORT).show();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("email", userEmail);
                                    bundle.putString("code", params.get("code"));
                                    Intent intent = new Intent(getApplicationContext(), SetNewPassword.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    PreferenceManager.getInstance(getApplicationContext()).setAccountStatus("approved");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("from", "account_creation");
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                // A rejected code is reported in a dialog and the screen stays
                                // open for another try.
                                Dialogs.showMessage(jsonObject.getString("message"), VerifyCode.this);
                            }
                        } catch (Exception e) {
                            Utility.handleException(e, TAG);
                        }
                    }

                    @Override
                    public void onFail(VolleyError error) {
                        Dialogs.showMessage(Store.getErrorMessage(error), VerifyCode.this);
                    }
                });
    }

    public void resendEmail(View view) {
        Map<String, String> map = new HashMap<>();
        // Only the email is sent; the server picks the code to resend.
        map.put("email", userEmail);
        AlertDialog dialog = Dialogs.loader(this, "Resending verification email");
        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.RESEND_EMAIL, map, dialog,
                new VolleyRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            Boolean error = object.getBoolean("error");
                            if (!error) {
                                Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Dialogs.showMessage(object.getString("message"), VerifyCode.this);
                            }
                        } catch (Exception e) {
                            Utility.handleException(e, TAG);
                        }
                    }

                    @Override
                    public void onFail(VolleyError error) {
                        Dialogs.showMessage(Store.getErrorMessage(error), VerifyCode.this);
                    }
                });
    }
}
