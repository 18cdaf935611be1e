/*
 * Carries one candidate move through the search: the board state, where the moving piece stands
 * now, the cells it has passed and the directions still allowed. The test methods read the square
 * under a given position from inField, so inField must be set before they are called.
 * testSameColor also reads position, so that must be set as well.
 */
package com.torrovel.sharefav.model;

import java.util.EnumSet;
import java.util.List;

// A move being searched: the board after it, where the piece stands, and the cells passed.
public class Route {
    private boolean canMove;
    private Board inField;
    private Position position;
    private List<Position> routeToTarget;
    private EnumSet<Direction> rules;
    private Direction lasteatdirection;
    private int weight;

    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public Board getInField() {
        return inField;
    }

    public void setInField(Board inField) {
        this.inField = inField;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public List<Position> getRouteToTarget() {
        return routeToTarget;
    }

    public void setRouteToTarget(List<Position> routeToTarget) {
        this.routeToTarget = routeToTarget;
    }

    public EnumSet<Direction> getRules() {
        return rules;
    }

    public void setRules(EnumSet<Direction> rules) {
        this.rules = rules;
    }

    public Direction getLasteatdirection() {
        return lasteatdirection;
    }

    public void setLasteatdirection(Direction lasteatdirection) {
        this.lasteatdirection = lasteatdirection;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    private byte cell(Position p) {
        return inField.getField()[p.getRow()][p.getCol()];
    }

    public boolean testBlank(Position p) {
        return cell(p) == 0;
    }

    public boolean testBoundary(Position p) {
        // Only code 16 counts as boundary. testBlank is true only for 0, so a boundary cell is
        // neither blank nor a piece of either colour.
        return cell(p) == 16;
    }

    // the cell holds a piece of the moving piece's colour
    public boolean testSameColor(Position p) {
        byte c = cell(p);
        byte own = position.getType();
        // A man and a king of one colour count as the same side: own 3 with cell 1 is true, and
        // own 4 with cell 1 is false. The codes 0 and 16, and any code raised by 32, never match.
        return ((c == 1 || c == 3) && (own == 1 || own == 3))
                || ((c == 4 || c == 12) && (own == 4 || own == 12));
    }
}
