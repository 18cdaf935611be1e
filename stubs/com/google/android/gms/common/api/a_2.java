// Stand-in for com.google.android.gms.common.api.Api: a named API with its client builder and client key.
package com.google.android.gms.common.api;

import android.content.Context;

public class a_2<O> {
    private final String name;
    private final a_3<?, O> builder;
    private final g<?> key;

    public <C> a_2(String name, a_3<C, O> builder, g<C> key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }

    // Api.ClientBuilder: builds the API's client for a context and options.
    public abstract static class a_3<C, O> {
        public abstract C a(Context context, O options);
    }

    // Api.ClientKey
    public static final class g<C> {
    }
}
