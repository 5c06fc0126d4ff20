package com.elnomex.block89;

/**
 * A piece in play. It lives in the engine's grid as the pattern of the cells it covers. Its
 * position is its spawn edge column and its top row, and its cells reach inward from that edge.
 */
public class Piece {
    protected final PieceType type;

    protected final GameEngine engine;

    /** 1 when the cells reach right from the edge column, -1 when they reach left. */
    protected final int inward;

    protected int column;

    protected int row;

    /**
     * Put a new piece into the top rows of the grid.
     * 
     * @param left
     *            Whether the piece spawns at the left edge, so that its cells reach right
     */
    public Piece(PieceType type, int column, boolean left, GameEngine engine) {
        this.type = type;
        this.column = column;
        this.engine = engine;
        inward = left ? 1 : -1;
        // This is the top row. Cells reach down from it by their down offset.
        row = engine.gridRows - 1;
        // No fit check is made here.
        place(type.pattern);
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    private int cellColumn(int[] cell, Direction direction) {
        // Example: inward -1, column 15 and cell {1, 0} give column 14. A LEFT step makes it 13.
        return column + cell[0] * inward + (direction == null ? 0 : direction.dx);
    }

    private int cellRow(int[] cell, Direction direction) {
        // Example: row 15 and cell {0, 2} give row 13. A DOWN step makes it 12.
        return row - cell[1] + (direction == null ? 0 : direction.dy);
    }

    /**
     * Whether the piece covers the cell at column cx, row cy.
     */
    public boolean occupies(int cx, int cy) {
        for (int[] cell : type.cells)
            if (cellColumn(cell, null) == cx && cellRow(cell, null) == cy)
                return true;
        return false;
    }

    /**
     * A step is possible when every cell the piece would cover is in the grid and empty or its own.
     */
    public boolean canMove(Direction direction) {
        for (int[] cell : type.cells) {
            int cx = cellColumn(cell, direction);
            int cy = cellRow(cell, direction);
            if (cx < 0 || cx >= engine.gridColumns || cy < 0 || cy >= engine.gridRows)
                return false;
            // Cells this piece already covers count as free, because it leaves them as it moves.
            if (!engine.getCell(cx, cy).isEmpty() && !occupies(cx, cy))
                return false;
        }
        return true;
    }

    /**
     * No bounds check is made here, so canMove must be true first.
     */
    public void move(Direction direction) {
        // Clear first, then write. Cells the old and new places share end up with the pattern, not
        // EMPTY.
        place(Cell.EMPTY);
        column += direction.dx;
        row += direction.dy;
        place(type.pattern);
    }

    public boolean isInAir() {
        return canMove(Direction.DOWN);
    }

    public boolean canDrop() {
        return canMove(Direction.DOWN);
    }

    /**
     * Let the piece fall as far as it can.
     */
    public void drop() {
        // Stops at the first blocked step, and at row 0 at the latest.
        while (canMove(Direction.DOWN))
            move(Direction.DOWN);
    }

    private void place(int pattern) {
        for (int[] cell : type.cells)
            engine.getCell(cellColumn(cell, null), cellRow(cell, null)).setPattern(pattern);
    }
}
