/*
 * The MIDlet-1 class. It runs the card collection on the AppState engine and draws the start-up
 * loading screen.
 */
import javax.microedition.lcdui.Graphics;

public class DCShuffle extends AppState {
    /**
     * Share of the start-up load done, in percent.
     */
    private int loaded;

    protected void update(int elapsed) {
        if (loaded < 100) {
            loaded += 10;
        }
    }

    public void drawFrame(Graphics g) {
        drawLoading(g, 0, 0, loaded, 0);
    }

    public void dispatchKey(int code, int type) {
    }

    public void setLanguage(int index) {
        GameResources.setLocaleIndex(index);
    }

    /**
     * Start-up loading screen: a bar across the middle of a black screen, filled to percent.
     */
    public static void drawLoading(Graphics g, int x, int y, int percent, int mode) {
        int width = GameResources.getCanvasWidth();
        int height = GameResources.getScreenHeight();
        int barWidth = width - width / 8;
        int barHeight = Math.max(height / 20, 7);
        int barX = x + (width - barWidth >> 1);
        int barY = y + (height - barHeight >> 1);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(16529236);
        g.fillRect(barX + 2, barY + 2, (barWidth - 4) * percent / 100, barHeight - 4);
    }
}
