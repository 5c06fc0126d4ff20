package com.elnomex.block89;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Runs the game loop on the engine's surface: each frame updates the game, draws it and waits the
 * engine's fall delay.
 */
public class GameThread extends Thread {
    protected final SurfaceHolder surfaceHolder;

    protected final GameEngine engine;

    /**
     * Set from the UI thread and read once per frame, so clearing it ends the loop after the
     * current frame.
     */
    protected volatile boolean running = false;

    public GameThread(SurfaceHolder surfaceHolder, GameEngine engine) {
        this.surfaceHolder = surfaceHolder;
        this.engine = engine;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            // This may be null while there is no surface, so only a locked canvas is posted.
            Canvas canvas = surfaceHolder.lockCanvas();
            try {
                // Touches are handled under the same lock, so a frame never sees half a move.
                synchronized (engine) {
                    engine.updateGame();
                    engine.onDraw(canvas);
                }
            } finally {
                if (canvas != null)
                    surfaceHolder.unlockCanvasAndPost(canvas);
            }
            try {
                // The delay is read again each frame, so a speed change applies from the next
                // wait.
                sleep(engine.getFallDelay());
            } catch (InterruptedException e) {
            }
        }
    }
}
