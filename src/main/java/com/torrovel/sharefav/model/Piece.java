/*
 * Mutable screen point for one route marker; ComputerGameTest touches a marker at its getCenterx
 * and getCentery to pick that route.
 */
package com.torrovel.sharefav.model;

// A point on the screen (centre of a route marker).
public class Piece {
    private float centerx;
    private float centery;

    public Piece() {
    }

    public Piece(Piece p) {
        // Copies both floats, so the copy then moves independently of p.
        centerx = p.centerx;
        centery = p.centery;
    }

    public float getCenterx() {
        return centerx;
    }

    public void setCenterx(float centerx) {
        this.centerx = centerx;
    }

    public float getCentery() {
        return centery;
    }

    public void setCentery(float centery) {
        this.centery = centery;
    }
}
