// Stand-in for com.google.android.gms.common.api.Status: a code (0 is success) and a message.
package com.google.android.gms.common.api;

public final class Status {
    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    // getStatusCode()
    public int a() {
        return code;
    }

    // isSuccess()
    public boolean d() {
        // Only 0 counts as success here, while the library also counts negative codes such as -1.
        return code == 0;
    }

    // getStatusMessage()
    public String e() {
        return message;
    }
}
