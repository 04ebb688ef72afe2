/*
 * Test helper: starts the real MIDlet (DCShuffle, from DCShuffle.jad) once per test JVM in
 * MicroEmulator without a display and with records in memory, presses keys through the canvas
 * and reads the screen the emulator painted.
 */
import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;

final class Midlet {
    static synchronized void start() throws Exception {
        if (AppState.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "DCShuffle.jad", "DCShuffle"});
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
        GameResources.setFonts(((GameScreen) field.get(AppState.instance)).getTable());
        field = ShuffleScreen.class.getDeclaredField("state");
        field.setAccessible(true);
        Object[] state = (Object[]) field.get(cards);
        for (int step = 0; step < ((ShuffleScreen) cards).keyToCode(0); step++) {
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
}
