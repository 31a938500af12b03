/*
 * Callbacks for RequestHandler.executeRequest: the raw response body on success, or Volley's
 * error.
 */
package alon.MagicDictate.Interfaces;

import com.android.volley.VolleyError;

public interface VolleyRequestListener {
    void onSuccess(String result);

    void onFail(VolleyError error);
}
