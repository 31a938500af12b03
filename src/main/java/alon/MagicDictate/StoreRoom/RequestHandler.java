/*
 * The queue is created on the first getInstance call, from that caller's application context;
 * later calls ignore their context. executeRequest builds a POST StringRequest whose form body is
 * the caller's map. Its two Volley callbacks dismiss the optional loader and then pass the raw
 * body or the VolleyError to the VolleyRequestListener.
 */
package alon.MagicDictate.StoreRoom;

import alon.MagicDictate.Interfaces.VolleyRequestListener;

import android.app.AlertDialog;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * One Volley queue for the whole app. Answers arrive on the main thread.
 */
public class RequestHandler {
    private static RequestHandler instance;
    private final RequestQueue requestQueue;

    private RequestHandler(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized, so two threads calling at once can't each create a queue.
     */
    public static synchronized RequestHandler getInstance(Context context) {
        if (instance == null) {
            instance = new RequestHandler(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Posts params as a form to url. The loader, when there is one, is dismissed before the
     * listener hears of the answer.
     */
    public void executeRequest(String url, final Map<String, String> params, final AlertDialog loader, final VolleyRequestListener listener) {
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The loader closes before the listener runs, even if the listener then
                        // throws.
                        if (loader != null) loader.dismiss();
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loader != null) loader.dismiss();
                        listener.onFail(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley URL-encodes these pairs as the POST body.
                return params;
            }
        };
        addToRequestQueue(request);
    }
}
