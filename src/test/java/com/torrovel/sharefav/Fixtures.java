/*
 * Steps shared by the engine and screen tests. reset returns the database, the auth state and the
 * SessionManager singleton to empty, and idle and idleUntil let the main looper run work that
 * background threads post to it. drag feeds a view a touch gesture, and member signs up a member
 * and stores its profile. EngineTest calls reset at the start of its setup, before any helper
 * reads those singletons.
 */
package com.torrovel.sharefav;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.session.SessionManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared test steps: a clean process state, idling until posted and background work is done, a signed-in member. */
final class Fixtures {
    private Fixtures() {
    }

    /** Empties the database, forgets the accounts, mails and sign-in listeners, and the session state of an earlier test. */
    static void reset() throws Exception {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        // The field is private and is cleared through reflection; if that field is renamed, every
        // setup that calls reset fails with NoSuchFieldException.
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        idle();
    }

    /** Idles the main looper until nothing is left to run (background tasks post their results there). */
    static void idle() {
        // Five rounds with a short sleep between them give background threads time to post their
        // results before the next round runs them; a single idle call could return before such a
        // result arrives.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Idles until the condition holds, or fails after 10 s. */
    static void idleUntil(BooleanSupplier condition) {
        // The condition is polled every 10 ms and posted work runs each round, so late results are
        // still delivered; past 10000 ms the test fails with an AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** A finger drawn across the view in ten steps, from (x0, y0) to (x1, y1) in its own coordinates. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Event times grow by 10 ms per step and the up event comes at 110 ms, so the view sees a
        // slide lasting about a tenth of a second.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** Signs up a verified email member with an accepted profile (accounts/<uid>), and leaves it signed in. */
    static FirebaseUser member(String email, String userid) {
        // The account is marked verified right after sign-up, and the signed-in user returned by
        // a() supplies the uid for both the profile and its database path.
        FirebaseAuth.getInstance().b(email, "secret1");
        FirebaseAuth.markVerified(email);
        FirebaseUser user = FirebaseAuth.getInstance().a();
        UserProfile profile = new UserProfile();
        profile.setFbid(user.a());
        profile.setE(email);
        // MenuTest later writes 2 into this account's rm to get an account whose user id settings
        // leave unchanged.
        profile.setRm(1);
        profile.setUserid(userid);
        profile.setTc(true);
        FirebaseDatabase.a().a("accounts/" + user.a()).a(profile);
        idle();
        return user;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed, so the caller's thread can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
