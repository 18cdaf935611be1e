// Stand-in for com.google.firebase.database.Query: a path with ordering and limits, and its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String path;
    private String orderBy;
    private String start;
    private String equal;
    private int first;
    private int last;

    Query(String path) {
        this.path = FirebaseDatabase.path("", path);
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.start = start;
        q.equal = equal;
        q.first = first;
        q.last = last;
        return q;
    }

    // addValueEventListener
    public ValueEventListener a(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
        return listener;
    }

    // addListenerForSingleValueEvent
    public void b(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, true);
    }

    // removeEventListener(ValueEventListener)
    public void c(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    // addChildEventListener
    public ChildEventListener a(ChildEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
        return listener;
    }

    // removeEventListener(ChildEventListener)
    public void b(ChildEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    // orderByKey()
    public Query f() {
        Query q = copy();
        q.orderBy = null;
        return q;
    }

    // orderByChild(child)
    public Query e(String child) {
        // A later orderBy call replaces the earlier one here, where the real client throws on
        // combining them.
        Query q = copy();
        q.orderBy = child;
        return q;
    }

    // equalTo(value)
    public Query d(String value) {
        Query q = copy();
        q.equal = value;
        return q;
    }

    // startAt(value)
    public Query b(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    // limitToFirst(n)
    public Query a(int n) {
        // A count of zero or less sets no limit here, and both limits may apply at once, while the
        // real client throws IllegalArgumentException for a non-positive count or a second limit.
        Query q = copy();
        q.first = n;
        return q;
    }

    // limitToLast(n)
    public Query b(int n) {
        Query q = copy();
        q.last = n;
        return q;
    }

    // What a listener here sees of a stored node: its children ordered (by key unless orderByChild), filtered and limited.
    Object view(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        entries.sort((x, y) -> {
            int c = orderBy == null ? 0 : compareValues(sortValue(x), sortValue(y));
            return c != 0 ? c : compareKeys(x.getKey(), y.getKey());
        });
        entries.removeIf(e -> equal != null && compareTo(e, equal) != 0 || start != null && compareTo(e, start) < 0);
        if (first > 0 && entries.size() > first) {
            entries = entries.subList(0, first);
        }
        if (last > 0 && entries.size() > last) {
            entries = entries.subList(entries.size() - last, entries.size());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            out.put(e.getKey(), new Query("").view(e.getValue()));
        }
        return out.isEmpty() ? null : out;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        return e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderBy) : null;
    }

    private int compareTo(Map.Entry<String, Object> e, String bound) {
        return orderBy == null ? compareKeys(e.getKey(), bound) : compareValues(sortValue(e), bound);
    }

    static Integer intKey(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Keys that are 32-bit integers come first, in numeric order, then the others as strings.
    static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    }

    // null, false, true, numbers, strings, then objects.
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a instanceof Map) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof Boolean ? 0 : a.toString().compareTo(b.toString());
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
