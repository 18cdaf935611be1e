/*
 * Each nested interface carries the result of one kind of BFragment call; those with default
 * methods let a caller override only the outcome it needs.
 */
package com.torrovel.sharefav;

/**
 * The callbacks through which BFragment hands back its results. BFragment implements this, so its
 * subclasses may name them unqualified.
 */
public interface Callbacks {

    // A session key read or made: onFound(key), or onNone() when there is none.
    interface CounterPartyCallback {
        void onNone();

        void onFound(String key);
    }

    // The user's saved session key (du/<device>/<uid>/s).
    interface LoginCallback extends CounterPartyCallback {
    }

    // This device's looking entry is written.
    interface MatchCallback {
        void onMatch();
    }

    // The user went on, or cancelled; callers that cannot be cancelled implement onContinue only.
    interface ActionCallback {
        void onContinue();

        /**
         * Empty by default, so a cancel is ignored unless the caller overrides it.
         */
        default void onCancel() {
        }
    }

    // The outcome of a session write: the new session key, or the error message.
    interface ErrorCallback {
        /**
         * Both outcomes do nothing by default; a caller overriding neither hears nothing.
         */
        default void onSuccess(String key) {
        }

        default void onError(String message) {
        }
    }

    // The database connection (.info/connected) went up or down.
    interface SessionCallback {
        void onOnline();

        void onOffline();
    }

    /**
     * saveSessionKey calls it after the write, whatever the write's result.
     */
    interface CompletionCallback {
        void onComplete();
    }
}
