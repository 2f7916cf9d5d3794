/*
 * Checks the elevation request of VolleyRequestHelper against the local weather server, and again
 * with no server listening. askElevation resets the singleton, sends one request and blocks until
 * the listener has recorded a response string or an error with its name in answers. The test reads
 * answers in order, so each call expects a cleared list.
 */
package com.elnoro.smarttools.weather;

import static com.elnoro.smarttools.weather.YahooWeatherHelperTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.elnoro.smarttools.stubserver.WeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VolleyRequestHelperTest {
    /**
     * Holds the response string on success, or the VolleyError followed by its name on failure.
     */
    private final List<Object> answers = new ArrayList<>();

    private void askElevation(double lat, double lng) throws Exception {
        Field instance = VolleyRequestHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A fresh singleton per call keeps state from an earlier request out of the next one.
        instance.set(null, null);
        VolleyRequestHelper.getInstance().getElevation(lat, lng, "", new VolleyRequestHelper.VolleyListener() {
            @Override
            public void onResponse(String response) {
                answers.add(response);
            }

            @Override
            public void onErrorResponse(VolleyError error, int errorType, String errorName) {
                answers.add(error);
                answers.add(errorName);
            }
        });
        // Waits until the listener has added something; waitFor gives up after about 5 s, so a
        // missing answer fails at the get below.
        waitFor(() -> !answers.isEmpty());
    }

    @Test
    public void elevationComesFromTheServerAndAMissingServerIsAnError() throws Exception {
        HttpServer server = WeatherServer.start(WeatherServer.PORT);
        try {
            askElevation(46.03, 7.74);
        } finally {
            // Stopping the server here, even if the request failed, means the second request finds
            // nothing listening.
            server.stop(0);
        }
        JSONObject result = new JSONObject((String) answers.get(0)).getJSONArray("results").getJSONObject(0);
        assertEquals("the height of Zermatt, the nearest point", 1608, result.getDouble("elevation"), 0);

        answers.clear();
        askElevation(46.03, 7.74);
        // With no server on the port the request fails with NoConnectionError, and the listener
        // receives that class's simple name.
        assertEquals(NoConnectionError.class, answers.get(0).getClass());
        assertEquals("NoConnectionError", answers.get(1));
    }
}
