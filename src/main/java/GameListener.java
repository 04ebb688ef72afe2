/*
 * What the engine calls on the running part of the program (the framework's GameScreen or the
 * card game's ShuffleScreen) while it drives the screen graph: loading groups of screens,
 * building each screen's Menu from the graph data, and updating, painting and keying the current
 * screen. Commands chosen on a screen come back through handleCommand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface GameListener {
    /**
     * Returns -1 for nothing, -2 to select the screen's first command, -3 to go back, or a
     * command.
     */
    int updateScreen(int screen, Menu menu, int elapsed);

    void drawOverlay(int screen, Menu menu, Graphics g);

    void onEnter(int fromScreen, int screen, Menu menu);

    void onKey(int screen, Menu menu, int keyCode, int type);

    boolean testCondition(int condition);

    void drawItem(int screen, Graphics g, Menu menu);

    void handleCommand(int screen, int command);

    String label(int screen, int textId, int index);

    void fillItems(int screen, Menu menu, int phase);

    boolean isVisible(int screen);

    /**
     * True when the group need not be unloaded on the way to the other group.
     */
    boolean keepsGroup(int group, int otherGroup);

    /**
     * Number of load steps of the group.
     */
    int loadStepCount(int group);

    void loadStep(int group, int step);

    void onLeave(int group);

    int keyMode(int screen);

    int keyAlign(int screen);

    void onLoading(int screen, int group, boolean loading);

    void onSoftKey(int screen, int id);

    void onScreenClosed(int screen);

    void setOption(int screen, Menu menu, int id, int count, int anchor);

    void setPage(int screen, Menu menu, String text, Style style, int anchor);

    void setPage(int screen, Menu menu, String text, Image image, int anchor);

    void setMenuSoftKey(Menu menu, int value, int index);

    void addListItem(int screen, Menu menu, int index, int kind, String text, Style style, Image[] images, int action);

    void addDoubleItem(int screen, Menu menu, int index, String text, Style style, Image[] images, String[] values, Style valueStyle, Image[] valueImages, int action);

    void addValueItem(int screen, Menu menu, int index, String text, Style style, Image[] images, int current, int limit, int action);

    void addMenuItem(int screen, Menu menu, int index, int kind, String text, String value, Style style, Image[] images, int maxLength, int action);

    void addTextItem(int screen, Menu menu, int type);

    void layoutRow(int screen, Menu menu);

    boolean acceptsInput(int screen);

    void drawLoading(Graphics g, int percent, int fromGroup, int toGroup);
}
