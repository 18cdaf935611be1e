// Stand-in for com.google.android.gms.common.internal.Objects: equal, hashCode and a toString helper.
package com.google.android.gms.common.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class ad {
    // equal(a, b)
    public static boolean a(Object a, Object b) {
        return Objects.equals(a, b);
    }

    // hashCode(objects...)
    public static int a(Object... objects) {
        return Arrays.hashCode(objects);
    }

    // toStringHelper(instance)
    public static a_2 a(Object instance) {
        return new a_2(instance);
    }

    // ToStringHelper: "Name{key=value, ...}".
    public static final class a_2 {
        private final Object instance;
        private final List<String> fields = new ArrayList<>();

        a_2(Object instance) {
            this.instance = instance;
        }

        // add(name, value)
        public a_2 a(String name, Object value) {
            // A null name is written as "null" here, while Play services throws a
            // NullPointerException for it.
            fields.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            return instance.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
        }
    }
}
