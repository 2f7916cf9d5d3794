package com.elnoro.smarttools.weather;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;

import java.util.Locale;

/**
 * Asks the elevation server named by the setting R.string.elevation_server for the height of a
 * place. The listener gets the server's JSON, {"results":[{"elevation":metres}]}, on the main
 * thread.
 */
public class VolleyRequestHelper {
    private static VolleyRequestHelper instance;

    private final RequestQueue queue = Volley.newRequestQueue(NVApplication.getContext());

    public interface VolleyListener {
        void onResponse(String response);

        /**
         * errorType is the HTTP status of the server's answer, or 0 when none came; errorName is
         * the kind of error, such as NoConnectionError or ServerError.
         */
        void onErrorResponse(VolleyError error, int errorType, String errorName);
    }

    public static synchronized VolleyRequestHelper getInstance() {
        if (instance == null) {
            instance = new VolleyRequestHelper();
        }
        return instance;
    }

    public void getElevation(double lat, double lng, String key, VolleyListener listener) {
        String url = String.format(Locale.US, "%s/elevation?locations=%f,%f&key=%s",
                NVApplication.getContext().getString(R.string.elevation_server), lat, lng, key);
        queue.add(new StringRequest(Request.Method.GET, url, listener::onResponse,
                error -> listener.onErrorResponse(error,
                        error.networkResponse != null ? error.networkResponse.statusCode : 0, error.getClass().getSimpleName())));
    }
}
