/*
 * Lets the user choose a new password during a reset. change_the_password checks the password
 * locally, then posts it to the server together with the email and code taken from the launching
 * intent's extras. On success a dialog the user can't dismiss otherwise offers an OK button that
 * closes the screen; a server error shows its message and leaves the screen open for another try.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.Interfaces.VolleyRequestListener;
import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.Dialogs;
import alon.MagicDictate.StoreRoom.RequestHandler;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.URLs;
import alon.MagicDictate.StoreRoom.Utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetNewPassword extends AppCompatActivity {

    /**
     * Tag passed to Utility.handleException.
     */
    String TAG = "SetNewPassword";
    EditText new_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);

        getSupportActionBar().hide();

        new_password = findViewById(R.id.password);

    }

    /**
     * Takes a View so the layout can bind it as a button's click handler; the intent must carry
     * the "email" and "code" extras.
     */
    public void change_the_password(View v){

        final String password = new_password.getText().toString().trim();

        // Length is counted after trimming, so "  abcdefg  " counts as 7 characters and is
        // rejected.
        if(password.isEmpty() || password.length()<8){
            new_password.setError("Please provide the valid new password of length min 8 characters.");
            new_password.requestFocus();
        }else{

            Map<String, String> params = new HashMap<>();
            params.put("password", password);
            params.put("email", getIntent().getExtras().getString("email"));
            params.put("code", getIntent().getExtras().getString("code"));

            AlertDialog loader = Dialogs.loader(this, "updating your password");

            // The request goes to URLs.RESEND_PASSWORD with the password, email and code, and the
            // loader is handed to RequestHandler.
            RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.RESEND_PASSWORD, params, loader, new VolleyRequestListener() {

                    @Override
                    public void onSuccess(String response) {

                        try {

                            JSONObject JRoot = new JSONObject(response);

                            if(!JRoot.getBoolean("error")){

                                AlertDialog.Builder builder = new AlertDialog.Builder(SetNewPassword.this);
                                builder.setMessage("Password changed successfully.\nPlease log in using the new password.");
                                // Not cancelable, so the user can leave only through OK, which
                                // finishes this screen.
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();

                            }else{
                                Dialogs.showMessage(JRoot.getString("message"), SetNewPassword.this);
                            }


                        }catch (Exception e){
                            // A malformed reply reaches only this handler, and no dialog is shown.
                            Utility.handleException(e, TAG);
                        }

                    }


                    @Override
                    public void onFail(VolleyError error) {
                        // Network failures show a message and keep the screen open for a retry.
                        Dialogs.showMessage(Store.getErrorMessage(error), SetNewPassword.this);
                    }
            });

        }

    }

}
