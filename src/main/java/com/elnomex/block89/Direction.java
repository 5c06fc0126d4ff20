package com.elnomex.block89;

/**
 * The ways a piece can move.
 */
public enum Direction {
    /**
     * There is no up step. DOWN lowers the row by one.
     */
    LEFT(-1, 0), RIGHT(1, 0), DOWN(0, -1);

    /** Column step. */
    final int dx;

    /** Row step; row 0 is the bottom row. */
    final int dy;

    Direction(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
