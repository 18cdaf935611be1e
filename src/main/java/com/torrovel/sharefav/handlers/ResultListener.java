/*
 * Single-method callback; true means rejected, not accepted.
 */
package com.torrovel.sharefav.handlers;

/**
 * Told the outcome of a move validation: true when the move was rejected.
 */
public interface ResultListener {
    void onMoveValidated(boolean result);
}
