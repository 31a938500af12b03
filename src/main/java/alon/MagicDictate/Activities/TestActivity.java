/*
 * A launcher screen whose methods, bound to buttons through their View parameter, open the main,
 * password-recovery, registration and login screens. Each one starts its target on top of this
 * screen without finishing it.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

    public void openMain(View v){
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    public void openForgot(View v){
        Intent intent = new Intent(getApplicationContext(), VerifyCode.class);
        // The "state" extra tells VerifyCode that it runs for a forgotten password.
        intent.putExtra("state", "forgot_password");
        startActivity(intent);
    }

    public void openReg(View v){
        startActivity(new Intent(getApplicationContext(), CreateAccount.class));
    }

    public void openLogin(View v){
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }
}
