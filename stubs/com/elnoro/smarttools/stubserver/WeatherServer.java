// Stand-in for the servers the weather code calls, which can't be had here: the weather server of
// weather.YahooWeatherHelper (GET /weather?lat=&lon=, answered with WeatherInfo's fields), the
// elevation server of weather.VolleyRequestHelper (GET /elevation?locations=lat,lng, answered as
// {"results":[{"elevation":..}]}) and OpenWeatherMap's current weather that weatherlib asks for
// (GET http://api.openweathermap.org/data/2.5/weather?lat=&lon=&units=, reaching this server as
// its HTTP proxy). Each answer is worked out from the observation in observations.csv nearest the
// asked position; sunrise and sunset are those of the asked position today.
// Standalone: java -cp target/classes com.elnoro.smarttools.stubserver.WeatherServer [port]
package com.elnoro.smarttools.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    public static final int PORT = 8321;
    static final String DATA = "stubs/com/elnoro/smarttools/stubserver/observations.csv";

    /** One row of observations.csv: temperatures in °C, wind in m/s, pressure in mb, visibility in m. */
    static class Observation {
        String city, country, condition;
        double lat, lon, elevation, temp, low, high, wind, windDeg, humidity, pressure, visibility, clouds;
    }

    public static HttpServer start(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8);
        Observation[] data = new Observation[lines.size() - 1];
        for (int i = 1; i < lines.size(); i++) {
            String[] f = lines.get(i).split(",");
            Observation o = data[i - 1] = new Observation();
            o.city = f[0];
            o.country = f[1];
            o.condition = f[8];
            double[] v = new double[f.length];
            for (int j = 2; j < f.length; j++) {
                if (j != 8) v[j] = Double.parseDouble(f[j]);
            }
            o.lat = v[2]; o.lon = v[3]; o.elevation = v[4]; o.temp = v[5]; o.low = v[6]; o.high = v[7];
            o.wind = v[9]; o.windDeg = v[10]; o.humidity = v[11]; o.pressure = v[12]; o.visibility = v[13]; o.clouds = v[14];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather", answer(data, (o, q) -> String.format(Locale.US,
                "{\"locationCity\":\"%s\",\"updatedDate\":%d,\"conditionText\":\"%s\",\"conditionTemp\":\"%d\","
                        + "\"forecastLow\":\"%d\",\"forecastHigh\":\"%d\",\"windSpeed\":\"%.1f\",\"windDirection\":\"%.0f\","
                        + "\"atmosphereHumidity\":\"%.0f\",\"atmospherePressure\":\"%.1f\",\"atmosphereVisibility\":\"%.0f\","
                        + "\"astronomySunrise\":%d,\"astronomySunset\":%d}",
                o.city, System.currentTimeMillis() / 1000, o.condition, Math.round(o.temp * 1.8 + 32),
                Math.round(o.low * 1.8 + 32), Math.round(o.high * 1.8 + 32), o.wind * 2.23694, o.windDeg,
                o.humidity, o.pressure, o.visibility, sun(q, true), sun(q, false))));
        server.createContext("/elevation", answer(data, (o, q) -> String.format(Locale.US,
                "{\"results\":[{\"elevation\":%.1f,\"location\":{\"lat\":%s,\"lng\":%s}}],\"status\":\"OK\"}",
                o.elevation, q.get("lat"), q.get("lon"))));
        server.createContext("/data/2.5/weather", answer(data, (o, q) -> {
            // OpenWeatherMap's units: metric is °C and m/s, imperial °F and mph, else kelvin and m/s.
            String units = q.getOrDefault("units", "");
            double scale = units.equals("imperial") ? 1.8 : 1, offset = units.equals("imperial") ? 32 : units.equals("metric") ? 0 : 273.15;
            return String.format(Locale.US, "{\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":[{\"main\":\"%s\",\"description\":\"%s\"}],"
                            + "\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%.0f,\"humidity\":%.0f},"
                            + "\"visibility\":%.0f,\"wind\":{\"speed\":%.2f,\"deg\":%.0f},\"clouds\":{\"all\":%.0f},\"dt\":%d,"
                            + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\"}",
                    q.get("lat"), q.get("lon"), o.condition, o.condition.toLowerCase(Locale.US),
                    o.temp * scale + offset, o.low * scale + offset, o.high * scale + offset, o.pressure, o.humidity,
                    o.visibility, units.equals("imperial") ? o.wind * 2.23694 : o.wind, o.windDeg, o.clouds,
                    System.currentTimeMillis() / 1000, o.country, sun(q, true), sun(q, false), o.city);
        }));
        server.start();
        return server;
    }

    interface Answer {
        String json(Observation nearest, Map<String, String> query);
    }

    /** Answers with the JSON made from the observation nearest the asked lat and lon, or 400 without them. */
    private static HttpHandler answer(Observation[] data, Answer answer) {
        return exchange -> {
            Map<String, String> q = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            if (q.containsKey("locations")) {
                String[] latLng = q.get("locations").split(",");
                q.put("lat", latLng[0]);
                q.put("lon", latLng.length > 1 ? latLng[1] : "");
            }
            try {
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                Observation nearest = null;
                double best = Double.MAX_VALUE;
                for (Observation o : data) {
                    double dLon = Math.abs(o.lon - lon) % 360;
                    dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians((o.lat + lat) / 2));
                    double d = (o.lat - lat) * (o.lat - lat) + dLon * dLon;
                    if (d < best) {
                        best = d;
                        nearest = o;
                    }
                }
                reply(exchange, 200, answer.json(nearest, q));
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"message\":\"lat and lon are needed\"}");
            }
        };
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Today's sunrise or sunset at the asked position in epoch seconds, by the usual sunrise
     * equation; in polar night both fall at solar noon, in polar day half a day from it.
     */
    static long sun(Map<String, String> q, boolean rise) {
        double lat = Math.toRadians(Double.parseDouble(q.get("lat"))), lon = Double.parseDouble(q.get("lon"));
        double n = Math.floor(System.currentTimeMillis() / 86400000.0 + 2440587.5 - 2451545.0 + 0.0008) - lon / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * n) % 360);
        double l = m + Math.toRadians(1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m) + 180 + 102.9372);
        double transit = 2451545.0 + n + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
        double declination = Math.asin(Math.sin(l) * Math.sin(Math.toRadians(23.4397)));
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(declination)) / (Math.cos(lat) * Math.cos(declination));
        double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW))));
        return Math.round((transit + (rise ? -w : w) / 360 - 2440587.5) * 86400);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("weather server stand-in on http://127.0.0.1:" + port);
    }
}
