// Stand-in for com.google.android.gms.common.api.Api: the key of an API's options in GoogleApiClient.
package com.google.android.gms.common.api;

public class a_2<O> {

    /**
     * All three arguments are ignored.
     */
    public <C> a_2(String name, a_3<C, O> builder, g<C> key) {
    }

    // Api.ClientBuilder (the stand-in GoogleApiClient builds no clients).
    public abstract static class a_3<C, O> {
    }

    // Api.ClientKey
    public static final class g<C> {
    }
}
