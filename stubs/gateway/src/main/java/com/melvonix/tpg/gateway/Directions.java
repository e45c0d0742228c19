/*
 * Stand-in for Google's Directions service, which cannot be had here, served by the stand-in gateway
 * at /maps/api/directions/json (the setting tpg.directions.url points the app at it). It answers
 * GET ?origin=LAT,LNG&destination=LAT,LNG&key=KEY as the service does, with one route of one leg:
 * the distance in metres between the two coordinates (great-circle, haversine) and an overview
 * polyline through them in the service's encoded polyline format. A request without a key is
 * denied; an origin or destination that is not a coordinate pair gets NOT_FOUND and no routes.
 */
package com.melvonix.tpg.gateway;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Directions {
    private static final double EARTH_RADIUS_METRES = 6371008.8;

    private Directions() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] body = answer(query).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        Gateway.log("GET /maps/api/directions/json -> 200");
    }

    private static JSONObject answer(Map<String, String> query) {
        JSONObject none = new JSONObject().put("routes", new JSONArray());
        if (query.getOrDefault("key", "").isEmpty()) return none.put("status", "REQUEST_DENIED");
        double[] from = point(query.get("origin"));
        double[] to = point(query.get("destination"));
        if (from == null || to == null) return none.put("status", "NOT_FOUND");
        JSONObject leg = new JSONObject().put("distance", new JSONObject().put("value", Math.round(metres(from, to))));
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
            .put("overview_polyline", new JSONObject().put("points", polyline(from, to)));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    /** "LAT,LNG" as two numbers within range, or null. */
    private static double[] point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: each point's offset from the one before (the first from 0,0) in 1e-5 degrees. */
    private static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long[] last = {0, 0};
        for (double[] point : points) {
            for (int i = 0; i < 2; i++) {
                long e5 = Math.round(point[i] * 1e5);
                encode(e5 - last[i], out);
                last[i] = e5;
            }
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
