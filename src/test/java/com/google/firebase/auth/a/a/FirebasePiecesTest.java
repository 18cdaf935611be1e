/*
 * Robolectric tests of three classes. A binder proxy is checked against a Binder subclass that
 * records each transaction it receives. A factory must return a new client on every call. A token
 * value class must keep the equals and hashCode contract.
 */
package com.google.firebase.auth.a.a;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.c.d.o;
import com.google.firebase.auth.a_2;
import com.google.firebase.auth.e_2;
import com.google.firebase.auth.w;
import com.google.firebase.c.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

/** The app's com.google.firebase files: the auth service proxy y, the API definition z, the token value b_2. */
@RunWith(RobolectricTestRunner.class)
public class FirebasePiecesTest {

    // The auth service on the other side of the binder: reads each request as its code lays it out.
    static class Service extends Binder {
        /**
         * One entry per transaction, in the order they arrive, so the test checks both what was
         * sent and the order of the calls.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * A separate Binder used only for its identity: when readStrongBinder returns this same
         * object, the record says " callbacks".
         */
        final IBinder callbacks = new Binder();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws SecurityException if the parcel's interface token differs, so a call made
            // under the wrong descriptor fails the test.
            data.enforceInterface("com.google.firebase.auth.api.internal.IFirebaseAuthService");
            StringBuilder call = new StringBuilder().append(code);
            // Reads the fields in a fixed order that depends on the code. Code 1 has one string,
            // and codes 7 and 8 have two strings. Codes 26 and 28 have one string and then an int.
            // Every other code has only the int, which is printed after "request:".
            if (code == 1 || code == 7 || code == 8 || code == 26 || code == 28) {
                call.append(' ').append(data.readString());
            }
            if (code == 7 || code == 8) {
                call.append(' ').append(data.readString());
            }
            if (code != 1 && code != 7 && code != 8) {
                call.append(" request:").append(data.readInt());
            }
            call.append(data.readStrongBinder() == callbacks ? " callbacks" : " ?");
            // No expected entry ends in " +more", so each parcel must hold exactly the fields read
            // here, with nothing after the binder.
            call.append(data.dataAvail() == 0 ? "" : " +more");
            calls.add(call.toString());
            reply.writeNoException();
            return true;
        }
    }

    @Test
    public void theProxySendsEachRequestUnderItsCodeInOrder() throws Exception {
        Service service = new Service();
        y proxy = new y(service);
        // Hands the proxy the service's own callbacks binder, so " callbacks" in a record shows
        // that the proxy passed exactly that binder on.
        v callbacks = () -> service.callbacks;
        proxy.a(new o(), callbacks);
        proxy.a(new e_2(), callbacks);
        proxy.a(new w(), callbacks);
        proxy.a("code", callbacks);
        proxy.a("ann@example.org", new a_2(), callbacks);
        proxy.a("ann@example.org", "secret", callbacks);
        proxy.b("ann@example.org", new a_2(), callbacks);
        proxy.b("ann@example.org", "secret", callbacks);
        assertEquals(Arrays.asList(
                "3 request:1 callbacks",
                "29 request:1 callbacks",
                "23 request:1 callbacks",
                "1 code callbacks",
                "26 ann@example.org request:1 callbacks",
                "7 ann@example.org secret callbacks",
                "28 ann@example.org request:1 callbacks",
                "8 ann@example.org secret callbacks"), service.calls);
    }

    @Test
    public void theApiGivesANewClientOnEachCall() {
        Context context = RuntimeEnvironment.getApplication();
        ab options = new ab();
        // Two calls with the same context and options must return different objects.
        assertNotSame(z.a(context, options), z.a(context, options));
    }

    @Test
    public void tokensWithTheSameValueAreEqual() {
        assertEquals(new b_2("t1"), new b_2("t1"));
        assertEquals(new b_2("t1").hashCode(), new b_2("t1").hashCode());
        // Two tokens that both hold null must still be equal, while a String with the same text,
        // or null itself, must not equal a token.
        assertEquals(new b_2(null), new b_2(null));
        assertNotEquals(new b_2("t1"), new b_2("t2"));
        assertNotEquals(new b_2("t1"), "t1");
        assertNotEquals(new b_2("t1"), null);
    }
}
