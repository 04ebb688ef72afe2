/*
 * The engine behind the MIDlet. On the first startApp it links itself to the shared canvas, reads
 * the labels and language banks, registers the soft keys, shows the canvas, lets the subclass
 * build its screens and starts the frame thread; later calls show the canvas again and resume.
 * Each frame measures the time since the last one, dropping it when blocking work raised busy,
 * runs one step of the screen graph in game (GameResources.loadLevel) and repaints through the
 * canvas, which calls drawFrame and puts the soft-key labels on top. The loop ends when
 * exitRequested is set, and the MIDlet is then destroyed.
 *
 * Graph data: game[1] maps commands to nodes; nodes below game[10][2] are screens, then come the
 * command lists (columns) and the conditions (pairs: the node taken when the condition holds, the
 * one taken when not). A screen's command list starts with its default command (-2) and may hold
 * the command its menu's right soft key leads back with. game[8] holds each screen's group and each
 * condition's id. A screen's data
 * is s32 screen id, u8 command list, u8 menu (0 none), then for a menu: u8 id, count, anchor, type,
 * s32 title, u8 title anchor, u8 n + n image refs {s32 id, u8 kind}, u8 n + n {u8 index, u8 flag},
 * u8 n + n items {u8 form, u8 index, s32 text, u8 n + n image refs, then by form 0 list: u8 kind;
 * 1 choice: u8 n + n s32 value texts, u8 n + n image refs; 2 range: u8 current, u8 limit; 3 field:
 * u8 kind, s32 value text, u8 max length; and s16 action}.
 * Slots the engine adds: game[4] the loaded groups, game[10][9] the group shown, game[10][10] the
 * last screen or condition entered.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class AppState extends MIDlet implements Runnable {
    /**
     * The running MIDlet, set when it is created.
     */
    public static AppState instance;
    /**
     * Raised after blocking work (resource loads, record stores) so that the next frame does not
     * count the time it took.
     */
    public static boolean busy;
    /**
     * Soft keys as {key, label text id, priority}: priority 0 is the select key, 0 and 1 go left,
     * higher ones right.
     */
    private static final int[] softKeys = { 0, 1507340, 0, 1, 1507329, 2, 2, 1507330, 1, 5, 1507333, 0, 7, 1507335, 2, 9, 1507336, 2,
            11, 1507338, 2, 14, 1507339, 0, 20, 1507331, 0, 40, 1507332, 0, 41, 1507334, 0, 34, 1507340, 0, 45, -2, 1,
            1001, 1507337, 0, 1002, -2, 0 };
    public boolean exitRequested;
    private Thread thread;
    /**
     * The running screen graph; game[16] is its listener.
     */
    protected Object[] game;

    protected AppState() {
        instance = this;
    }

    public void startApp() {
        if (thread == null) {
            GameResources.setEngine(this);
            GameResources.initialize();
            registerSoftKeys();
            GameResources.setVisible(true);
            start();
            thread = new Thread(this);
            thread.start();
        } else {
            GameResources.setVisible(true);
            resume();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
    }

    /**
     * Builds the listeners and the first screen graph.
     */
    protected abstract void start();

    /**
     * Called when the MIDlet is shown again.
     */
    protected abstract void resume();

    /**
     * Caches the soft-key labels in the current language.
     */
    protected static void registerSoftKeys() {
        for (int i = 0; i < softKeys.length; i += 3) {
            GameResources.cacheSoftKey(softKeys[i], softKeys[i + 1], null, softKeys[i + 2]);
        }
    }

    /**
     * Hands the url to the platform; false when it refused the request.
     */
    public static boolean openLink(String url) {
        try {
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called when a loading phase ends, so that its time is not counted as a frame.
     */
    public void refresh() {
        busy = true;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - last);
            last = now;
            if (busy) {
                busy = false;
                elapsed = 0;
            }
            update(elapsed);
            GameResources.repaintNow();
            long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        notifyDestroyed();
    }

    /**
     * Loads screen graph n for listener; nothing is loaded or shown yet.
     */
    protected static Object[] loadGraph(int n, GameListener listener) {
        Object[] game = new Object[17];
        GameResources.loadLevel(game, n, listener);
        game[4] = new boolean[256];
        ((int[]) game[10])[9] = -1;
        return game;
    }

    /**
     * One frame: a load step, a screen change, or the screen's update and its command.
     */
    private synchronized void update(int elapsed) {
        Object[] game = this.game;
        int[] h = (int[]) game[10];
        GameListener listener = (GameListener) game[16];
        if (((boolean[]) game[0])[2]) {
            int group = ((byte[]) game[8])[h[0]] & 255;
            if (h[8] < h[7]) {
                listener.loadStep(group, h[8]++);
                return;
            }
            ((boolean[]) game[0])[2] = false;
            listener.onLoading(screenId(game, h[0]), group, false);
            h[9] = group;
            enter(game);
        } else if (h[1] != -1) {
            change(game);
        } else {
            int screen = screenId(game, h[0]);
            Menu menu = (Menu) game[11];
            int command = listener.updateScreen(screen, menu, elapsed);
            if (hasMenu(game, h[0])) {
                int[] event = menu.update(elapsed);
                if (command == -1 && event != null) {
                    command = event[1];
                    short[] list = (short[]) game[3];
                    if (command == menu.softKeys[1] && list.length > 1) {
                        command = list[1];
                    }
                }
            }
            if (command < -3) {
                listener.handleCommand(screen, command);
            } else {
                GameResources.handleSelection(game, command);
            }
        }
    }

    /**
     * Leaves the current screen, clearing its soft keys, passes the conditions on the way and
     * opens the next screen, loading its group first when it is not loaded.
     */
    private void change(Object[] game) {
        int[] h = (int[]) game[10];
        GameListener listener = (GameListener) game[16];
        int last = h[10];
        if (h[0] != -1) {
            listener.onScreenClosed(last = screenId(game, h[0]));
        }
        GameResources.resetLevel(game);
        GameResources.clearSoftKeys();
        int node = h[1];
        while (node >= h[5]) {
            int condition = ((byte[]) game[8])[node] & 255;
            listener.onEnter(last, condition, null);
            last = condition;
            node = ((short[][]) game[14])[node - h[5]][listener.testCondition(condition) ? 0 : 1];
        }
        h[0] = node;
        h[1] = -1;
        h[10] = last;
        int screen = screenId(game, node);
        byte[] data = (byte[]) game[7];
        int list = data[((short[]) game[2])[node] + 4] & 255;
        game[3] = list == 255 ? null : ((short[][]) game[13])[list];
        game[11] = ((Menu[]) game[15])[node] = new Menu();
        if (!listener.isVisible(screen)) {
            ((boolean[]) game[0])[1] = false;
            GameResources.handleSelection(game, -2);
            return;
        }
        int group = ((byte[]) game[8])[node] & 255;
        if (group != h[9]) {
            leaveGroups(game, group);
            boolean[] loaded = (boolean[]) game[4];
            if (!loaded[group]) {
                loaded[group] = true;
                h[7] = listener.loadStepCount(group);
                h[8] = 0;
                h[11] = listener.keyAlign(screen);
                listener.onLoading(screen, group, true);
                if (h[7] > 0) {
                    ((boolean[]) game[0])[2] = true;
                    ((boolean[]) game[0])[3] = false;
                    return;
                }
                listener.onLoading(screen, group, false);
            }
            h[9] = group;
        }
        enter(game);
    }

    /**
     * Unloads every loaded group that the listener does not keep on the way to group.
     */
    protected static void leaveGroups(Object[] game, int group) {
        boolean[] loaded = (boolean[]) game[4];
        GameListener listener = (GameListener) game[16];
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i] && i != group && !listener.keepsGroup(i, group)) {
                listener.onLeave(i);
                loaded[i] = false;
            }
        }
    }

    /**
     * Builds the current screen's menu from its data and enters the screen.
     */
    private void enter(Object[] game) {
        int[] h = (int[]) game[10];
        GameListener l = (GameListener) game[16];
        int node = h[0];
        int screen = screenId(game, node);
        Menu menu = (Menu) game[11];
        boolean built = hasMenu(game, node);
        if (built) {
            byte[] data = (byte[]) game[7];
            int p = ((short[]) game[2])[node] + 6;
            Image[][] images = new Image[1][];
            Style[] styles = new Style[1];
            l.setOption(screen, menu, data[p] & 255, data[p + 1] & 255, data[p + 2] & 255);
            l.fillItems(screen, menu, 0);
            int type = data[p + 3] & 255;
            String text = l.label(screen, readInt(data, p + 4), -1);
            int anchor = data[p + 8];
            p = GameResources.readImages(data, p + 10, data[p + 9], images, styles);
            if (styles[0] != null) {
                l.setPage(screen, menu, text, styles[0], anchor);
            } else {
                l.setPage(screen, menu, text, images[0] == null ? null : images[0][0], anchor);
            }
            for (int n = data[p++]; n > 0; n--, p += 2) {
                l.setMenuSoftKey(menu, data[p + 1], data[p]);
            }
            for (int n = data[p++]; n > 0; n--) {
                int form = data[p];
                int index = data[p + 1] & 255;
                text = l.label(screen, readInt(data, p + 2), index);
                p = GameResources.readImages(data, p + 7, data[p + 6], images, styles);
                Style style = styles[0];
                Image[] icons = images[0];
                if (form == 0) {
                    l.addListItem(screen, menu, index, data[p], text, style, icons, readShort(data, p + 1));
                    p += 3;
                } else if (form == 1) {
                    String[] values = new String[data[p++]];
                    for (int i = 0; i < values.length; i++, p += 4) {
                        values[i] = l.label(screen, readInt(data, p), index);
                    }
                    p = GameResources.readImages(data, p + 1, data[p], images, styles);
                    l.addDoubleItem(screen, menu, index, text, style, icons, values, styles[0], images[0], readShort(data, p));
                    p += 2;
                } else if (form == 2) {
                    l.addValueItem(screen, menu, index, text, style, icons, data[p], data[p + 1], readShort(data, p + 2));
                    p += 4;
                } else {
                    l.addMenuItem(screen, menu, index, data[p], text, l.label(screen, readInt(data, p + 1), index), style, icons, data[p + 5],
                            readShort(data, p + 6));
                    p += 8;
                }
            }
            l.addTextItem(screen, menu, type);
            l.fillItems(screen, menu, 1);
            l.layoutRow(screen, menu);
            if (!((boolean[]) game[0])[0]) {
                menu.select(((byte[]) game[9])[node]);
            }
        }
        ((boolean[]) game[0])[1] = l.acceptsInput(screen);
        l.onSoftKey(screen, 1);
        if (built) {
            l.fillItems(screen, menu, 2);
        }
        l.onEnter(h[10], screen, menu);
        if (built) {
            l.fillItems(screen, menu, 3);
            // The menu's soft keys go up at once, so no key press finds the screen without them.
            menu.updateSoftKeys();
        }
        h[10] = screen;
    }

    public void drawFrame(Graphics g) {
        Object[] game = this.game;
        int[] h = (int[]) game[10];
        GameListener listener = (GameListener) game[16];
        if (((boolean[]) game[0])[2]) {
            listener.drawLoading(g, GameResources.getProgressPercent(game), h[9], ((byte[]) game[8])[h[0]] & 255);
        } else if (h[0] != -1 && h[1] == -1) {
            int screen = screenId(game, h[0]);
            listener.drawOverlay(screen, (Menu) game[11], g);
            if (hasMenu(game, h[0])) {
                listener.drawItem(screen, g, (Menu) game[11]);
            }
        }
    }

    /**
     * type 0 is a press, 1 a release, 2 a repeat and 3 a soft key, whose code is then the key
     * assigned to that label. Keys go to the screen's menu unless the screen reads them in key
     * mode 3, and then to the listener.
     */
    public synchronized void dispatchKey(int code, int type) {
        Object[] game = this.game;
        if (game == null) {
            return;
        }
        int[] h = (int[]) game[10];
        GameListener listener = (GameListener) game[16];
        if (!((boolean[]) game[0])[2] && h[0] != -1 && h[1] == -1) {
            int screen = screenId(game, h[0]);
            if (hasMenu(game, h[0]) && listener.keyMode(screen) != 3) {
                ((Menu) game[11]).keyPressed(code, type);
            }
            listener.onKey(screen, (Menu) game[11], code, type);
        }
    }

    private static int screenId(Object[] game, int node) {
        return readInt((byte[]) game[7], ((short[]) game[2])[node]);
    }

    private static boolean hasMenu(Object[] game, int node) {
        return ((byte[]) game[7])[((short[]) game[2])[node] + 5] != 0;
    }

    private static short readShort(byte[] data, int p) {
        return (short) ((data[p] & 255) << 8 | data[p + 1] & 255);
    }

    private static int readInt(byte[] data, int p) {
        return (data[p] & 255) << 24 | (data[p + 1] & 255) << 16 | (data[p + 2] & 255) << 8 | data[p + 3] & 255;
    }
}
