// Stand-in for com.twitter.sdk.android.core.TwitterCore: holds the active session.
package com.twitter.sdk.android.core;

public class v {
    private static final v instance = new v();
    private final SessionManager sessionManager = new SessionManager();

    // getInstance()
    public static v a() {
        return instance;
    }

    // getSessionManager()
    public SessionManager f() {
        return sessionManager;
    }

    public static class SessionManager {
        /**
         * Held only in memory, unlike the real manager, which persists sessions.
         */
        private y activeSession;

        // setActiveSession(session)
        public void a(y session) {
            activeSession = session;
        }

        // getActiveSession()
        public y b() {
            return activeSession;
        }

        // clearActiveSession()
        public void c() {
            activeSession = null;
        }
    }
}
