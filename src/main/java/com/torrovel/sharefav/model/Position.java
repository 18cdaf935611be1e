/*
 * Holds one cell and its code, and moves that cell step by step for the route search. pack and
 * unpack turn it into the "row,col,type" strings kept in a match's move list. doStep and
 * checkTurn2Super change the object in place, so a caller that needs the old cell must first copy
 * it with the copy constructor.
 */
package com.torrovel.sharefav.model;

/**
 * A cell of the 8x7 field with the code it holds: 0 empty, 1/3 white man/king, 4/12 black
 * man/king; in a route a jumped cell carries its code + 32.
 */
public class Position {
    private byte row;
    private byte col;
    private byte type;

    public Position() {
    }

    public Position(Position p) {
        this(p.row, p.col, p.type);
    }

    public Position(int row, int col, byte type) {
        this.row = (byte) row;
        this.col = (byte) col;
        this.type = type;
    }

    public byte getRow() {
        return row;
    }

    public void setRow(byte row) {
        this.row = row;
    }

    public byte getCol() {
        return col;
    }

    public void setCol(byte col) {
        this.col = col;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    // same cell, whatever it holds
    public boolean same(Position p) {
        return row == p.row && col == p.col;
    }

    // moves this position one cell in direction d
    public void doStep(Direction d) {
        // Compound assignment narrows back to byte. Down and up move the row by 1 and right and
        // left move the column by 1; any other Direction value adds 0 to both.
        row += rowDelta(d);
        col += colDelta(d);
    }

    // the cell one step back against d
    public int getChangedRow(Direction d) {
        // Example: at row 4 with canMoveDown this gives 3, and getChangedRow2 gives 2; the field
        // itself is not changed.
        return row - rowDelta(d);
    }

    public int getChangedCol(Direction d) {
        return col - colDelta(d);
    }

    // the cell two steps back against d
    public int getChangedRow2(Direction d) {
        return row - 2 * rowDelta(d);
    }

    public int getChangedCol2(Direction d) {
        return col - 2 * colDelta(d);
    }

    private static int rowDelta(Direction d) {
        return d == Direction.canMoveDown ? 1 : d == Direction.canMoveUp ? -1 : 0;
    }

    private static int colDelta(Direction d) {
        return d == Direction.canMoveRight ? 1 : d == Direction.canMoveLeft ? -1 : 0;
    }

    // A man on its far row (white row + col 3, black 10) becomes a king here; true when it does.
    public boolean checkTurn2Super() {
        // Example: a white man (1) at row 1, col 2 has a sum of 3 and becomes 3; a black man (4)
        // whose sum is 10 becomes 12. Kings and all other codes are left as they are.
        if ((type == 1 && row + col == 3) || (type == 4 && row + col == 10)) {
            type = (byte) (type * 3);
            return true;
        }
        return false;
    }

    public String pack() {
        return row + "," + col + "," + type;
    }

    public void unpack(String s) {
        // Expects exactly the pack form, such as "5,3,1". With fewer than three parts, or a part
        // that is not a number, it throws, and the fields already parsed before that part keep
        // their new values.
        String[] v = s.split(",");
        row = Byte.parseByte(v[0]);
        col = Byte.parseByte(v[1]);
        type = Byte.parseByte(v[2]);
    }
}
