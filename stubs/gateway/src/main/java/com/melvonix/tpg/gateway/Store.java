/*
 * Stand-in for the app's REST gateway (which cannot be had here): the in-memory object store.
 * Objects are kept flattened (attributes and relationships side by side, a relationship being
 * {"id": ...} or an array of them), under their collection path. Keys starting with "_" are private
 * (passwords, codes, session state) and never leave the gateway.
 */
package com.melvonix.tpg.gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    private static final Pattern DAY = Pattern.compile("\\$DAY([+-]\\d+)?T(\\d\\d):(\\d\\d)");

    final Map<String, JSONObject> objects = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final List<JSONObject> notifications = new ArrayList<>();

    /** The client's date form: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC, milliseconds included. */
    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String now() {
        return iso(new Date());
    }

    static Date parseIso(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            return text.length() == 24 ? format.parse(text) : null;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** "$DAY-2T14:00": that local time, two days before today (the device and the gateway share a clock here). */
    static Object resolveDay(Object value) {
        if (!(value instanceof String)) return value;
        Matcher m = DAY.matcher((String) value);
        if (!m.matches()) return value;
        LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
        LocalTime time = LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        return iso(Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant()));
    }

    static String key(String id) {
        return id == null ? null : id.toLowerCase(Locale.ROOT);
    }

    static boolean isUuid(String text) {
        try {
            return text != null && text.length() == 36 && UUID.fromString(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    void load(JSONObject seed) throws IOException {
        JSONObject collections = seed.getJSONObject("objects");
        for (Iterator<String> it = collections.keys(); it.hasNext(); ) {
            String path = it.next();
            JSONArray list = collections.getJSONArray(path);
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    obj.put(k, resolveDay(obj.get(k)));
                }
                String color = obj.optString("_png", null);
                if (color != null) {
                    byte[] png = png(Color.decode(color));
                    files.put(key(obj.getString("id")), png);
                    obj.put("size", png.length);
                    obj.remove("_png");
                }
                put(path, obj);
            }
        }
    }

    /** A small solid picture with a lighter band across it, so photos tell apart. */
    static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 48, 32);
        g.setColor(color.brighter());
        g.fillRect(0, 12, 48, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Stores (or replaces) an object; fills the bookkeeping fields the client requires. */
    JSONObject put(String path, JSONObject obj) {
        obj.put("_path", path);
        if (!obj.has("createdAt")) obj.put("createdAt", now());
        if (!obj.has("permissions")) obj.put("permissions", 755);
        obj.remove("isInserted");
        obj.remove("hasChanges");
        objects.put(key(obj.getString("id")), obj);
        return obj;
    }

    JSONObject get(String id) {
        return objects.get(key(id));
    }

    /** The object at path/id; "profiles", "tpg_profiles", "files" and "_objects" also reach their subtypes, "categorizables" what has categories. */
    JSONObject get(String path, String id) {
        JSONObject obj = get(id);
        return obj != null && inCollection(obj, path) ? obj : null;
    }

    static boolean inCollection(JSONObject obj, String path) {
        String own = obj.optString("_path");
        return own.equals(path) || path.equals("_objects") || (path.equals("categorizables") && obj.has("categories"))
            || ((path.equals("profiles") || path.equals("tpg_profiles")) && own.endsWith("_profiles"))
            || (path.equals("files") && (own.endsWith("_photos") || own.endsWith("_images") || own.equals("files")));
    }

    List<JSONObject> all(String path) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject obj : objects.values()) {
            if (inCollection(obj, path)) result.add(obj);
        }
        return result;
    }

    /** The objects a relationship value points at (one reference or an array of them). */
    List<JSONObject> follow(Object value) {
        List<JSONObject> result = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject target = get(((JSONObject) value).optString("id"));
            if (target != null) result.add(target);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) result.addAll(follow(array.opt(i)));
        }
        return result;
    }

    static boolean isReference(Object value) {
        return value instanceof JSONObject && ((JSONObject) value).has("id");
    }

    static boolean isReferenceList(Object value) {
        return value instanceof JSONArray && ((JSONArray) value).length() > 0 && isReference(((JSONArray) value).opt(0));
    }

    static JSONObject ref(String id) {
        return new JSONObject().put("id", id);
    }

    JSONObject reference(Object value) {
        String id = ((JSONObject) value).optString("id");
        JSONObject target = get(id);
        JSONObject ref = new JSONObject().put("id", id);
        String type = target != null ? target.optString("type") : ((JSONObject) value).optString("type", null);
        return type == null ? ref : ref.put("type", type);
    }

    /** One JSON:API resource object: id, type, attributes, relationships; private keys left out. */
    JSONObject resource(JSONObject obj) {
        JSONObject attributes = new JSONObject();
        JSONObject relationships = new JSONObject();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("id") || k.equals("type") || k.startsWith("_")) continue;
            Object v = obj.get(k);
            if (isReference(v)) {
                relationships.put(k, new JSONObject().put("data", reference(v)));
            } else if (isReferenceList(v)) {
                JSONArray data = new JSONArray();
                JSONArray array = (JSONArray) v;
                for (int i = 0; i < array.length(); i++) data.put(reference(array.get(i)));
                relationships.put(k, new JSONObject().put("data", data));
            } else {
                attributes.put(k, v);
            }
        }
        return new JSONObject().put("id", obj.getString("id")).put("type", obj.getString("type"))
            .put("attributes", attributes).put("relationships", relationships);
    }

    /** Adds to included every object reached by the dotted include paths, once, primaries excepted. */
    void include(List<JSONObject> primaries, List<String> paths, Map<String, JSONObject> included) {
        for (String path : paths) {
            if (path.isEmpty()) continue;
            List<JSONObject> level = primaries;
            for (String step : path.split("\\.")) {
                List<JSONObject> next = new ArrayList<>();
                for (JSONObject obj : level) next.addAll(follow(obj.opt(step)));
                for (JSONObject obj : next) included.putIfAbsent(key(obj.getString("id")), obj);
                level = next;
            }
        }
        for (JSONObject primary : primaries) included.remove(key(primary.getString("id")));
    }

    JSONObject document(Object data, Map<String, JSONObject> included) {
        JSONObject doc = new JSONObject().put("data", data);
        JSONArray list = new JSONArray();
        for (JSONObject obj : included.values()) list.put(resource(obj));
        return doc.put("included", list);
    }

    JSONObject document(JSONObject obj, List<String> includes) {
        Map<String, JSONObject> included = new LinkedHashMap<>();
        List<JSONObject> primaries = new ArrayList<>();
        primaries.add(obj);
        include(primaries, includes, included);
        return document(resource(obj), included);
    }

    /** Copies client attributes onto a stored object; the keys the gateway owns stay as they are. */
    static void merge(JSONObject target, JSONObject source) {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("id") || k.equals("type") || k.equals("createdAt") || k.startsWith("_")
                || k.equals("isInserted") || k.equals("hasChanges")) continue;
            target.put(k, source.get(k));
        }
    }

    /** A JSON:API resource from a request flattened as the client flattens responses. */
    static JSONObject flatten(JSONObject resource) {
        JSONObject attributes = resource.optJSONObject("attributes");
        JSONObject flat = attributes == null ? new JSONObject() : new JSONObject(attributes.toString());
        flat.put("id", resource.optString("id", UUID.randomUUID().toString()));
        flat.put("type", resource.optString("type"));
        JSONObject relationships = resource.optJSONObject("relationships");
        if (relationships != null) {
            for (Iterator<String> it = relationships.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject rel = relationships.optJSONObject(k);
                Object data = rel == null ? null : rel.opt("data");
                if (data != null) flat.put(k, data);
            }
        }
        return flat;
    }
}
