package com.elnomex.block89;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shows the result of a finished game on the UI thread. Once the player closes it, the next touch
 * starts a new game.
 */
public class GameOverTask implements Runnable {
    protected final GameEngine engine;

    protected final String scoreText;

    protected final String subtitle;

    protected final String bitmapPath;

    /**
     * @param bitmapPath
     *            The saved screenshot, offered to share, or null when none was saved
     */
    public GameOverTask(GameEngine engine, String scoreText, String subtitle, String bitmapPath) {
        this.engine = engine;
        this.scoreText = scoreText;
        this.subtitle = subtitle;
        this.bitmapPath = bitmapPath;
    }

    @Override
    public void run() {
        // The engine's context builds the dialog and also starts the share chooser.
        final Context context = engine.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(subtitle).setMessage(scoreText)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> GameEngine.gameOver = false);
        // With no saved screenshot there is nothing to share, so the button is left out.
        if (bitmapPath != null) {
            builder.setNeutralButton(R.string.share, (dialog, which) -> {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_TEXT, scoreText);
                // The score text travels with the screenshot.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bitmapPath)));
                context.startActivity(Intent.createChooser(share, subtitle));
            });
        }
        builder.show();
    }
}
