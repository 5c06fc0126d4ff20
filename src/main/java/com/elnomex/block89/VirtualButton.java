package com.elnomex.block89;

/**
 * A touch target of the game screen. Ids 1 to 4 are the bottom row (left, down, drop, right), 101
 * the play field and 102 the options button.
 */
public class VirtualButton {
    protected final int x;

    protected final int y;

    protected final int id;

    protected final GameEngine engine;

    protected boolean pressed = false;

    public VirtualButton(int x, int y, int id, GameEngine engine) {
        this.x = x;
        this.y = y;
        this.id = id;
        this.engine = engine;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getId() {
        return id;
    }

    public boolean isPressed() {
        return pressed;
    }

    /**
     * Press the button and do its action. The bottom row is drawn pressed until released and
     * sounds on both; the others have no pressed image and sound once.
     */
    public void press() {
        pressed = true;
        // Ids up to 4 are the bottom row. 101 and 102 get the single press-and-release sound.
        if (id <= 4)
            engine.playKeyPressSound();
        else
            engine.playKeyPressAndReleaseSound();
        // Every press buzzes for 30 ms, the play field and options included.
        engine.vibrate(30);

        // There is no case for 101, so a touch on the play field only sounds and vibrates here.
        switch (id) {
            case 1:
                engine.onDirectionInput(Direction.LEFT);
                break;
            case 2:
                engine.onDirectionInput(Direction.DOWN);
                break;
            case 3:
                engine.stepPiece();
                break;
            case 4:
                engine.onDirectionInput(Direction.RIGHT);
                break;
            case 102:
                engine.showOptionsMenu();
                break;
        }
    }

    public void release() {
        // Checking pressed keeps a release without a press silent. Only the bottom row sounds on
        // release.
        if (pressed && id <= 4)
            engine.playKeyReleaseSound();
        pressed = false;
    }
}
