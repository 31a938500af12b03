/*
 * Drives the Payment screen against the backend the tests start. Each test signs in a fresh user,
 * waits for the per-minute price to load, enters minutes, and follows the activity the pay button
 * starts. PayPal's answer is built by hand and fed back through receiveResult, so the screen's own
 * check with billing decides whether minutes are credited. The credit is checked both in the
 * device preferences and on the backend user. Card payment is followed into PaymentWebView to
 * check the page it loads.
 */
package alon.MagicDictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import alon.MagicDictate.Activities.MainActivity;
import alon.MagicDictate.Activities.Payment;
import alon.MagicDictate.Activities.PaymentWebView;
import alon.MagicDictate.StoreRoom.PreferenceManager;
import alon.MagicDictate.StoreRoom.URLs;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.StandInBackend;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PaymentJobsTest extends AppTestCase {

    /**
     * The price line gets its text from the backend on another thread, so this waits until it is
     * filled before any check of the bill reads it.
     */
    private static Payment paymentScreen() throws Exception {
        final Payment payment = Robolectric.setupActivity(Payment.class);
        waitFor(() -> ((TextView) payment.findViewById(R.id.shower)).getText().length() > 0);
        return payment;
    }

    /**
     * Enters 10 minutes and taps the given pay button, then returns the activity that tap started,
     * or null when the screen started none.
     */
    private static Intent payTenMinutes(Payment payment, int button) {
        ((EditText) payment.findViewById(R.id.minutes)).setText("10");
        payment.findViewById(button).performClick();
        return shadowOf(payment).getNextStartedActivity();
    }

    /**
     * What PayPal's PaymentActivity answers for a confirmed payment.
     */
    private static Intent confirmed(Intent paymentIntent, String paymentId) throws Exception {
        // Both SDK constructors are non-public, hence reflection. The proof carries the payment ID
        // in all five fields, and the confirmation reuses the PayPalPayment the screen put in its
        // own request, so the amount matches what it sent.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        PayPalPayment payPalPayment = paymentIntent.getParcelableExtra("com.paypal.android.sdk.payment");
        return new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", confirmation.newInstance("live", payPalPayment,
                proof.newInstance(paymentId, paymentId, paymentId, paymentId, paymentId)));
    }

    @Test
    public void minutesFieldShowsTheBillAndRefusesBadValues() throws Exception {
        signedInUser();
        Payment payment = paymentScreen();
        EditText minutes = payment.findViewById(R.id.minutes);
        TextView total = payment.findViewById(R.id.totalAmount);
        assertEquals("1 minute cost $" + StandInBackend.PRICE_FOR_MINUTE + "USD", ((TextView) payment.findViewById(R.id.shower)).getText().toString());

        // Each pair is an input and the error the field shows for it: empty, below 5, above 1000
        // and not a number. For each, the total stays blank and the pay button starts nothing.
        String[][] cases = {{"", "Please enter minute value"}, {"4", "Please enter a value between 5 to 1000"},
                {"1001", "Please enter a value between 5 to 1000"}, {"ten", "Please enter valid minute value"}};
        for (String[] refused : cases) {
            minutes.setText(refused[0]);
            assertEquals(refused[1], String.valueOf(minutes.getError()));
            assertEquals("", total.getText().toString());
            payment.findViewById(R.id.btnPay).performClick();
            assertNull(shadowOf(payment).getNextStartedActivity());
        }
        // 10 minutes gives a 2.50 total, the same 2.5 that the PayPal request and the card page
        // carry in the other tests.
        minutes.setText("10");
        assertEquals("Total Bill is 2.50$", total.getText().toString());
    }

    @Test
    public void payPalPaymentIsUnpaidUntilBillingSaysPaid() throws Exception {
        StandInBackend.User user = signedInUser();
        Payment payment = paymentScreen();
        Intent payPal = payTenMinutes(payment, R.id.btnPay);
        assertEquals(PaymentActivity.class.getName(), payPal.getComponent().getClassName());
        PayPalPayment bill = payPal.getParcelableExtra("com.paypal.android.sdk.payment");
        assertEquals(2.5, bill.toJSONObject().getDouble("amount"), 0.001);

        // PAY-UNPAID was never marked paid on the backend, so verification reports it as not
        // completed and the stored time stays 0.
        shadowOf(payment).receiveResult(payPal, Activity.RESULT_OK, confirmed(payPal, "PAY-UNPAID"));
        assertEquals("This payment has not been completed.\n\nYour payment ID is PAY-UNPAID",
                waitForMessage("Please wait a second - Processing your payment request"));
        assertEquals(0, PreferenceManager.getInstance(context()).getTotalTime());

        // Billing now knows PAY-PAID for 2.5, the 10-minute bill.
        backend.markPaid("PAY-PAID", 2.5);
        // MainActivity is set up and paused before paying; resuming it after the payment is what
        // the last check reads the remaining time from.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        payment = paymentScreen();
        payPal = payTenMinutes(payment, R.id.btnPay);
        shadowOf(payment).receiveResult(payPal, Activity.RESULT_OK, confirmed(payPal, "PAY-PAID"));
        final Payment paid = payment;
        // The screen finishes once the payment is accepted, and waiting on that keeps the credit
        // checks after it.
        waitFor(paid::isFinishing);
        // 10 minutes is 600000 ms, credited both in preferences and on the backend user, and shown
        // as 10:00.
        assertEquals(10 * 60000, PreferenceManager.getInstance(context()).getTotalTime());
        assertEquals(10 * 60000, user.time);
        assertEquals("Remaining time 10:00", ((TextView) main.resume().get().findViewById(R.id.remainingTime)).getText().toString());
    }

    @Test
    public void cardPaymentOpensTheCardPage() throws Exception {
        StandInBackend.User user = signedInUser();
        Intent card = payTenMinutes(paymentScreen(), R.id.btnPayWithCard);
        assertEquals(PaymentWebView.class.getName(), card.getComponent().getClassName());

        // Building the page with the started intent hands it that intent's extras. The loaded URL
        // carries the user ID, the 2.5 amount and the backend domain.
        PaymentWebView page = Robolectric.buildActivity(PaymentWebView.class, card).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(URLs.DOMAIN + "/payments-web?userID=" + user.ID + "&amount=2.5&main=" + URLs.DOMAIN, url);
    }
}
