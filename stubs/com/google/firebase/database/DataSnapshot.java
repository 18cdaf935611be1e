// Stand-in for com.google.firebase.database.DataSnapshot: a copy of the value at a path, read into classes through Gson.
package com.google.firebase.database;

import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return read(type);
    }

    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        return read(((ParameterizedType) indicator.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
    }

    private <T> T read(Type type) {
        try {
            // Gson fills fields directly and ignores getters, setters and @PropertyName, which the
            // real mapper uses.
            return value == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.toJson(value), type);
        } catch (JsonParseException e) {
            throw new DatabaseException(e.getMessage());
        }
    }

    // getKey()
    public String d() {
        return ref.e();
    }

    // getChildrenCount()
    public long b() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    // getChildren(), in the order of the query that read them
    public Iterable<DataSnapshot> e() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.a(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    // getRef()
    public DatabaseReference c() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + d() + ", value = " + value + " }";
    }
}
