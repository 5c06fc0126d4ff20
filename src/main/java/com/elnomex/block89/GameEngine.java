/*
 * Runs a falling-block puzzle on a 16 by 16 grid drawn on a SurfaceView. The constructor loads
 * sounds and bitmaps, and onSizeChanged builds the virtual buttons, screen rectangles, grid cells
 * and random source before it resets and starts a game, so it must run before any update or draw.
 * updateGame advances play one tick per call. It moves or locks the current piece, clears full
 * rows, scores, spawns pieces and handles game over. onDraw renders the same shared fields (grid,
 * buttons, score, level). Touches map to the nearest virtual button and start or resume play, and
 * a GameThread lives from surfaceCreated to surfaceDestroyed.
 */
package com.elnomex.block89;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Runs a game session.
 */
public class GameEngine extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Static and set true at game over; while it is true, onTouchEvent consumes every touch
     * without acting on it.
     */
    public static boolean gameOver = false;

    protected Context context;

    protected Vibrator vibrator;

    protected SoundPool soundPool;

    protected AudioManager audioManager;

    /**
     * SoundPool ids returned by load in the constructor; playSound passes them to SoundPool.play.
     */
    protected int keyPressAndReleaseSoundId;

    protected int keyPressSoundId;

    protected int keyReleaseSoundId;

    protected int bleepSoundId;

    protected int coin1SoundId;

    protected int coin2SoundId;

    protected int coin3SoundId;

    protected int coin4SoundId;

    protected int levelUpSoundId;

    protected int explosionSoundId;

    protected int whooshSoundId;

    protected Bitmap backgroundBitmap;

    protected Bitmap button1Bitmap;

    protected Bitmap button1PressedBitmap;

    protected Bitmap button2Bitmap;

    protected Bitmap button2PressedBitmap;

    protected Bitmap button3Bitmap;

    protected Bitmap button3PressedBitmap;

    protected Bitmap button4Bitmap;

    protected Bitmap button4PressedBitmap;

    protected Bitmap pattern1Bitmap;

    protected Bitmap pattern2Bitmap;

    protected Bitmap pattern3Bitmap;

    protected Bitmap pattern4Bitmap;

    protected Bitmap pattern5Bitmap;

    protected Bitmap pattern6Bitmap;

    protected Bitmap pattern7Bitmap;

    protected Bitmap pattern8Bitmap;

    protected Bitmap pattern9Bitmap;

    /**
     * Drawn by onDraw for cells whose pattern value is exactly 8500, 8501, 8502 or 8503, alongside
     * the 1 to 9 pattern bitmaps.
     */
    protected Bitmap pattern8500Bitmap;

    protected Bitmap pattern8501Bitmap;

    protected Bitmap pattern8502Bitmap;

    protected Bitmap pattern8503Bitmap;

    /**
     * Digit images picked by digitBitmap to draw the five score digits and two level digits.
     */
    protected Bitmap digit0Bitmap;

    protected Bitmap digit1Bitmap;

    protected Bitmap digit2Bitmap;

    protected Bitmap digit3Bitmap;

    protected Bitmap digit4Bitmap;

    protected Bitmap digit5Bitmap;

    protected Bitmap digit6Bitmap;

    protected Bitmap digit7Bitmap;

    protected Bitmap digit8Bitmap;

    protected Bitmap digit9Bitmap;

    /**
     * Six entries rebuilt in onSizeChanged: indexes 0 and 1 are not drawn by onDraw, and indexes 2
     * to 5 are the four action buttons whose pressed state selects the normal or pressed bitmap.
     */
    protected VirtualButton buttons[];

    /**
     * Indexed [column][row] with row 0 at the bottom of the screen, so getCell(x, 0) is a
     * bottom-row cell.
     */
    protected Cell[][] grid;

    protected int gridColumns;

    protected int gridRows;

    protected int spareCounter = 0;

    protected int spareCounter2 = 0;

    protected long spareTimestamp = 0;

    protected int viewWidth;

    protected int viewHeight;

    /**
     * Both cover the whole view and are passed as source and destination when drawing the
     * background.
     */
    protected Rect fullRect;

    protected Rect destRect;

    /**
     * Screen areas for the four action button bitmaps; together they span the full view width in
     * one row.
     */
    protected Rect leftButtonRect;

    protected Rect centerLeftButtonRect;

    protected Rect centerRightButtonRect;

    protected Rect rightButtonRect;

    /**
     * Each rectangle holds one score digit, from ten-thousands down to ones; levelTensRect and
     * levelOnesRect hold the two level digits.
     */
    protected Rect scoreTenThousandsRect;

    protected Rect scoreThousandsRect;

    protected Rect scoreHundredsRect;

    protected Rect scoreTensRect;

    protected Rect scoreOnesRect;
    
    protected Rect levelTensRect;

    protected Rect levelOnesRect;

    /**
     * Pixel bounds of the playing grid, derived from the scaled background in onSizeChanged.
     */
    protected int gridBottomEdge;

    protected int gridRightEdge;

    protected int gridTopOffset;

    protected int gridLeftOffset;

    protected int gridWidth;

    protected int gridHeight;

    /**
     * Boxed flags filled by loadPreferences; vibrate and playSound unbox them, so loadPreferences
     * has to run before either is called.
     */
    protected Boolean vibrateEnabled;

    protected Boolean soundEnabled;

    protected Paint textPaint = new Paint();

    /**
     * Gates updateGame, stepPiece and directional input; pauseGame clears it, and startOrResume or
     * onSizeChanged set it.
     */
    protected Boolean running;

    /**
     * True from the moment a piece becomes current until it first moves down, or until directional
     * input moves it. While true, getFallDelay returns 100 ms and updateGame nudges the piece away
     * from the grid edge.
     */
    protected Boolean pieceFresh;

    /**
     * Set at game over; it makes startOrResume reset the board instead of only resuming.
     */
    protected Boolean gameOverFlag;

    /**
     * Chooses the edge column for the next createPiece call (column 0 when true, the last column
     * when false), and each call flips it.
     */
    protected Boolean spawnLeft;

    protected Random random;

    /**
     * Null between the tick that locks a piece and the tick that promotes nextPiece; both being
     * null at once means game over.
     */
    protected Piece currentPiece;

    /**
     * Created in updateGame whenever it is null and an edge column has room, often while the
     * current piece is still falling; it becomes current on the tick after the current piece
     * locks.
     */
    protected Piece nextPiece;

    protected GameThread gameThread;

    protected int score;
    
    protected int level;

    protected int spareFlag;

    /**
     * Lines cleared since the last level up; reset to 0 rather than reduced when the level rises.
     */
    protected int linesTowardsLevel;
    
    protected int linesClearedTotal;

    /**
     * Counts locks that cleared at least one row, however many rows each cleared; getFallDelay
     * uses it to speed up the fall.
     */
    protected int linesClearEvents;

    /**
     * Constructor
     * 
     * @param context
     *            A reference to the app context
     * @param attrs
     *            View attributes
     */
    public GameEngine(Context context, AttributeSet attrs) {
        // Loads every sound and bitmap up front. Grid, buttons and layout wait for onSizeChanged,
        // because they depend on the view size.
        super(context, attrs);
        this.context = context;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Allows up to four sounds at once on the music stream; the last argument is the
        // sample-rate quality SoundPool takes.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        bleepSoundId = soundPool.load(context, R.raw.sound_bleep, 1);
        coin1SoundId = soundPool.load(context, R.raw.sound_coin_1x, 1);
        coin2SoundId = soundPool.load(context, R.raw.sound_coin_2x, 1);
        coin3SoundId = soundPool.load(context, R.raw.sound_coin_3x, 1);
        coin4SoundId = soundPool.load(context, R.raw.sound_coin_4x, 1);
        explosionSoundId = soundPool.load(context, R.raw.sound_explosion, 1);
        keyPressAndReleaseSoundId = soundPool.load(context, R.raw.sound_key_press_and_release, 1);
        keyPressSoundId = soundPool.load(context, R.raw.sound_key_press, 1);
        keyReleaseSoundId = soundPool.load(context, R.raw.sound_key_release, 1);
        levelUpSoundId = soundPool.load(context, R.raw.sound_levelup, 1);
        whooshSoundId = soundPool.load(context, R.raw.sound_whoosh, 1);

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        button1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button1);
        button1PressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button1_pressed);
        button2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button2);
        button2PressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button2_pressed);
        button3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button3);
        button3PressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button3_pressed);
        button4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button4);
        button4PressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button4_pressed);

        pattern1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_1);
        pattern2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_2);
        pattern3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_3);
        pattern4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_4);
        pattern5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_5);
        pattern6Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_6);
        pattern7Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_7);
        pattern8Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_8);
        pattern9Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_9);
        pattern8500Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_8500);
        pattern8501Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_8501);
        pattern8502Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_8502);
        pattern8503Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_8503);

        digit0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_0);
        digit1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_1);
        digit2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_2);
        digit3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_3);
        digit4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_4);
        digit5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_5);
        digit6Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_6);
        digit7Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_7);
        digit8Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_8);
        digit9Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_9);

        // Fixed 16 by 16 board; onSizeChanged reads these to size the cell array and the cell
        // rectangles, so they must be set first.
        gridColumns = 16;
        gridRows = 16;
        spareFlag = 0;

        // Set up text paint
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(20);

        // Registers this view for surface callbacks, so surfaceCreated and surfaceDestroyed start
        // and stop the game thread.
        getHolder().addCallback(this);
        setFocusable(true);
    }

    /**
     * Maps a single digit to its bitmap. Any value outside 0 to 9 falls to the 0 image: for
     * example, a score of 123456 gives a ten-thousands digit of 12, which is drawn as 0.
     */
    private Bitmap digitBitmap(int digit) {
        Bitmap digitBitmap = null;

        switch (digit) {
            case 0:
                digitBitmap = digit0Bitmap;
                break;
            case 1:
                digitBitmap = digit1Bitmap;
                break;
            case 2:
                digitBitmap = digit2Bitmap;
                break;
            case 3:
                digitBitmap = digit3Bitmap;
                break;
            case 4:
                digitBitmap = digit4Bitmap;
                break;
            case 5:
                digitBitmap = digit5Bitmap;
                break;
            case 6:
                digitBitmap = digit6Bitmap;
                break;
            case 7:
                digitBitmap = digit7Bitmap;
                break;
            case 8:
                digitBitmap = digit8Bitmap;
                break;
            case 9:
                digitBitmap = digit9Bitmap;
                break;
            default:
                digitBitmap = digit0Bitmap;
        }

        return digitBitmap;
    }

    /**
     * Find the virtual button nearest the point specified
     * 
     * @param x
     *            x
     * @param y
     *            y
     * @return The closest virtual button found
     */
    private VirtualButton findNearestButton(int x, int y) {
        // Linear scan comparing squared distances: skipping the square root keeps the same
        // ordering. The strict comparison keeps the earlier button on a tie, and the result is
        // null only if the array is empty.
        VirtualButton nearestButton = null;
        double shortestDistance = Double.MAX_VALUE;
        double currentDistance;

        for (int j = 0; j < buttons.length; j++) {
            VirtualButton b = buttons[j];
            currentDistance = Math.pow(Math.abs(b.getX() - x), 2) + Math.pow(Math.abs(b.getY() - y), 2);
            if (currentDistance < shortestDistance) {
                shortestDistance = currentDistance;
                nearestButton = b;
            }
        }
        return nearestButton;
    }

    /**
     * Play sound
     * 
     * Respect the system volume setting
     * 
     * @param soundId
     *            The sound id to play
     */
    private void playSound(int soundId) {
        // Scales both channels by the ring stream's current-to-max volume ratio; for example, ring
        // volume 5 of 7 plays at about 0.71. Priority is 1, with no loop and normal rate.
        if (soundEnabled) {
            float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING)
                    / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

            soundPool.play(soundId, volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Save a new high score
     * 
     * @param highScore
     *            High score as an int
     */
    private void saveHighScore(int highScore) {
        // commit writes synchronously; getHighScore reads the same "highScore" key from the same
        // default preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("highScore", highScore);
        editor.commit();
    }

    /**
     * Create a new game piece
     */
    private Piece createPiece() {
        // nextInt(10) + 1 yields 1 to 10, and each value selects a different one of the ten types,
        // so each type has a one-in-ten chance; the initial SQUARE is always replaced by the
        // switch.
        PieceType type = PieceType.SQUARE;
        int newPieceRnd = random.nextInt(10) + 1;

        // Make a new random piece of some type
        switch (newPieceRnd) {
            case 1:
                type = PieceType.SQUARE;
                break;
            case 2:
                type = PieceType.SYMETRICAL_CORNER;
                break;
            case 3:
                type = PieceType.ASYMETRICAL_CORNER_RIGHT;
                break;
            case 4:
                type = PieceType.ASYMETRICAL_CORNER_LEFT;
                break;
            case 5:
                type = PieceType.STEP_UP;
                break;
            case 6:
                type = PieceType.STEP_DOWN;
                break;
            case 7:
                type = PieceType.BAR_SIZE_2;
                break;
            case 8:
                type = PieceType.BAR_SIZE_3;
                break;
            case 9:
                type = PieceType.BAR_SIZE_4;
                break;
            case 10:
                type = PieceType.SINGLE_DOT;
                break;
        }

        Piece piece;

        // A left spawn starts in column 0, a right spawn in column gridColumns - 1 (15); the
        // boolean argument tells Piece which side it came from.
        if (spawnLeft)
            piece = new Piece(type, 0, true, this);
        else
            piece = new Piece(type, gridColumns - 1, false, this);

        // Flip spawnLeft so the next piece spawns at the other end of the grid
        spawnLeft = !spawnLeft;

        return piece;
    }

    /**
     * Only sets the flag; callers such as startOrResume and onSizeChanged decide whether a reset
     * must come first.
     */
    private void markRunning() {
        running = true;
    }

    /**
     * Get cell at position cx, cy
     * 
     * @param cx
     *            Column
     * @param cy
     *            Row
     */
    protected final Cell getCell(int cx, int cy) {
        // Column first, then row from the bottom; indexes outside 0 to 15 throw
        // ArrayIndexOutOfBoundsException.
        return grid[cx][cy];
    }

    /**
     * Drop the current piece if running and it can drop.
     */
    public final void stepPiece() {
        // The inner if belongs to the running check: a paused game ignores steps, and a piece that
        // cannot drop is left alone without a sound.
        if (running)
            if (currentPiece.canDrop()) {
                playSound(whooshSoundId);
                currentPiece.drop();
            }
    }

    /**
     * Try to vibrate the device for the given duration if enabled.
     * 
     * @param milliseconds
     *            Number of ms to vibrate
     */
    public final void vibrate(int milliseconds) {
        // No-op when vibration is turned off in preferences.
        if (vibrateEnabled)
            vibrator.vibrate(milliseconds);
    }

    /**
     * Handle directional input
     * 
     * @param direction
     *            The direction to move the current piece
     */
    public final void onDirectionInput(Direction direction) {
        // Locks the current piece object so the move check and the move happen together. A piece
        // that is still fresh and in the air cannot move; once it has fallen one row, or is
        // resting, it can, and a successful move ends its fresh state.
        if (running && currentPiece != null) {
            // Prevent mid-air movements
            synchronized (currentPiece) {
                if (!pieceFresh || (currentPiece != null && !currentPiece.isInAir())) {
                    if (currentPiece.canMove(direction)) {
                        pieceFresh = false;
                        currentPiece.move(direction);
                    }
                }
            }
        }
    }

    /**
     * Show the options menu
     * 
     * It pauses the game.
     */
    public final void showOptionsMenu() {
        // Pauses first so updateGame stops while the menu is open. The cast assumes the view sits
        // in a Block89Activity.
        pauseGame();
        ((Block89Activity) context).openOptionsMenu();
    }

    /**
     * Reset game data
     */
    public final void resetGame() {
        // Starting with false makes the first createPiece spawn at the right edge and leave
        // spawnLeft true for the next one. The grid must already exist, so this runs only after
        // onSizeChanged.
        spawnLeft = false;

        // Reset score
        level = 1;
        score = 0;
        linesClearEvents = 0;
        linesClearedTotal = 0;
        linesTowardsLevel = 0;

        // Reset flags
        gameOverFlag = false;
        // Leaves the game stopped; callers follow with markRunning to begin play.
        running = false;

        // Reset pieces
        nextPiece = null;

        // Reset the grid
        for (int j = 0; j < gridColumns; j++) {
            for (int i = 0; i < gridRows; i++) {
                Cell cell = getCell(j, i); // cell is never null
                cell.clear();
            }
        }
        currentPiece = createPiece();
        pieceFresh = true;
    }

    /**
     * Game play pauses during this delay
     * 
     * @return The delay in milliseconds
     */
    public final int getFallDelay() {
        // Piecewise schedule whose segments meet at their borders. For example, 0 clear events
        // gives 380 ms, 4 gives 300, 5 gives 280, 10 gives 230, 11 gives 220, 25 gives 150, 44
        // gives 131 and 45 or more gives 130.
        int delay;

        if (linesClearEvents < 5) {
            delay = 380 - (linesClearEvents * 20);
        } else if (linesClearEvents >= 5 && linesClearEvents < 11) {
            delay = 280 - ((linesClearEvents - 5) * 10);
        } else if (linesClearEvents >= 11 && linesClearEvents < 25) {
            delay = 220 - ((linesClearEvents - 11) * 5);
        } else if (linesClearEvents >= 25 && linesClearEvents < 45) {
            delay = 150 - ((linesClearEvents - 25) * 1);
        } else if (linesClearEvents >= 45) {
            delay = 130;
        } else {
            delay = 380;
        }

        // A fresh piece always uses 100 ms, whatever the level of play, so the edge nudges in
        // updateGame pass quickly.
        if (pieceFresh)
            delay = 100;

        return delay;
    }

    /**
     * Update the game each frame
     */
    public final void updateGame() {

        // Per tick, in order: move or lock the current piece, then spawn a next piece if none
        // exists, then promote it or end the game. All of this is skipped while paused.
        if (running) {
            if (currentPiece != null) {
                // Row 13 and above is the top three rows. A fresh piece in columns 0 to 3 moves
                // right one column per tick, so one spawned at column 0 passes 1, 2 and 3 to reach
                // 4 before falling; the mirror case moves pieces in columns 12 to 15 left to 11.
                if (pieceFresh && currentPiece.getRow() >= 13 && currentPiece.getColumn() < 4
                        && currentPiece.canMove(Direction.RIGHT)) {
                    // A fresh piece at the left edge immediately steps
                    // towards the center
                    currentPiece.move(Direction.RIGHT);
                } else if (pieceFresh && currentPiece.getRow() >= 13
                        && currentPiece.getColumn() > gridColumns - 5 && currentPiece.canMove(Direction.LEFT)) {
                    // A fresh piece at the right edge immediately steps
                    // towards the center
                    currentPiece.move(Direction.LEFT);
                } else if (currentPiece.canMove(Direction.DOWN)) {
                    // Current piece is not at bottom of grid yet.
                    pieceFresh = false;
                    // Falling one row ends the fresh state, so the 100 ms delay and the edge
                    // nudges stop.
                    currentPiece.move(Direction.DOWN);

                } else {
                    // Lock in the block, clear lines, nullify the currentPiece
                    // This happens if the piece reached the bottom of the grid.
                    // Lock in the current piece.
                    currentPiece = null;

                    // Check for rows filled with blocks
                    int numRowsCleared = 0;
                    // The locked piece's blocks stay in the grid cells, so the scan below treats
                    // them like any settled block.
                    Boolean rowFilled;
                    // Scans from the bottom row up. A full row is emptied, everything above shifts
                    // down one, and i-- rechecks the same row. For example, if rows 2 and 3 are
                    // full, row 2 is cleared, the old row 3 drops into it and is cleared too,
                    // giving numRowsCleared = 2.
                    for (int i = 0; i < gridRows; i++) {
                        rowFilled = true;
                        for (int j = 0; j < gridColumns; j++) {
                            Cell cell = getCell(j, i);
                            if (cell.isEmpty()) {
                                rowFilled = false;
                                break;
                            }
                        }
                        // If the row is full then clear it
                        if (rowFilled) {
                            numRowsCleared++;
                            // Clear the cells
                            for (int k = 0; k < gridColumns; k++) {
                                Cell cell = getCell(k, i);
                                cell.clear();
                            }
                            // Move everything above this row down by one
                            for (int m = i + 1; m < gridRows; m++) {
                                for (int n = 0; n < gridColumns; n++) {
                                    // Cells belonging to a live piece are left where they are so
                                    // only settled blocks shift; currentPiece is null at this
                                    // point, so only nextPiece can match.
                                    if ((currentPiece != null && currentPiece.occupies(n, m))
                                            || (nextPiece != null && nextPiece.occupies(n, m)))
                                        continue;
                                    Cell srcCell = getCell(n, m);
                                    Cell dstCell = getCell(n, m - 1);
                                    dstCell.setPattern(srcCell.getPattern());
                                    // Clearing the source after copying leaves the top row empty
                                    // once the shift reaches it.
                                    srcCell.clear();
                                }
                            }
                            // Start i over at this row (it contains blocks from
                            // above row that previously filled it)
                            i--;
                        }
                    }
                    // Both totals grow only when rows were cleared, and the level counter is
                    // consumed by the level-up check below.
                    linesClearedTotal += numRowsCleared;
                    linesTowardsLevel += numRowsCleared;

                    if (numRowsCleared > 0) {
                        // Count this as an event
                        linesClearEvents++;

                        // Cubic in rows cleared, times level, plus a flat 50. Level 1 with one row
                        // scores 51; level 3 with two rows scores 3 * 8 + 50 = 74.
                        int newPoints = (level * numRowsCleared * numRowsCleared * numRowsCleared) + 50;

                        // Apply the points
                        score += newPoints;
                        Log.d("Block 89", "newPoints " + newPoints + " score " + score);

                        if (numRowsCleared == 1) {
                            playSound(coin1SoundId);
                        } else if (numRowsCleared == 2) {
                            playSound(coin2SoundId);
                        } else if (numRowsCleared == 3) {
                            playSound(coin3SoundId);
                        } else if (numRowsCleared == 4) {
                            playSound(coin4SoundId);
                        }

                        // Level up check
                        int nextLevelThreshold = 1 + level / 2;
                        if (linesTowardsLevel >= nextLevelThreshold && level < 100) {
                            linesTowardsLevel = 0;
                            level++;
                            playSound(levelUpSoundId);
                        }

                    } else {
                        // A lock that clears no rows plays the explosion sound instead of a coin.
                        playSound(explosionSoundId);
                    }
                }

            }

            // Should we spawn another piece?
            if (nextPiece == null) {
                Boolean spawn = false;
                // An edge column counts as free only when its top four cells (rows 12 to 15) are
                // empty.
                Boolean spawnLeftColumnFree = getCell(0, gridRows - 1).isEmpty()
                        && getCell(0, gridRows - 2).isEmpty() && getCell(0, gridRows - 3).isEmpty()
                        && getCell(0, gridRows - 4).isEmpty();
                Boolean spawnRightColumnFree = getCell(gridColumns - 1, gridRows - 1).isEmpty()
                        && getCell(gridColumns - 1, gridRows - 2).isEmpty()
                        && getCell(gridColumns - 1, gridRows - 3).isEmpty()
                        && getCell(gridColumns - 1, gridRows - 4).isEmpty();
                // The preferred side wins if free. Otherwise the other side is used and spawnLeft
                // is flipped so createPiece spawns there. If neither side is free, no next piece
                // is made, and that becomes game over once the current piece locks.
                if (spawnLeft && spawnLeftColumnFree) {
                    spawn = true;
                } else if (!spawnLeft && spawnRightColumnFree) {
                    spawn = true;
                } else if (spawnLeft && spawnRightColumnFree) {
                    spawn = true;
                    spawnLeft = false;
                } else if (!spawnLeft && spawnLeftColumnFree) {
                    spawn = true;
                    spawnLeft = true;
                }
                if (spawn) {
                    nextPiece = createPiece();
                }
            }

            // Should the next piece become the current piece?
            if (currentPiece == null && nextPiece != null) {
                // The promoted piece is fresh, so the next tick may nudge it away from the edge
                // and getFallDelay returns 100 ms.
                currentPiece = nextPiece;
                nextPiece = null;
                pieceFresh = true;
            }
            // Game over?
            else if (currentPiece == null && nextPiece == null) {
                running = false;
                gameOverFlag = true;
                Log.d("Block 89", "Game over");
            }

            // handle game over
            if (currentPiece == null && nextPiece == null) {
                // The static flag makes onTouchEvent ignore all further taps.
                gameOver = true; // game over is in effect
                running = false;
                gameOverFlag = true;
                Log.d("Block 89", "Ahhhhh we died!");
                Boolean isHighScore = false;

                // Strictly greater, so equalling the stored high score is not a new high score.
                if (score > getHighScore()) {
                    saveHighScore(score);
                    isHighScore = true;
                }

                // Generate score string for display
                // TODO Format score with commas, etc.
                // TODO Pick sound and text subtitle based on how many lines
                // cleared
                String scoreText = String.format(context.getString(R.string.score), score);

                // Pick sound and subtitle depending on whether this is a high
                // score
                String subtitle = "";
                if (isHighScore) {
                    playSound(coin4SoundId);
                    subtitle = context.getString(R.string.high_score);
                } else {
                    playSound(coin1SoundId);
                    subtitle = context.getString(R.string.game_over);
                }

                // Save screenshot image
                String bitmapPath = null;
                // Only the MEDIA_MOUNTED state allows writing, so a read-only mount or any other
                // state skips the screenshot.
                String state = Environment.getExternalStorageState();
                boolean mExternalStorageAvailable = false;
                boolean mExternalStorageWriteable = false;
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // We can read and write the media
                    mExternalStorageAvailable = mExternalStorageWriteable = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // We can only read the media
                    mExternalStorageAvailable = true;
                    mExternalStorageWriteable = false;
                } else {
                    // Something else is wrong. It may be one of many other
                    // states, but all we need
                    // to know is we can neither read nor write
                    mExternalStorageAvailable = mExternalStorageWriteable = false;
                }
                if (mExternalStorageAvailable && mExternalStorageWriteable) {

                    // Renders the current frame at view size into an offscreen bitmap by calling
                    // onDraw directly.
                    Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    onDraw(new Canvas(bitmap));

                    File dir = Environment.getExternalStorageDirectory();
                    // A fixed file name at the external storage root, so each game over overwrites
                    // the previous screenshot.
                    File file = new File(dir, "block89.jpg");
                    FileOutputStream fOut;
                    try {
                        fOut = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                        fOut.close();
                        // Set only after a successful write; if storage is unavailable or an
                        // IOException occurs, the path stays null.
                        bitmapPath = file.getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Vibrates for 500 ms when enabled, then posts a GameOverTask to the UI thread
                // with the score text, subtitle and screenshot path (null if none was saved).
                vibrate(500);
                ((Activity) context).runOnUiThread(new GameOverTask(this, scoreText, subtitle, bitmapPath));

            }
        }
    }

    /**
     * Load preferences
     */
    public final void loadPreferences() {
        // Both settings default to enabled when no preference has been stored yet.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        soundEnabled = preferences.getBoolean("enableSound", true);
        vibrateEnabled = preferences.getBoolean("enableVibrator", true);
    }

    /**
     * Retrieves the high score
     * 
     * @return Returns an integer representing the current high score
     */
    public final int getHighScore() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no high score has been saved, so any positive first score counts as a new
        // high score.
        return preferences.getInt("highScore", 0);
    }

    /**
     * Handle keypress sound.
     */
    public final void playKeyPressSound() {
        playSound(keyPressSoundId);
    }

    /**
     * Handle keypress release sound.
     */
    public final void playKeyReleaseSound() {
        playSound(keyReleaseSoundId);
    }

    /**
     * Handle key press and release press sound.
     */
    public final void playKeyPressAndReleaseSound() {
        playSound(keyPressAndReleaseSoundId);
    }

    /**
     * Pause the game
     */
    protected final void pauseGame() {
        // Only clears the flag; the board, pieces and score stay as they are, so startOrResume can
        // continue the same game.
        running = false;
    }

    /**
     * Return running state.
     * 
     * @return Whether the game engine is running.
     */
    public final Boolean isRunning() {
        return running;
    }

    /**
     * Resume game or start a new one.
     */
    protected final void startOrResume() {
        // Three cases: paused and not over, so resume; over, so start a fresh board and run;
        // already running, so do nothing. Every touch-down calls this, so any tap resumes or
        // restarts play.
        if (!running && !gameOverFlag) {
            markRunning();
        } else if (gameOverFlag) {
            resetGame();
            markRunning();
        }
    }

    /**
     * Draws in layers: background, then grid cells, then action buttons, then score and level
     * digits, each on top of the one before.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null)
            return;
        super.onDraw(canvas);

        canvas.drawBitmap(backgroundBitmap, fullRect, destRect, null);

        // Draw the grid cells
        for (int j = 0; j < grid.length; j++) {
            for (int i = 0; i < grid[j].length; i++) {
                Cell cell = grid[j][i]; // a cell is never null

                // Select Bitmap for this cell
                Bitmap bitmap = null;

                // Pattern values with no bitmap (including the value an empty cell holds) draw
                // nothing, leaving the background visible.
                switch (cell.getPattern()) {
                    case 1:
                        bitmap = pattern1Bitmap;
                        break;
                    case 2:
                        bitmap = pattern2Bitmap;
                        break;
                    case 3:
                        bitmap = pattern3Bitmap;
                        break;
                    case 4:
                        bitmap = pattern4Bitmap;
                        break;
                    case 5:
                        bitmap = pattern5Bitmap;
                        break;
                    case 6:
                        bitmap = pattern6Bitmap;
                        break;
                    case 7:
                        bitmap = pattern7Bitmap;
                        break;
                    case 8:
                        bitmap = pattern8Bitmap;
                        break;
                    case 9:
                        bitmap = pattern9Bitmap;
                        break;
                    case 8500:
                        bitmap = pattern8500Bitmap;
                        break;
                    case 8501:
                        bitmap = pattern8501Bitmap;
                        break;
                    case 8502:
                        bitmap = pattern8502Bitmap;
                        break;
                    case 8503:
                        bitmap = pattern8503Bitmap;
                        break;
                    default:
                        bitmap = null;
                        break;
                }

                if (bitmap != null) {
                    // Draw it
                    Rect rect = cell.getRect();

                    canvas.drawBitmap(bitmap, null, rect, null);
                }
            }
        }

        // Draw action buttons
        if (buttons[2].isPressed()) {
            canvas.drawBitmap(button1PressedBitmap, null, leftButtonRect, null);
        } else {
            canvas.drawBitmap(button1Bitmap, null, leftButtonRect, null);
        }
        if (buttons[3].isPressed()) {
            canvas.drawBitmap(button2PressedBitmap, null, centerLeftButtonRect, null);
        } else {
            canvas.drawBitmap(button2Bitmap, null, centerLeftButtonRect, null);
        }
        if (buttons[4].isPressed()) {
            canvas.drawBitmap(button3PressedBitmap, null, centerRightButtonRect, null);
        } else {
            canvas.drawBitmap(button3Bitmap, null, centerRightButtonRect, null);
        }
        if (buttons[5].isPressed()) {
            canvas.drawBitmap(button4PressedBitmap, null, rightButtonRect, null);
        } else {
            canvas.drawBitmap(button4Bitmap, null, rightButtonRect, null);
        }

        int tempScore = score;
        int tempLevel = level;

        // Draw score digits
        int digit;
        // Peels off digits by dividing and subtracting. For example, a score of 4071 draws 0, 4,
        // 0, 7, 1, leading zeros included.
        digit = tempScore / 10000;
        canvas.drawBitmap(digitBitmap(digit), null, scoreTenThousandsRect, null);
        tempScore -= (digit * 10000);
        digit = tempScore / 1000;
        canvas.drawBitmap(digitBitmap(digit), null, scoreThousandsRect, null);
        tempScore -= (digit * 1000);
        digit = tempScore / 100;
        canvas.drawBitmap(digitBitmap(digit), null, scoreHundredsRect, null);
        tempScore -= (digit * 100);
        digit = tempScore / 10;
        canvas.drawBitmap(digitBitmap(digit), null, scoreTensRect, null);
        tempScore -= (digit * 10);
        digit = tempScore;
        canvas.drawBitmap(digitBitmap(digit), null, scoreOnesRect, null);
        
        // The level uses the same method with two digits; level 12 draws 1 then 2.
        digit = tempLevel / 10;
        canvas.drawBitmap(digitBitmap(digit), null, levelTensRect, null);
        tempLevel -= (digit * 10);
        digit = tempLevel;
        canvas.drawBitmap(digitBitmap(digit), null, levelOnesRect, null);
    }

    /**
     * Everything here scales from the background's width-fitted size, not the raw view height. For
     * example, a 320 by 480 background on a 640-wide view gives a multiplier of 2 and a height of
     * 960, and every ratio below is applied to 640 and 960.
     */
    @Override
    public void onSizeChanged(int w_new, int h_new, int w_orig, int h_orig) {
        super.onSizeChanged(w_new, h_new, w_orig, h_orig);

        viewWidth = w_new;
        viewHeight = h_new;

        // Stretch the background image across the screen width. Scale the
        // height accordingly.
        int bitmapWidth = backgroundBitmap.getWidth();
        int bitmapHeight = backgroundBitmap.getHeight();
        double multiplier = (double) viewWidth / (double) bitmapWidth;
        int newBackgroundWidth = viewWidth;
        int newBackgroundHeight = (int) (multiplier * bitmapHeight);
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth, newBackgroundHeight, true);

        // Update rect objects
        fullRect = new Rect(0, 0, viewWidth, viewHeight);
        destRect = new Rect(0, 0, viewWidth, viewHeight);

        // Define virtual buttons
        buttons = null;
        // Buttons 0 and 1 get ids 101 and 102 and sit above the action row; buttons 2 to 5 get ids
        // 1 to 4 and match the four action rectangles.
        buttons = new VirtualButton[6];

        int xCenter = viewWidth / 2;
        int yCenter = (int) (0.4 * newBackgroundHeight);
        buttons[0] = new VirtualButton(xCenter, yCenter, 101, this);

        yCenter = (int) (0.535 * newBackgroundHeight);
        xCenter = (int) (0.865625 * viewWidth);
        buttons[1] = new VirtualButton(xCenter, yCenter, 102, this);

        // Centres the action row between 0.55 of the background height and the view bottom. With a
        // background height of 960 and a view height of 1200: 528 + (1200 - 528) / 2 = 864.
        yCenter = (int) ((0.55 * newBackgroundHeight) + (int) (viewHeight - (0.55 * newBackgroundHeight)) / 2.0);

        xCenter = (int) (0.1328125 * viewWidth);
        buttons[2] = new VirtualButton(xCenter, yCenter, 1, this);

        xCenter = (int) (0.3828125 * viewWidth);
        buttons[3] = new VirtualButton(xCenter, yCenter, 2, this);

        xCenter = (int) (0.6171875 * viewWidth);
        buttons[4] = new VirtualButton(xCenter, yCenter, 3, this);

        xCenter = (int) (0.8671875 * viewWidth);
        buttons[5] = new VirtualButton(xCenter, yCenter, 4, this);

        // Action button rects
        int rectHeight = (int) (0.16 * newBackgroundHeight);
        int rectWidth = (int) (0.234375 * viewWidth);
        int startX = 0;
        int endX = (int) (0.265625 * viewWidth);
        int startY = (int) (yCenter - ((double) rectHeight / 2.f));
        int endY = startY + rectHeight;
        leftButtonRect = new Rect(startX, startY, endX, endY);

        startX = (int) (0.265625 * viewWidth);
        endX = startX + rectWidth;
        centerLeftButtonRect = new Rect(startX, startY, endX, endY);

        startX = centerLeftButtonRect.right;
        endX = startX + rectWidth;
        centerRightButtonRect = new Rect(startX, startY, endX, endY);

        startX = centerRightButtonRect.right;
        endX = startX + (int) (0.265625 * viewWidth);
        rightButtonRect = new Rect(startX, startY, endX, endY);

        // Set grid size
        gridWidth = (int) (0.8 * newBackgroundWidth);
        gridHeight = (int) (0.4266666666666667 * newBackgroundHeight);
        // Set offsets
        gridLeftOffset = (int) (0.1 * newBackgroundWidth);
        gridTopOffset = (int) (0.013333333333333334 * newBackgroundHeight);
        // Set edges
        gridBottomEdge = gridTopOffset + gridHeight;
        gridRightEdge = gridLeftOffset + gridWidth;
        // Fractional cell sizes are kept as doubles, and each edge is cast separately from j *
        // width and (j + 1) * width, so neighbouring cells share edges with no gaps that build up.
        // A 512-pixel grid gives 32-pixel columns.
        double widthOfCell = (double) gridWidth / (double) gridColumns;
        double heightOfCell = (double) gridHeight / (double) gridRows;

        // Construct the grid
        grid = new Cell[gridColumns][gridRows];
        for (int j = 0; j < grid.length; j++) {
            for (int i = 0; i < grid[j].length; i++) {
                // Put i = 0 at bottom. This is the reverse of 2d graphics.
                int flip = gridRows - i - 1;

                int left = (int) (j * widthOfCell) + gridLeftOffset;
                int top = (int) (i * heightOfCell) + gridTopOffset;
                int right = (int) ((j + 1) * widthOfCell) + gridLeftOffset;
                int bottom = (int) ((i + 1) * heightOfCell) + gridTopOffset;
                grid[j][flip] = new Cell(j, flip, left, top, right, bottom);
            }
        }

        // Score rects
        int scoreDigitWidth = (int) (0.0375 * newBackgroundWidth);
        int scoreDigitHeight = (int) (0.02666666666666667 * newBackgroundHeight);
        int scoreDigitTopY = (int) (0.4666666666666667 * newBackgroundHeight);

        int scoreDigitStartX;

        scoreDigitStartX = (int) (0.1125 * newBackgroundWidth);
        scoreTenThousandsRect = new Rect(scoreDigitStartX, scoreDigitTopY, scoreDigitStartX + scoreDigitWidth,
                scoreDigitTopY + scoreDigitHeight);

        scoreDigitStartX = (int) (0.1625 * newBackgroundWidth);
        scoreThousandsRect = new Rect(scoreDigitStartX, scoreDigitTopY, scoreDigitStartX + scoreDigitWidth,
                scoreDigitTopY + scoreDigitHeight);

        scoreDigitStartX = (int) (0.2125 * newBackgroundWidth);
        scoreHundredsRect = new Rect(scoreDigitStartX, scoreDigitTopY, scoreDigitStartX + scoreDigitWidth,
                scoreDigitTopY + scoreDigitHeight);

        scoreDigitStartX = (int) (0.2625 * newBackgroundWidth);
        scoreTensRect = new Rect(scoreDigitStartX, scoreDigitTopY, scoreDigitStartX + scoreDigitWidth, scoreDigitTopY
                + scoreDigitHeight);

        scoreDigitStartX = (int) (0.3125 * newBackgroundWidth);
        scoreOnesRect = new Rect(scoreDigitStartX, scoreDigitTopY, scoreDigitStartX + scoreDigitWidth,
                scoreDigitTopY + scoreDigitHeight);

        int levelDigitStartX;
        
        levelDigitStartX = (int) (0.9125 * newBackgroundWidth);
        levelTensRect = new Rect(levelDigitStartX, scoreDigitTopY, levelDigitStartX + scoreDigitWidth,
                scoreDigitTopY + scoreDigitHeight);        
        
        levelDigitStartX = (int) (0.9625 * newBackgroundWidth);
        levelOnesRect = new Rect(levelDigitStartX, scoreDigitTopY, levelDigitStartX + scoreDigitWidth,
                scoreDigitTopY + scoreDigitHeight);

        // createPiece in resetGame uses random, so it must exist before the reset. Every size
        // change therefore starts a brand-new running game.
        random = new Random();

        // Create new game
        resetGame();

        markRunning();
    }

    /**
     * Synchronized on the view. The masked action is the same for every pointer in the loop, so on
     * an up event each pointer's nearest button is released, and on a down event each is pressed.
     * Move events are ignored, and the event is always consumed.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {

        // Game over taps are ignored.
        if (gameOver) {
            return true;
        }

        for (int j = 0; j < event.getPointerCount(); j++) {

            // Check all buttons
            int xPos = (int) event.getX(j);
            int yPos = (int) event.getY(j);

            if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                    || ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
                // Any touch resolves to some button, however far away, because the nearest one
                // wins.
                VirtualButton b = findNearestButton(xPos, yPos);
                Log.d("Block 89", "Virtual button " + b.getId() + " release.");
                b.release();
            } else if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE) {
                // ACTION_DOWN
                // ACTION_POINTER_DOWN
                VirtualButton b = findNearestButton(xPos, yPos);
                // Runs before the press, so a tap on a paused or finished game starts play in the
                // same event.
                startOrResume();
                b.press();
                Log.d("Block 89", "Virtual button " + b.getId() + " press.");

            }
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is created each time the surface appears, since the previous one was joined
        // when the surface was destroyed.
        gameThread = new GameThread(getHolder(), this);
        gameThread.setRunning(true);
        gameThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Asks the thread to stop, then retries join through interruptions, so this callback
        // blocks until the thread has exited and never drops the surface while the thread is still
        // running.
        Boolean retry = true;
        gameThread.setRunning(false);
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
