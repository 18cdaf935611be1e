// Stand-in for com.google.firebase.database.FirebaseDatabase: one in-memory tree per process, with listeners called on the main looper;
// reads at paths a test denies are cancelled, as the server's rules do.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.e.g;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FirebaseDatabase {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final List<Registration> registrations = new ArrayList<>();
    private static final Map<String, Object> onDisconnect = new LinkedHashMap<>();
    // For tests: paths whose reads the server's rules deny, with everything below them.
    public static final Set<String> denied = new HashSet<>();
    private static Map<String, Object> root;
    private static long pushCount;

    static {
        reset();
    }

    // A listener added at a query, with the view it was last told about.
    private static class Registration {
        final Query query;
        final Object listener;
        Object last;
        boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    // getInstance()
    public static FirebaseDatabase a() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    // getReference(path)
    public DatabaseReference a(String path) {
        return new DatabaseReference(path);
    }

    /** Empties the tree and drops every listener and onDisconnect operation; .info/connected is true again. */
    public static synchronized void reset() {
        for (Registration r : registrations) {
            r.active = false;
        }
        registrations.clear();
        onDisconnect.clear();
        denied.clear();
        root = new HashMap<>();
        Map<String, Object> info = new HashMap<>();
        info.put("connected", true);
        // This is fixed at zero here, where the real client reports the measured offset to the
        // server's clock.
        info.put("serverTimeOffset", 0L);
        root.put(".info", info);
    }

    /** The client went away: runs the onDisconnect operations and sets .info/connected to false. */
    public static void disconnect() {
        Map<String, Object> ops;
        synchronized (FirebaseDatabase.class) {
            ops = new LinkedHashMap<>(onDisconnect);
            onDisconnect.clear();
        }
        ops.put(".info/connected", false);
        write("", ops);
    }

    static synchronized void onDisconnect(String path, Object value) {
        onDisconnect.remove(path);
        onDisconnect.put(path, value);
    }

    static String path(String base, String child) {
        StringBuilder sb = new StringBuilder();
        for (String key : (base + "/" + child).split("/")) {
            if (!key.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(key);
            }
        }
        return sb.toString();
    }

    static synchronized String pushKey() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        long count = pushCount++;
        for (int i = 7; i >= 0; i--, time /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
        }
        // The last 12 characters come from a process-wide counter rather than the random digits of
        // the real push(), so keys made in one millisecond differ only by call order.
        for (int i = 19; i >= 8; i--, count /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
        }
        return new String(key);
    }

    // Sets each path (relative to base) to its value, a null value removing it, then tells the listeners.
    static g<Void> write(String base, Map<String, ?> values) {
        // Any path is accepted here, .info included, which the real client refuses to write to;
        // disconnect() relies on this to set .info/connected.
        synchronized (FirebaseDatabase.class) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ?> e : values.entrySet()) {
                // Values pass through Gson, which reads an object's fields and ignores getters and
                // @Exclude, where the real client maps public getters and fields.
                put(path(base, e.getKey()), toTree(GSON.toJsonTree(e.getValue()), now));
            }
            prune(root);
            for (Registration r : registrations) {
                Object view = r.query.view(get(r.query.path));
                if (!Objects.equals(view, r.last)) {
                    deliver(r, r.last, view);
                    r.last = view;
                }
            }
        }
        // The task is already complete here because no server is asked, while the real one
        // completes only once the server confirms the write.
        return g.forResult(null);
    }

    private static void put(String path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
            return;
        }
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    // Drops empty nodes, as the server keeps no empty objects.
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(v -> v instanceof Map && prune((Map<String, Object>) v));
        return node.isEmpty();
    }

    static synchronized Object get(String path) {
        Object node = root;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // JSON of a written value -> stored tree of Map/Long/Double/String/Boolean; arrays become index keys.
    private static Object toTree(JsonElement e, long now) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isString()) {
                return p.getAsString();
            }
            BigDecimal number = p.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException ex) {
                return number.doubleValue();
            }
        }
        Map<String, Object> map = new HashMap<>();
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                map.put(String.valueOf(i), toTree(array.get(i), now));
            }
        } else {
            JsonObject object = e.getAsJsonObject();
            if (object.size() == 1 && new JsonPrimitive("timestamp").equals(object.get(".sv"))) {
                return now;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), toTree(entry.getValue(), now));
            }
        }
        map.values().removeIf(Objects::isNull);
        return map.isEmpty() ? null : map;
    }

    // Stored tree -> JSON for reading into a class; a node keyed 0..n like an array is read as one.
    static JsonElement toJson(Object value) {
        if (!(value instanceof Map)) {
            return GSON.toJsonTree(value);
        }
        Map<String, Object> map = (Map<String, Object>) value;
        boolean array = true;
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = Query.intKey(key);
            array = array && index != null && index >= 0;
            max = array ? Math.max(max, index) : max;
        }
        if (array && max + 1 < 2 * map.size()) {
            JsonArray list = new JsonArray();
            for (int i = 0; i <= max; i++) {
                list.add(toJson(map.get(String.valueOf(i))));
            }
            return list;
        }
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            object.add(e.getKey(), toJson(e.getValue()));
        }
        return object;
    }

    static synchronized void listen(Query query, Object listener, boolean once) {
        for (String path : denied) {
            if (query.path.equals(path) || query.path.startsWith(path + "/")) {
                final DatabaseError error = new DatabaseError("Permission denied");
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener instanceof ValueEventListener) {
                        ((ValueEventListener) listener).onCancelled(error);
                    } else {
                        ((ChildEventListener) listener).onCancelled(error);
                    }
                });
                return;
            }
        }
        Registration r = new Registration(query, listener);
        r.last = query.view(get(query.path));
        if (!once) {
            registrations.add(r);
        }
        deliver(r, null, r.last);
    }

    static synchronized void unlisten(Query query, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.path.equals(query.path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private static void deliver(final Registration r, Object before, Object after) {
        final DatabaseReference ref = new DatabaseReference(r.query.path);
        if (r.listener instanceof ValueEventListener) {
            post(r, () -> ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(ref, after)));
            return;
        }
        final ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.emptyMap();
        Map<String, Object> now = after instanceof Map ? (Map<String, Object>) after : Collections.emptyMap();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.a(e.getKey()), e.getValue());
                post(r, () -> listener.onChildRemoved(s));
            }
        }
        List<String> oldOrder = new ArrayList<>(old.keySet());
        List<String> newOrder = new ArrayList<>(now.keySet());
        oldOrder.retainAll(now.keySet());
        newOrder.retainAll(old.keySet());
        String prev = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            final String key = e.getKey();
            final String previous = prev;
            DataSnapshot s = new DataSnapshot(ref.a(key), e.getValue());
            if (!old.containsKey(key)) {
                post(r, () -> listener.a(s, previous));
            } else if (!Objects.equals(old.get(key), e.getValue())) {
                post(r, () -> listener.b(s, previous));
                int i = oldOrder.indexOf(key);
                int j = newOrder.indexOf(key);
                if (!Objects.equals(i > 0 ? oldOrder.get(i - 1) : null, j > 0 ? newOrder.get(j - 1) : null)) {
                    post(r, () -> listener.c(s, previous));
                }
            }
            prev = key;
        }
    }

    private static void post(final Registration r, final Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.active) {
                call.run();
            }
        });
    }
}
