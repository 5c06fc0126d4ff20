package com.elnomex.block89;

import android.graphics.Rect;

/**
 * One cell of the game grid: its place on screen and the pattern shown there.
 */
public class Cell {
    /** The pattern code of an empty cell. */
    public static final int EMPTY = 0;

    /**
     * Fixed for the cell's life; getRect returns this same object.
     */
    protected final Rect rect;

    /**
     * Every cell starts empty. A piece in play is also stored here, as its type's pattern.
     */
    protected int pattern = EMPTY;

    /**
     * The grid holds each cell at its column and row, so the cell keeps only its rectangle.
     */
    public Cell(int column, int row, int left, int top, int right, int bottom) {
        rect = new Rect(left, top, right, bottom);
    }

    public void clear() {
        pattern = EMPTY;
    }

    public boolean isEmpty() {
        return pattern == EMPTY;
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public Rect getRect() {
        return rect;
    }
}
