/*
 * Test helper: starts the real MIDlet (DCShuffle, from DCShuffle.jad or a given JAD) once per test JVM in
 * MicroEmulator without a display and with records in memory, presses keys through the canvas
 * and reads the screen the emulator painted.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;

final class Midlet {
    static void start() throws Exception {
        start("DCShuffle.jad");
    }

    static synchronized void start(String jad) throws Exception {
        if (AppState.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad, "DCShuffle"});
        }
    }

    /**
     * Starts the MIDlet and runs the card part's load steps as ShuffleScreen does (fonts as
     * setPageMode sets them, then loadResources for each step of group 0); returns the card state.
     */
    static Object[] cards() throws Exception {
        start();
        Field field = DCShuffle.class.getDeclaredField("cards");
        field.setAccessible(true);
        while (field.get(AppState.instance) == null) {
            Thread.sleep(50);
        }
        Object cards = field.get(AppState.instance);
        field = DCShuffle.class.getDeclaredField("framework");
        field.setAccessible(true);
        GameResources.setFonts(((GameScreen) field.get(AppState.instance)).getFonts());
        field = ShuffleScreen.class.getDeclaredField("state");
        field.setAccessible(true);
        Object[] state = (Object[]) field.get(cards);
        for (int step = 0; step < ((ShuffleScreen) cards).loadStepCount(0); step++) {
            GameResources.loadResources(state, step);
        }
        return state;
    }

    /**
     * Presses and releases a key through the display, as the device does.
     */
    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /**
     * The RGB colour of a pixel of the emulator's screen.
     */
    static int pixel(int x, int y) throws Exception {
        Field field = Common.class.getDeclaredField("emulatorContext");
        field.setAccessible(true);
        EmulatorContext context = (EmulatorContext) field.get(MIDletBridge.getMicroEmulator());
        MutableImage image = context.getDisplayComponent().getDisplayImage();
        int[] rgb = new int[1];
        if (image == null) {
            return -1;
        }
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Waits up to the given milliseconds for the pixel to take the colour, to the precision of the
     * emulated screen's colour depth.
     */
    static boolean waitPixel(int x, int y, int rgb, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (AppState.instance != null && MIDletBridge.getMIDletAccess() != null && (pixel(x, y) & 0xF0F0F0) == (rgb & 0xF0F0F0)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The id of the framework screen shown, or -1 while none is. */
    static int screen() throws Exception {
        Object[] game = ((AppState) AppState.instance).game;
        int node = ((int[]) game[10])[0];
        Method id = AppState.class.getDeclaredMethod("screenId", Object[].class, int.class);
        id.setAccessible(true);
        return node < 0 ? -1 : ((Integer) id.invoke(null, game, new Integer(node))).intValue();
    }

    static boolean waitScreen(int id, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (AppState.instance != null && ((AppState) AppState.instance).game != null && screen() == id) {
                return true;
            }
        }
        return false;
    }

    /** Passes the language and sound questions and the splash screens up to the main menu (26). */
    static void toMainMenu() throws Exception {
        while (!waitScreen(26, 1500)) {
            press(-5);
        }
    }

    /** GameScreen's session array (the hub's online and profile state). */
    static Object[] session() throws Exception {
        Field f = DCShuffle.class.getDeclaredField("framework");
        f.setAccessible(true);
        Field g = GameScreen.class.getDeclaredField("gameData");
        g.setAccessible(true);
        return (Object[]) g.get(f.get(AppState.instance));
    }
}
