/*
 * Single-method callback; the failure arrives as plain text.
 */
package com.torrovel.sharefav.handlers;

/**
 * Told the error message when an email sign-in or sign-up fails.
 */
public interface AuthCallback {
    void onError(String error);
}
