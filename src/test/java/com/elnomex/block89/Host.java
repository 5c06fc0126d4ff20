package com.elnomex.block89;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's host, in place of a device: Robolectric runs the app as a launcher would start it and
 * a player would use it. It is not a test; surefire runs it only when named with -Dtest=Host.
 * 
 * -Dplay lists steps: "x,y" taps the game view at that pixel, a number lets the game run that many
 * milliseconds, "menu:Title" chooses that options-menu item (new_game, sound,
 * vibration), "dialog:Text" presses that dialog
 * button, and "pause" and "resume" leave the app and come back. At the end the screen is written to
 * -Dscreen (target/screen.png) and the text of any dialog showing is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // A device's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, as a launcher would find it.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent()
                .getClassName());
        // The launch intent is passed too, so the activity sees what a launcher would send.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        GameEngine engine = activity.findViewById(R.id.game_engine);
        // A device creates the surface once the view is laid out; Robolectric's holder does not.
        engine.surfaceCreated(engine.getHolder());

        // With no -Dplay, the game just runs for five seconds.
        for (String step : System.getProperty("play", "5000").trim().split("\\s+")) {
            if (step.contains(",")) {
                String[] xy = step.split(",");
                touch(engine, MotionEvent.ACTION_DOWN, xy);
                touch(engine, MotionEvent.ACTION_UP, xy);
            } else if (step.startsWith("menu:")) {
                Menu menu = shadowOf(activity).getOptionsMenu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    // Case is ignored and spaces become underscores, so a title "A b" matches
                    // "menu:a_b".
                    if (item.getTitle().toString().replace(' ', '_').equalsIgnoreCase(step.substring(5)))
                        menu.performIdentifierAction(item.getItemId(), 0);
                }
                // The menu as it shows when opened next.
                activity.onPrepareOptionsMenu(menu);
                StringBuilder items = new StringBuilder("Menu:");
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    items.append("  ").append(item.getTitle());
                    if (item.isCheckable())
                        items.append(item.isChecked() ? " [on]" : " [off]");
                }
                System.out.println(items);
            } else if (step.startsWith("dialog:")) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // NEUTRAL, NEGATIVE and POSITIVE are -3, -2 and -1, so this covers all three
                // buttons.
                for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
                    Button button = dialog == null ? null : dialog.getButton(which);
                    if (button != null && button.getText().toString().equalsIgnoreCase(step.substring(7)))
                        button.performClick();
                }
            } else if (step.equals("pause")) {
                // Robolectric does not destroy the surface on stop, so it is done here as a device
                // would.
                controller.pause().stop();
                engine.surfaceDestroyed(engine.getHolder());
            } else if (step.equals("resume")) {
                // The surface comes back after resume, as on a device.
                controller.restart().resume();
                engine.surfaceCreated(engine.getHolder());
            } else {
                // Idling the main looper in 10 ms slices runs posted work, such as the game over
                // dialog, while the game thread plays in real time.
                long end = System.currentTimeMillis() + Long.parseLong(step);
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    Thread.sleep(10);
                }
            }
            // Runs whatever the step posted before the next step starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Ends the loop first, so its frames do not mix with the drawing below.
        if (engine.gameThread.isAlive())
            engine.surfaceDestroyed(engine.getHolder());

        Bitmap screen = Bitmap.createBitmap(engine.getWidth(), engine.getHeight(), Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(screen));
        String path = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + path + " (" + engine.getWidth() + " x " + engine.getHeight() + ")");

        // The share chooser, if one was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
            System.out.println("Opened: " + started + " " + started.getExtras());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++)
                if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
                    System.out.println("  [" + dialog.getButton(which).getText() + "]");
        }
    }

    private static void touch(GameEngine engine, int action, String[] xy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
        engine.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }
}
