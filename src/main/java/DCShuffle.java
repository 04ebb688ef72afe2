/*
 * The MIDlet-1 class. It runs the card collection on the AppState engine: the framework's
 * GameScreen drives screen graph 0 (phase 1) and the card game's ShuffleScreen graph 1 (phase 2),
 * each with its own state, so a phase goes on where it was left. It also draws the start-up
 * loading screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DCShuffle extends AppState {
    private GameScreen framework;
    private ShuffleScreen cards;
    /**
     * The graph state of each phase, by phase number.
     */
    private Object[][] phases = new Object[3][];
    private int phase;

    protected void start() {
        Object[][] fonts = new Object[3][];
        for (int i = 0; i < 3; i++) {
            fonts[i] = new Object[3];
            try {
                Menu.loadFont(fonts[i], Font.getFont(Font.FACE_PROPORTIONAL, i == 1 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
            } catch (IOException e) {
            }
        }
        framework = new GameScreen(this, fonts, new Style[2]);
        cards = new ShuffleScreen(this);
        framework.setNavigator(cards);
        cards.setFramework(framework);
        framework.resetOptions();
        setPhase(1);
    }

    protected void resume() {
        if (phase == 1) {
            framework.resume();
        } else {
            cards.markReload();
        }
    }

    /**
     * 1 runs the framework's screens, 2 the card game's.
     */
    public void setPhase(int p) {
        if (phases[p] == null) {
            phases[p] = loadGraph(p - 1, p == 1 ? (GameListener) framework : cards);
            if (p == 2) {
                cards.resetReturnCode();
            }
        }
        // The card screens are left from screen 13 only, so their way back starts anew each time.
        if (p == 2) {
            ((int[]) phases[2][10])[6] = 0;
        }
        phase = p;
        game = phases[p];
    }

    /**
     * Starts both graphs again from their first screens, unloading what they loaded.
     */
    public void restart() {
        for (int p = 1; p < 3; p++) {
            if (phases[p] != null) {
                leaveGroups(phases[p], -1);
                phases[p] = null;
            }
        }
        setPhase(1);
    }

    public void setLanguage(int index) {
        GameResources.setLocaleIndex(index);
        registerSoftKeys();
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
