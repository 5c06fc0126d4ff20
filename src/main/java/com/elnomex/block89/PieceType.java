package com.elnomex.block89;

/**
 * The kinds of piece, each with the pattern it shows and its cells. A cell is given as {inward,
 * down}: columns from the spawn edge toward the centre, rows down from the top row.
 */
public enum PieceType {
    /**
     * Offsets are mirrored for pieces at the right edge, where inward is -1. No down offset is
     * above 3, so a piece spans at most four rows.
     */
    SQUARE(1, new int[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } }),
    SYMETRICAL_CORNER(2, new int[][] { { 0, 0 }, { 1, 0 }, { 0, 1 } }),
    ASYMETRICAL_CORNER_RIGHT(3, new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 2 } }),
    /**
     * ASYMETRICAL_CORNER_RIGHT mirrored: its foot points back toward the spawn edge.
     */
    ASYMETRICAL_CORNER_LEFT(4, new int[][] { { 1, 0 }, { 1, 1 }, { 1, 2 }, { 0, 2 } }),
    STEP_UP(5, new int[][] { { 0, 1 }, { 1, 1 }, { 1, 0 }, { 2, 0 } }),
    STEP_DOWN(6, new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 2, 1 } }),
    BAR_SIZE_2(7, new int[][] { { 0, 0 }, { 0, 1 } }),
    BAR_SIZE_3(8, new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 } }),
    BAR_SIZE_4(9, new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 } }),
    SINGLE_DOT(8500, new int[][] { { 0, 0 } });

    /** The pattern code that GameEngine.onDraw shows for this piece. */
    final int pattern;

    /**
     * One array per type, shared by every piece of that type.
     */
    final int[][] cells;

    PieceType(int pattern, int[][] cells) {
        this.pattern = pattern;
        this.cells = cells;
    }
}
