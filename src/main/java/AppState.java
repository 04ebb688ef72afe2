/*
 * The engine behind the MIDlet. On the first startApp it links itself to the shared canvas, reads
 * the labels and language banks, shows the canvas and starts the frame thread; later calls only
 * show the canvas again. Each frame measures the time since the last one, dropping it when
 * blocking work raised busy, updates the running screen and repaints through the canvas, which
 * calls drawFrame and puts the soft-key labels on top. The canvas hands every key to dispatchKey.
 * The loop ends when exitRequested is set, and the MIDlet is then destroyed.
 */
import javax.microedition.lcdui.Graphics;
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
    public boolean exitRequested;
    private Thread thread;

    protected AppState() {
        instance = this;
    }

    public void startApp() {
        if (thread == null) {
            GameResources.setEngine(this);
            GameResources.initialize();
            GameResources.setVisible(true);
            thread = new Thread(this);
            thread.start();
        } else {
            GameResources.setVisible(true);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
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
     * Advances the running screen by the elapsed milliseconds.
     */
    protected abstract void update(int elapsed);

    public abstract void drawFrame(Graphics g);

    /**
     * type 0 is a press, 1 a release, 2 a repeat and 3 a soft key, whose code is then the key
     * assigned to that label.
     */
    public abstract void dispatchKey(int code, int type);
}
