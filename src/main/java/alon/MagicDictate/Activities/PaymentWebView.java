/*
 * Opens the web card-payment page in a WebView with JavaScript enabled, building its URL from the
 * server domain, the stored user ID and the amount passed in by Payment.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.URLs;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web_view);


        getSupportActionBar().hide();

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        Bundle b = getIntent().getExtras();

        // The amount is written by Double.toString, so 5.0 becomes "amount=5.0"; a missing
        // "amount" key reads as 0.0.
        String url = (URLs.DOMAIN + "/payments-web?userID="+ PreferenceManager.getInstance(getApplicationContext()).getUserID()+"&amount=" + b.getDouble("amount") + "&main=" + URLs.DOMAIN).trim();

        webView.loadUrl(url);

    }
}
