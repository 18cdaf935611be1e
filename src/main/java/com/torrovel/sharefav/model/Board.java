/*
 * Keeps the game position as a byte grid and offers the steps a move needs. pack and unpack turn
 * the grid into a flat list of 56 numbers for storage, applyroute moves a piece, checkTurn2Super
 * must follow it to crown, and checkDefeat reads the result. Cell values used here are 0 empty, 16
 * off the board, 1 and 3 for white, and 4 and 12 for black.
 */
package com.torrovel.sharefav.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The board turned by 45°: 8 rows of 7 cells, screen x = col - row + 4, y = row + col - 3.
 * Cells off the 32 dark squares hold 16 so that no move reaches them.
 */
public class Board {
    private final byte[][] field = new byte[8][7];

    // Black men on the top three screen rows, white men on the bottom three.
    public Board() {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 7; c++) {
                int y = r + c - 3;
                // Example: row 0, col 3 gives y 0 and col minus row 3, a black man; row 4, col 4
                // gives y 5, a white man; row 0, col 0 gives y -3, off the board; screen rows 3
                // and 4 keep the default 0, the empty middle.
                if (y < 0 || y > 7 || c - r < -4 || c - r > 3) {
                    field[r][c] = 16;
                } else if (y < 3) {
                    field[r][c] = 4;
                } else if (y > 4) {
                    field[r][c] = 1;
                }
            }
        }
    }

    /**
     * Copies each row with clone(), so changes to the copy never reach b.
     */
    public Board(Board b) {
        for (int r = 0; r < 8; r++) {
            field[r] = b.field[r].clone();
        }
    }

    /**
     * Returns the live array; writes through it change this board.
     */
    public byte[][] getField() {
        return field;
    }

    public List<Integer> pack() {
        List<Integer> cells = new ArrayList<Integer>();
        for (byte[] row : field) {
            for (byte cell : row) {
                cells.add((int) cell);
            }
        }
        return cells;
    }

    // null keeps the board as it is
    public void unpack(List<Integer> cells) {
        if (cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                // Reverses pack: index i goes to row i / 7, column i % 7, so index 10 lands on row
                // 1, column 3.
                field[i / 7][i % 7] = cells.get(i).byteValue();
            }
        }
    }

    // moves the route's piece: every cell of the route is cleared, the last one gets its piece
    public void applyroute(List<Position> route) {
        // The last position is cleared with the rest and then rewritten, so the piece survives
        // only there; the route needs at least one position.
        for (Position p : route) {
            field[p.getRow()][p.getCol()] = 0;
        }
        Position last = route.get(route.size() - 1);
        field[last.getRow()][last.getCol()] = last.getType();
    }

    // crowns a man that ends the route on its far row
    public void checkTurn2Super(List<Position> route) {
        Position last = route.get(route.size() - 1);
        // Reads the piece now on the last cell, so this must run after applyroute; the type that p
        // reports after its check is what gets written.
        Position p = new Position(last.getRow(), last.getCol(), field[last.getRow()][last.getCol()]);
        if (p.checkTurn2Super()) {
            field[p.getRow()][p.getCol()] = p.getType();
        }
    }

    // 1: white has no pieces left, 2: black has none, 0: both play on
    public int checkDefeat() {
        boolean white = false;
        boolean black = false;
        for (byte[] row : field) {
            for (byte cell : row) {
                white |= cell == 1 || cell == 3;
                black |= cell == 4 || cell == 12;
            }
        }
        // White is checked first, so a board with neither colour returns 1.
        return !white ? 1 : !black ? 2 : 0;
    }
}
