/*
 * Turns a VolleyError into a message for the user, and formats the current time for use in file
 * names.
 */
package alon.MagicDictate.StoreRoom;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Store {

    /**
     * Checks run from top to bottom and return the first match. Anything unmatched, including a
     * plain VolleyError, falls back to its toString after the prefix.
     */
    public static String getErrorMessage(VolleyError error) {
        // NoConnectionError is a NetworkError, so it is checked first.
        if (error instanceof TimeoutError) return "The server did not answer in time. Please try again.";
        if (error instanceof NoConnectionError) return "No connection to the server. Please check your internet connection.";
        if (error instanceof AuthFailureError) return "The server refused the request.";
        if (error instanceof ServerError) return "The server ran into a problem. Please try again later.";
        if (error instanceof NetworkError) return "Network error. Please check your internet connection.";
        if (error instanceof ParseError) return "The server's answer could not be read.";
        return "Something went wrong: " + error;
    }

    public static String getTimeForFileName() {
        // yyyyMMdd_HHmmss always gives 15 characters, so names made in time order also sort in
        // that order as text; Locale.US keeps the digits ASCII whatever the device language. Two
        // calls in the same second return the same string.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
