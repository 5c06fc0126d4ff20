/*
 * Runs the game screen: it inflates the layout, hands the GameEngine view its stored preferences
 * and pauses the game when the activity leaves the foreground. The options menu either restarts
 * the game or flips the sound or vibration preference, then has the engine load its preferences
 * again.
 */
package com.elnomex.block89;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The game screen.
 */
public class Block89Activity extends Activity {
    protected GameEngine gameEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        gameEngine = findViewById(R.id.game_engine);
        gameEngine.loadPreferences();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameEngine.pauseGame();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu opens, so the check marks follow the engine's current flags
        // rather than the state when the menu was inflated.
        menu.findItem(R.id.sound).setChecked(gameEngine.soundEnabled);
        menu.findItem(R.id.vibration).setChecked(gameEngine.vibrateEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.new_game) {
            gameEngine.resetGame();
        } else if (id == R.id.sound || id == R.id.vibration) {
            String key = id == R.id.sound ? "enableSound" : "enableVibrator";
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A key that was never stored reads as true, so the first toggle stores false; commit
            // writes before returning, so the following load sees the new value.
            preferences.edit().putBoolean(key, !preferences.getBoolean(key, true)).commit();
            gameEngine.loadPreferences();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
