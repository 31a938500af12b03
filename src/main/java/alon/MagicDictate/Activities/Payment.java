/*
 * Sells minutes of use. It fetches the price of one minute from the server, checks the number of
 * minutes the user types, shows the bill, and then charges it either through the PayPal SDK or
 * through a web card-payment page. onCreate starts the PayPal service, wires both buttons and a
 * text watcher, and requests the price last. Until that price arrives the watcher ignores input,
 * so totalAmount stays null and both pay buttons refuse. A PayPal result comes back through
 * onActivityResult, and its payment id is verified by the server before the new time balance is
 * stored.
 */
package alon.MagicDictate.Activities;

import alon.MagicDictate.Interfaces.AlertDialogListener;
import alon.MagicDictate.Interfaces.VolleyRequestListener;
import alon.MagicDictate.R;
import alon.MagicDictate.StoreRoom.Dialogs;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.RequestHandler;
import alon.MagicDictate.StoreRoom.Store;
import alon.MagicDictate.StoreRoom.URLs;
import alon.MagicDictate.StoreRoom.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity {

    private static final String CONFIG_ENVIRONMENT = "live";
    /**
     * Static, so every instance of this screen shares one configuration; the same object is given
     * to the PayPal service and to each checkout intent.
     */
    private static PayPalConfiguration paypalConfig = new PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT)
            .clientId("YOUR_PAYPAL_CLIENT_ID");

    EditText minutes;
    /**
     * Request code for the PayPal checkout; onActivityResult handles only results carrying this
     * value.
     */
    final int REQUEST_CODE = 1;
    String TAG = "Payment";
    Button btnPay;
    Button btnPayWithCard;
    /**
     * Minutes the user entered, set only when the text parses to a whole number from 5 to 1000;
     * null means there is no usable amount.
     */
    Integer totalAmount;
    /**
     * Set by the text watcher whenever the field is empty, unparsable or out of range; both submit
     * methods refuse while it is true or while totalAmount is null.
     */
    Boolean amountError = false;
    /**
     * USD price of one minute, taken from the server; it stays null until getAmountForMinute
     * succeeds, and the watcher does nothing while it is null.
     */
    Double priceForMinute = null;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);


        // Started before any checkout can launch, handing the shared configuration to the service.
        startPayPalService();


        minutes = findViewById(R.id.minutes);
        btnPayWithCard = findViewById(R.id.btnPayWithCard);

        btnPay = findViewById(R.id.btnPay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaymentWithPaypalSubmit();
            }
        });



        btnPayWithCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaymentWithCardSubmit();
            }
        });





        getSupportActionBar().hide();

        minutes.setTextColor(getResources().getColor(R.color.white));

        minutes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // No bill can be computed without a price, so input typed before the server
                // answers is not checked and totalAmount stays null.
                if(priceForMinute==null)
                    return;

                // is minutes field empty ?
                if(s.toString().trim().isEmpty()){
                    // An empty field clears the shown bill and raises the error flag, so neither
                    // pay button goes ahead.
                    minutes.setError("Please enter minute value");
                    minutes.requestFocus();
                    amountError = true;
                    ((TextView) findViewById(R.id.totalAmount)).setText("");
                    return;
                }

                try{

                    // Only whole numbers parse; "10.5" or "abc" throw and land in the catch, which
                    // clears the bill and totalAmount.
                    totalAmount = Integer.parseInt(s.toString().trim());

                    // Both bounds are inclusive, so 5 and 1000 pass and 4 fails; on failure
                    // totalAmount is reset to null so an earlier value can't be paid.
                    if(totalAmount<5 || totalAmount>1000){
                        amountError = true;
                        minutes.setError("Please enter a value between 5 to 1000");
                        minutes.requestFocus();
                        ((TextView) findViewById(R.id.totalAmount)).setText("");
                        totalAmount = null;
                        return;
                    }

                    ((TextView) findViewById(R.id.totalAmount)).setText("Total Bill is " + String.format("%.2f", new BigDecimal((double) totalAmount * priceForMinute)) + "$");
                    // The shown bill is rounded to cents, for example 10 minutes at 0.5 gives
                    // "Total Bill is 5.00$"; only after that is the error flag cleared.
                    amountError = false;

                }catch (Exception ex){
                    ((TextView) findViewById(R.id.totalAmount)).setText("");
                    minutes.setError("Please enter valid minute value");
                    amountError = true;
                    totalAmount = null;
                }

            }
        });

        // The price request goes last, after the watcher is attached. Its reply fills only
        // priceForMinute and the price label, so a value typed earlier is checked on the next
        // edit.
        getAmountForMinute();

    }

    /**
     * Asks the server for the per-minute price using the stored user token and shows a loader
     * dialog that is handed to RequestHandler. A reply without an error stores "amount" and shows
     * it. A reply carrying "shouldLoginAgain" goes to Utility.handleBrokenToken. Every other
     * outcome ends in a dialog whose OK button closes the screen.
     */
    private void getAmountForMinute(){

        Map<String, String> params = new HashMap<>();
        params.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());

        AlertDialog loader = Dialogs.loader(this, "Please wait a second");

        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.AMOUNT_FOR_MINUTE, params, loader, new VolleyRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {

                    JSONObject JRoot = new JSONObject(response);
                    // Read before the error flag, so a reply without "message" throws even on
                    // success and ends in the exception dialog.
                    String message = JRoot.getString("message");

                    if(JRoot.getBoolean("error") == false){

                        priceForMinute = JRoot.getDouble("amount");

                        ((TextView) findViewById(R.id.shower)).setText("1 minute cost $"+priceForMinute+"USD");


                    }else{


                        // Only the presence of the key is tested; its boolean value is passed on
                        // unchanged.
                        if(JRoot.has("shouldLoginAgain"))
                            Utility.handleBrokenToken(Payment.this, message, JRoot.getBoolean("shouldLoginAgain"));

                        else
                            Dialogs.showMessageWithSingleOption(Payment.this, message, "Ok", new AlertDialogListener() {
                                @Override
                                public void positiveButtonListener(DialogInterface dialog) {
                                    dialog.dismiss();
                                    finish();
                                }

                                @Override
                                public void negativeButtonListener(DialogInterface dialog) {

                                }
                            });



                    }


                }catch (Exception e){
                    // A reply that can't be parsed also closes the screen, since nothing on it
                    // works without a price.
                    Dialogs.showMessageWithSingleOption(Payment.this, "Exception: " + e, "Ok", new AlertDialogListener() {
                        @Override
                        public void positiveButtonListener(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }

                        @Override
                        public void negativeButtonListener(DialogInterface dialog) {

                        }
                    });
                }

            }

            @Override
            public void onFail(VolleyError error) {
                // Network or server failures also close the screen once the user confirms.
                Dialogs.showMessageWithSingleOption(Payment.this, Store.getErrorMessage(error), "Ok", new AlertDialogListener() {
                    @Override
                    public void positiveButtonListener(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void negativeButtonListener(DialogInterface dialog) {

                    }
                });
            }
        });

    }

    /**
     * The configuration travels to the service as an intent extra under the SDK's key.
     */
    private void startPayPalService() {
        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", paypalConfig);
        startService(intent);
    }



    /**
     * Builds a USD sale for totalAmount times priceForMinute and opens the SDK checkout; the
     * result returns to onActivityResult with REQUEST_CODE. Both fields must be set, which
     * onPaymentWithPaypalSubmit checks first. The amount is the exact BigDecimal of the double
     * product, for example 20 minutes at 0.25 gives 5.
     */
    private void launchPayPalPayment() {

        PayPalPayment payPalPayment = new PayPalPayment(new BigDecimal((double) totalAmount * (double) priceForMinute),
                "USD",
                getResources().getString(R.string.app_name) + " - Your bill is ready.",
                "sale");

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", paypalConfig);
        intent.putExtra("com.paypal.android.sdk.payment", payPalPayment);
        startActivityForResult(intent, REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the confirmation parcel carries the SDK's JSON; only response.id is
                // taken from it and sent for verification.
                PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    try {

                        String paymentDetails = confirm.toJSONObject()
                                .getJSONObject("response").getString("id");

                        // The time balance changes only after the server confirms this id, not on
                        // the SDK result alone.
                        executePaymentRequest(paymentDetails);

                        Log.i(TAG, paymentDetails);
                        Log.i(TAG, confirm +"");

                    } catch (JSONException e) {
                        // A confirmation without response.id ends here, and nothing is sent to the
                        // server.
                        Utility.handleException(e, TAG);
                    }
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling leaves the screen open with nothing charged.
                Log.i(TAG, "The user canceled.");

            } else if (resultCode == 2) {
                // Result code 2 is the case the message describes: the checkout rejected the
                // payment or the configuration it was given.
                Toast.makeText(this, "An invalid Payment or PayPalConfiguration was submitted.", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Bound to the PayPal button. The guard is the same as on the card path and keeps a null
     * amount away from launchPayPalPayment, whose arithmetic unboxes it.
     */
    public void onPaymentWithPaypalSubmit() {

        if(amountError || totalAmount==null){
            Toast.makeText(Payment.this, "Please enter valid amount value", Toast.LENGTH_SHORT).show();
            return;
        }

        launchPayPalPayment();
    }


    /**
     * Card payments go to PaymentWebView, which receives the unrounded double total under
     * "amount". This screen stays open underneath and records nothing itself.
     */
    public void onPaymentWithCardSubmit() {

        if(amountError || totalAmount==null){
            Toast.makeText(Payment.this, "Please enter valid amount value", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), PaymentWebView.class);
        Bundle b = new Bundle();
        // Integer times Double unboxes both values, for example 10 * 0.5 = 5.0.
        b.putDouble("amount", totalAmount * priceForMinute);
        intent.putExtras(b);
        startActivity(intent);

    }


    /**
     * Verifies a PayPal payment id with the server, sending the token, the id and the amount as
     * the client computed it. On success it saves the server's "newTime" and closes the screen. A
     * server error either goes to the token handler or shows the message with the payment id
     * before closing. A network failure only shows a message and leaves the screen open.
     */
    private void executePaymentRequest(final String paymentId){


        Map<String, String> params = new HashMap<>();
        params.put("token", PreferenceManager.getInstance(getApplicationContext()).getUserToken());
        params.put("payment_id", paymentId);
        // The string is the full decimal expansion of the double product, not the two-decimal form
        // shown to the user.
        params.put("amount_client", String.valueOf(new BigDecimal((double) totalAmount * priceForMinute)));


        AlertDialog loader = Dialogs.loader(this, "Please wait a second - Processing your payment request");

        RequestHandler.getInstance(getApplicationContext()).executeRequest(URLs.VERIFY_PAYPAL_PAYMENT, params, loader, new VolleyRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {

                    JSONObject JRoot = new JSONObject(response);

                    String message = JRoot.getString("message");

                    if(!JRoot.getBoolean("error")){

                        Toast.makeText(Payment.this, message, Toast.LENGTH_SHORT).show();

                        // The balance is stored exactly as the server returns it; no arithmetic is
                        // done on it here.
                        PreferenceManager.getInstance(Payment.this.getApplicationContext()).setTotalTime(JRoot.getLong("newTime"));

                        finish();

                    }else{

                        if(JRoot.has("shouldLoginAgain"))
                            Utility.handleBrokenToken(Payment.this, message, JRoot.getBoolean("shouldLoginAgain"));
                        else{
                            // The payment id is shown so the charge can still be traced when
                            // verification fails.
                            Dialogs.showMessageWithSingleOption(Payment.this, message + "\n\nYour payment ID is " + paymentId, "Ok", new AlertDialogListener() {
                                @Override
                                public void positiveButtonListener(DialogInterface dialog) {
                                    dialog.dismiss();
                                    finish();
                                }

                                @Override
                                public void negativeButtonListener(DialogInterface dialog) {

                                }
                            });
                        }

                    }


                }catch (Exception e){
                    // A reply that can't be parsed goes only to Utility.handleException, and the
                    // screen stays open.
                    Utility.handleException(e, TAG);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                Dialogs.showMessage(Store.getErrorMessage(error), Payment.this);
            }
        });


    }

}
