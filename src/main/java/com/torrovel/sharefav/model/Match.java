/*
 * Read-only holder of one game's state; ComputerGameTest fills it from each sessions/<key> value
 * with getValue(Match.class), then checks the board, the move list, who is to move and the status.
 */
package com.torrovel.sharefav.model;

import java.util.List;

// A game at sessions/<key>.
public class Match implements Cloneable {
    private List<Integer> b; // Board.pack()
    private String c; // player to move
    private String d; // chat key
    private List<String> l; // last move, Position.pack() each
    private int s; // -1 no move yet, 0 in play, 1, 2 game over, 3 retired
    private Player p;
    private Player o;

    public List<Integer> getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public String getD() {
        return d;
    }

    public List<String> getL() {
        return l;
    }

    public int getS() {
        return s;
    }

    public Player getP() {
        return p;
    }

    public Player getO() {
        return o;
    }

    @Override
    public Match clone() {
        try {
            // The copy is shallow: b, l, p and o stay shared with the original, so a change made
            // to a list or a Player through either object shows in both. The catch cannot run,
            // because the class implements Cloneable.
            return (Match) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
