/*
 * Declaration order fixes the ordinals, from canMoveDown at 0 to canMoveMultipleSteps at 4.
 */
package com.torrovel.sharefav.model;

// Step directions on the stored (45° turned) field; canMoveMultipleSteps is a flag only.
public enum Direction {
    canMoveDown, canMoveUp, canMoveLeft, canMoveRight, canMoveMultipleSteps
}
