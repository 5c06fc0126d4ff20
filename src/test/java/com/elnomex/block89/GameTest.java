/*
 * Robolectric tests that launch the activity before each case, then drive the engine by calling
 * updateGame and stepPiece directly, by dispatching touches at button coordinates and by clicking
 * menu items. They check the 16 by 16 grid, score, level, fall delay, played sounds, vibration,
 * the game-over dialog and stored preferences. GameEngine.gameOver is static and outlives each
 * activity, so every case starts by clearing it. Button indices used below: 0 resumes or restarts,
 * 1 pauses and opens the menu, 2 steers left, 4 drops and 5 steers right.
 */
package com.elnomex.block89;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private ActivityController<Block89Activity> controller;

    private Block89Activity activity;

    private GameEngine engine;

    @Before
    public void launch() {
        // A game over left by an earlier case would otherwise carry into this one.
        GameEngine.gameOver = false;
        // Mounted storage lets the game-over screenshot be written; the read-only case overrides
        // this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup runs create, start and resume, so onCreate has already loaded the preferences into
        // the engine.
        controller = Robolectric.buildActivity(Block89Activity.class).setup();
        activity = controller.get();
        engine = activity.gameEngine;
    }

    private void tap(VirtualButton button) {
        touch(MotionEvent.ACTION_DOWN, button);
        touch(MotionEvent.ACTION_UP, button);
    }

    /**
     * The event lands on the button's own coordinates so the engine's hit test resolves it to that
     * button.
     */
    private void touch(int action, VirtualButton button) {
        long now = SystemClock.uptimeMillis();
        engine.dispatchTouchEvent(MotionEvent.obtain(now, now, action, button.getX(), button.getY(), 0));
    }

    private ShadowSoundPool sounds() {
        return shadowOf(engine.soundPool);
    }

    /**
     * Counts non-empty cells across the full 16 by 16 grid, including the cells of pieces in play.
     */
    private int filledCells() {
        int filled = 0;
        for (int column = 0; column < 16; column++)
            for (int row = 0; row < 16; row++)
                filled += engine.getCell(column, row).isEmpty() ? 0 : 1;
        return filled;
    }

    /** Fills every empty cell but those of one column, so that no row is full. */
    private void fillAllBut(int freeColumn) {
        // Cells already filled, such as the current piece's, keep their pattern; in the cases that
        // call this, the next updateGame ends the game.
        for (int column = 0; column < 16; column++)
            for (int row = 0; row < 16; row++)
                if (column != freeColumn && engine.getCell(column, row).isEmpty())
                    engine.getCell(column, row).setPattern(1);
    }

    @Test
    public void startShowsTheGameAndItsThreadPlays() throws Exception {
        // The launcher intent must resolve to this activity, as a device launcher would.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(Block89Activity.class.getName(), launch.getComponent().getClassName());
        assertEquals(6, engine.buttons.length);
        assertTrue(engine.isRunning());
        // The first piece stands at the right edge, in the top row.
        assertEquals(15, engine.currentPiece.getColumn());
        assertEquals(15, engine.currentPiece.getRow());

        // surfaceCreated starts the game thread; the loop polls every 20 ms for up to 5 s until
        // the piece leaves column 15, and surfaceDestroyed must stop the thread before isAlive is
        // checked.
        engine.surfaceCreated(engine.getHolder());
        long end = System.currentTimeMillis() + 5000;
        while (engine.currentPiece.getColumn() == 15 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        engine.surfaceDestroyed(engine.getHolder());
        assertTrue(engine.currentPiece.getColumn() < 15);
        assertFalse(engine.gameThread.isAlive());
    }

    @Test
    public void piecesSlideToTheCentreFallAndLock() {
        Piece first = engine.currentPiece;
        // A fresh piece uses the short 100 ms delay; it becomes 380 once the piece starts falling.
        assertEquals(100, engine.getFallDelay());
        engine.updateGame();
        // The next piece waits at the other edge while the first one is nudged inward.
        assertEquals(0, engine.nextPiece.getColumn());
        assertEquals(14, first.getColumn());
        // Each frame nudges the piece one column inward: 14 after the first frame, then 14 - 3 =
        // 11 after three more.
        for (int frame = 0; frame < 3; frame++)
            engine.updateGame();
        assertEquals(11, first.getColumn());
        // The fifth frame drops it one row, from 15 to 14, and switches to the 380 ms delay.
        engine.updateGame();
        assertEquals(14, first.getRow());
        assertEquals(380, engine.getFallDelay());

        // At most 20 frames, stopping once another piece has become current; by then the waiting
        // piece has taken over from column 0 and no next piece is queued yet.
        for (int frame = 0; frame < 20 && engine.currentPiece == first; frame++)
            engine.updateGame();
        assertFalse(first.isInAir());
        assertNull(engine.nextPiece);
        assertEquals(0, engine.currentPiece.getColumn());
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_explosion));
    }

    @Test
    public void buttonsStayPressedUntilReleasedAndSteerALandedPiece() {
        // Only the press is sent first, to check that the button stays pressed and sounds before
        // release.
        VirtualButton left = engine.buttons[2];
        int column = engine.currentPiece.getColumn();
        touch(MotionEvent.ACTION_DOWN, left);
        assertTrue(left.isPressed());
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_key_press));
        // A fresh piece in the air is not steered.
        assertEquals(column, engine.currentPiece.getColumn());
        touch(MotionEvent.ACTION_UP, left);
        assertFalse(left.isPressed());
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_key_release));
        assertEquals(30, shadowOf(engine.vibrator).getMilliseconds());

        // Dropping lands the piece, so the steering taps that follow move it: left to column - 1,
        // then right back to column.
        tap(engine.buttons[4]);
        assertFalse(engine.currentPiece.isInAir());
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_whoosh));
        tap(left);
        assertEquals(column - 1, engine.currentPiece.getColumn());
        tap(engine.buttons[5]);
        assertEquals(column, engine.currentPiece.getColumn());

        // The menu button pauses the game and, having an id above 4, plays the single
        // press-and-release sound.
        tap(engine.buttons[1]);
        assertFalse(engine.isRunning());
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_key_press_and_release));
    }

    @Test
    public void gameOverKeepsTheHighScoreAndATouchStartsAgain() throws Exception {
        // Score 500 with a nearly full grid ends the game, stores 500 as the high score and writes
        // a non-empty screenshot file.
        engine.score = 500;
        fillAllBut(7);
        engine.updateGame();
        assertTrue(GameEngine.gameOver);
        assertFalse(engine.isRunning());
        assertEquals(500, engine.getHighScore());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "block89.jpg").length() > 0);
        // No open descriptor of this process may still point at the screenshot, so the stream
        // writing it must have been closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("block89.jpg"));
        }

        // Idling the main looper runs the posted GameOverTask so its dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("High score!", shadowOf(dialog).getTitle());
        assertEquals("Score: 500", shadowOf(dialog).getMessage());
        // The neutral button shares the screenshot through a chooser; clicking a dialog button
        // dismisses it, and the dismiss listener clears gameOver.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(GameEngine.gameOver);

        // After the dialog is gone, a touch on the play field starts a new game from score 0.
        tap(engine.buttons[0]);
        assertTrue(engine.isRunning());
        assertEquals(0, engine.score);

        // A lower score keeps the saved one, also in a new start of the app.
        engine.score = 100;
        fillAllBut(7);
        engine.updateGame();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Game over", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A fresh activity reads the stored high score, still 500 after the lower score of 100.
        assertEquals(500, Robolectric.buildActivity(Block89Activity.class).setup().get().gameEngine.getHighScore());
    }

    @Test
    public void screenshotIsSkippedWithoutStorage() {
        // Without writable storage no screenshot path is passed on, so the dialog's share button
        // is GONE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        fillAllBut(7);
        engine.updateGame();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE,
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void leavingPausesAndATouchResumes() {
        controller.pause();
        assertFalse(engine.isRunning());
        // While paused, updateGame leaves the piece where it is, and only a touch resumes play.
        Piece piece = engine.currentPiece;
        int row = piece.getRow();
        engine.updateGame();
        assertEquals(row, piece.getRow());
        controller.resume();
        tap(engine.buttons[0]);
        assertTrue(engine.isRunning());
    }

    @Test
    public void fullRowsClearAndTheRowsAboveComeDown() {
        // The first update spawns the waiting piece; rows 0 and 1 are then filled fully, with one
        // extra cell at column 3 of row 2.
        engine.updateGame();
        Piece waiting = engine.nextPiece;
        for (int column = 0; column < 16; column++) {
            engine.getCell(column, 0).setPattern(1);
            engine.getCell(column, 1).setPattern(2);
        }
        engine.getCell(3, 2).setPattern(3);
        engine.stepPiece();
        engine.updateGame();

        // Both full rows clear, so the cell from row 2 comes down two rows to row 0.
        assertEquals(3, engine.getCell(3, 0).getPattern());
        assertTrue(engine.getCell(3, 2).isEmpty());
        // The waiting piece is not shifted: it becomes the current piece where it stood.
        assertEquals(waiting, engine.currentPiece);
        assertEquals(15, waiting.getRow());
        // The expected score for two rows cleared at level 1 is 1 * 2 * 2 * 2 + 50 = 58, which
        // also raises the level to 2.
        assertEquals(1 * 2 * 2 * 2 + 50, engine.score);
        assertEquals(2, engine.level);
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_coin_2x));
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_levelup));
    }

    @Test
    public void aBlockedEdgeSpawnsAtTheOther() {
        // Rows 12 to 15 of column 0 are blocked, so the next piece has to spawn at column 15.
        for (int row = 12; row < 16; row++)
            engine.getCell(0, row).setPattern(1);
        engine.updateGame();
        assertEquals(15, engine.nextPiece.getColumn());
    }

    @Test
    public void levelNeedsMoreLinesAsItRisesAndStopsAt100() {
        // From level 4 with 1 line counted, one clear only raises the counter to 2, and the second
        // clear reaches level 5.
        engine.level = 4;
        engine.linesTowardsLevel = 1;
        clearOneRow();
        assertEquals(4, engine.level);
        assertEquals(2, engine.linesTowardsLevel);
        clearOneRow();
        assertEquals(5, engine.level);

        // At level 100 a further clear leaves the level at 100.
        engine.level = 100;
        engine.linesTowardsLevel = 100;
        clearOneRow();
        assertEquals(100, engine.level);
    }

    /**
     * Fills only the empty cells of row 0, so the cells of pieces already there stay, then locks
     * the current piece and runs one frame so the row clears.
     */
    private void clearOneRow() {
        for (int column = 0; column < 16; column++)
            if (engine.getCell(column, 0).isEmpty())
                engine.getCell(column, 0).setPattern(1);
        engine.stepPiece();
        engine.updateGame();
    }

    @Test
    public void fallDelayShrinksWithClearEvents() {
        // Clearing pieceFresh skips the 100 ms fresh-piece delay; each pair is a number of clear
        // events and its expected delay in ms.
        engine.pieceFresh = false;
        int[][] delays = { { 4, 300 }, { 5, 280 }, { 11, 220 }, { 25, 150 }, { 45, 130 } };
        for (int[] delay : delays) {
            engine.linesClearEvents = delay[0];
            assertEquals(delay[1], engine.getFallDelay());
        }
    }

    @Test
    public void newGameClearsTheBoardAndWaitsForATouch() {
        engine.score = 300;
        engine.level = 3;
        engine.getCell(5, 0).setPattern(1);
        // A new game resets score and level, leaves only the new piece's cells on the grid and
        // waits for a touch.
        shadowOf(activity).clickMenuItem(R.id.new_game);
        assertEquals(0, engine.score);
        assertEquals(1, engine.level);
        assertEquals(engine.currentPiece.type.cells.length, filledCells());
        assertFalse(engine.isRunning());
        tap(engine.buttons[0]);
        assertTrue(engine.isRunning());
    }

    @Test
    public void soundAndVibrationTurnOffAndOnAndAreKept() {
        // Both toggles switch from the default on to off; the menu is prepared again so its checks
        // show the stored state.
        shadowOf(activity).clickMenuItem(R.id.sound);
        shadowOf(activity).clickMenuItem(R.id.vibration);
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.sound).isChecked());
        assertFalse(menu.findItem(R.id.vibration).isChecked());
        // Clearing the record makes the next check see only sounds from this tap.
        sounds().clearPlayed();
        tap(engine.buttons[2]);
        assertFalse(sounds().wasResourcePlayed(R.raw.sound_key_press));
        assertEquals(0, shadowOf(engine.vibrator).getMilliseconds());

        // A new activity loads the stored false values, so the choice survives a restart.
        GameEngine restarted = Robolectric.buildActivity(Block89Activity.class).setup().get().gameEngine;
        assertFalse(restarted.soundEnabled);
        assertFalse(restarted.vibrateEnabled);

        // A second toggle turns both back on, and a tap sounds and vibrates again.
        shadowOf(activity).clickMenuItem(R.id.sound);
        shadowOf(activity).clickMenuItem(R.id.vibration);
        tap(engine.buttons[2]);
        assertTrue(sounds().wasResourcePlayed(R.raw.sound_key_press));
        assertEquals(30, shadowOf(engine.vibrator).getMilliseconds());
    }

    @Test
    public void closingTheMenuLeavesTheGamePaused() {
        // Closing the menu leaves the game paused; only a touch on the play field resumes it.
        tap(engine.buttons[1]);
        activity.closeOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.isRunning());
        tap(engine.buttons[0]);
        assertTrue(engine.isRunning());
    }
}
