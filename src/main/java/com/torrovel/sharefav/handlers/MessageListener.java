/*
 * Single-method hook; taking a CharSequence lets styled text through.
 */
package com.torrovel.sharefav.handlers;

/**
 * Shows a status message from the move helper.
 */
public interface MessageListener {
    void showMessage(CharSequence message);
}
