/*
 * The shared scene that the canvas hands out through getMenuState: a dialog flow run over some
 * framework screens, which reports the input type the player chose. Nothing in the files gives
 * the content of its dialog, so this is a plain stand-in: it opens no dialog, has nothing saved
 * and finishes at once with the keypad as input type.
 */
public class Scene {
    public boolean visible;
    public boolean closing;
    public Menu dialog;

    /**
     * 4 means touch input; this stand-in reports the keypad.
     */
    public int getInputType() {
        return 0;
    }

    public boolean query(int what) {
        return false;
    }

    public void open() {
    }

    /**
     * Non-zero once the flow is done, with 4 when touch input was chosen.
     */
    public int update(int elapsed) {
        return 1;
    }

    public String getMessage() {
        return null;
    }
}
