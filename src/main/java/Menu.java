import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page widget: a title, then a column of entries (text and graphic lines, choice rows,
 * sliders, text fields, column rows) or a set of child menus shown one at a time as tabs. It
 * scrolls inside its bounds, keeps its own soft keys and turns keys into an event int[] of
 * {entry index, action} that update hands out once. The static half measures and draws text with
 * a font given as an Object[] of {Font, Integer colour}; a literal "\n" (backslash and n) in a
 * text is a forced line break.
 */
public final class Menu {
    private static final int ENTRY = 1;
    private static final int CHOICE = 2;
    private static final int RANGE = 3;
    private static final int FIELD = 4;
    private static final int COLUMNS = 5;
    private static final int PAD = 4;
    private static final int GAP = 2;
    /** Milliseconds after which a multi-tap letter is fixed and the same key starts a new one. */
    private static final int TAP_TIME = 1000;

    /** Layout type; the listeners size and back the menu by it. */
    public int type;
    public int menuId;
    public int count;
    public int selectedIndex;
    /** Choice index, slider position or state of each entry. */
    public int[] values;
    /** The wrapped lines of each entry's text, from the last layout. */
    public String[][] texts;
    /** Left and right soft-key ids, -1 for none. */
    public int[] softKeys;
    /** Tab labels of the child menus and their wrapped lines. */
    public String[] labels;
    public String[][] subLabels;
    /** The wrapped title lines; null means the layout must be redone before use. */
    public Object cache;
    public int scrollY;
    public int contentHeight;
    public int contentWidth;
    public int viewHeight;
    public int top;

    private int left;
    private int width;
    /** Graphics anchor bits for the entries: HCENTER centres them across, VCENTER down. */
    private int anchor;
    private Layer frame;

    private String titleText;
    private Object titleGfx;
    private int titleAnchor;

    private int[] forms;
    private int[] kinds;
    private String[] names;
    private Object[] graphics;
    private int[] actions;
    private int[] keys;
    private String[][] choices;
    private Object[] marks;
    private int[] limits;
    private String[] inputs;
    private int[][] spans;
    private int[][] aligns;
    private boolean[] hidden;
    private Menu[] children;
    private int[] rowY;
    private int[] rowH;
    private int widest;

    private Object[] titleFont;
    private Object[] itemFont;
    private Object[] selFont;
    private Style keyLeft;
    private Style keyRight;
    private Style arrowLeft;
    private Style arrowRight;

    private int[] event;
    private boolean shown;
    private int tapKey = -1;
    private int tapIndex;
    private int tapTime;

    public Menu() {
        titleFont = new Object[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), new Integer(0) };
        itemFont = new Object[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), new Integer(0) };
        selFont = itemFont;
    }

    /**
     * Empties the menu for count entries. anchor holds Graphics.HCENTER and Graphics.VCENTER bits
     * for placing the entries; fonts, layout type and bounds are kept.
     */
    public void init(int id, int count, int anchor) {
        menuId = id;
        this.count = count;
        this.anchor = anchor;
        forms = new int[count];
        kinds = new int[count];
        names = new String[count];
        graphics = new Object[count];
        actions = new int[count];
        keys = new int[count];
        choices = new String[count][];
        marks = new Object[count];
        limits = new int[count];
        inputs = new String[count];
        spans = new int[count][];
        aligns = new int[count][];
        hidden = new boolean[count];
        rowY = new int[count];
        rowH = new int[count];
        values = new int[count];
        texts = new String[count][];
        for (int i = 0; i < count; i++) {
            keys[i] = -1;
        }
        softKeys = new int[] { -1, -1 };
        children = null;
        labels = null;
        subLabels = null;
        titleText = null;
        titleGfx = null;
        selectedIndex = 0;
        scrollY = 0;
        event = null;
        shown = false;
        tapKey = -1;
        cache = null;
    }

    /**
     * Types 4 and 5 are popups in a plain box, type 10 lies on the backdrop with the ticker along
     * the top, and type 21 in the box with the ticker under it.
     */
    public void setLayout(int type) {
        this.type = type;
        frame = null;
        if (type == 4 || type == 5) {
            frame = Panel.get(2);
        } else if (type == 10) {
            frame = Backdrop.get(1);
        } else if (type == 21) {
            frame = Panel.get(6);
        }
        cache = null;
    }

    /**
     * The anchor is Graphics.HCENTER (1) for a centred title, 0 for one on the left.
     */
    public void setTitle(String text, Image image, int anchor) {
        putTitle(text, image == null ? null : new Image[] { image }, anchor);
    }

    public void setTitle(String text, Style style, int anchor) {
        putTitle(text, style, anchor);
    }

    private void putTitle(String text, Object gfx, int anchor) {
        titleText = text;
        titleGfx = gfx;
        titleAnchor = anchor;
        cache = null;
    }

    /**
     * Kind 1 is a plain line that the cursor skips, a negative kind leaves the entry out, any
     * other kind can be selected. Image slot 1, when set, is shown while the entry is selected.
     */
    public void setEntry(int index, int kind, String text, Image[] images, int action) {
        set(index, ENTRY, kind, text, images, action);
    }

    public void setEntry(int index, int kind, String text, Style style, int action) {
        set(index, ENTRY, kind, text, style, action);
    }

    /**
     * A choice row shows values[index] as the string of that index and as that frame of the
     * value graphic; left and right step through the strings.
     */
    public void setRow(int index, String text, Style style, String[] vals, Style valueStyle, int action) {
        set(index, CHOICE, 0, text, style, action);
        choices[index] = vals;
        marks[index] = valueStyle;
    }

    public void setRow(int index, String text, Image[] images, String[] vals, Image[] valueImages, int action) {
        set(index, CHOICE, 0, text, images, action);
        choices[index] = vals;
        marks[index] = valueImages;
    }

    /**
     * A slider from 0 to max; left and right move it by one.
     */
    public void setRange(int index, String text, Style style, int current, int max, int action) {
        set(index, RANGE, 0, text, style, action);
        values[index] = current;
        limits[index] = max;
    }

    public void setRange(int index, String text, Image[] images, int current, int max, int action) {
        set(index, RANGE, 0, text, images, action);
        values[index] = current;
        limits[index] = max;
    }

    /**
     * A text field of at most maxLength characters. The kind is the key table of
     * GameResources.getKeyChars that the digit keys type from; left deletes the last character.
     */
    public void setField(int index, int kind, String label, String text, Style style, int maxLength, int action) {
        set(index, FIELD, kind, label, style, action);
        inputs[index] = text == null ? "" : text;
        limits[index] = maxLength;
    }

    public void setField(int index, int kind, String label, String text, Image[] images, int maxLength, int action) {
        set(index, FIELD, kind, label, images, action);
        inputs[index] = text == null ? "" : text;
        limits[index] = maxLength;
    }

    /**
     * A row of cells: widths in percent of the row, Graphics anchor bits for each cell, and a
     * text and a graphic per cell, either may be null.
     */
    public void setColumns(int index, int[] widths, int[] anchors, String[] cells, Style[] styles) {
        set(index, COLUMNS, 1, null, null, -1);
        spans[index] = widths;
        aligns[index] = anchors;
        choices[index] = cells;
        marks[index] = styles;
    }

    private void set(int index, int form, int kind, String text, Object gfx, int action) {
        forms[index] = form;
        kinds[index] = kind;
        names[index] = text;
        graphics[index] = gfx;
        actions[index] = action;
        hidden[index] = false;
        cache = null;
    }

    /**
     * A child menu is one tab; the icon is drawn in the tab strip. Left and right change the tab,
     * other keys go to the child.
     */
    public void setChild(int index, Menu child, Style icon) {
        if (children == null) {
            children = new Menu[count];
        }
        children[index] = child;
        graphics[index] = icon;
        child.shown = true;
        cache = null;
    }

    public Menu getChild(int index) {
        return children[index];
    }

    public void hideEntry(int index) {
        hidden[index] = true;
        cache = null;
    }

    /**
     * While the entry is selected, the left soft key shows this key, and pressing it selects the
     * entry.
     */
    public void setAction(int index, int softKey) {
        keys[index] = softKey;
    }

    /** Null keeps a font as it is. */
    public void setFonts(Object[] title, Object[] item, Object[] selected) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (selected != null) {
            selFont = selected;
        }
        cache = null;
    }

    /** Button graphics drawn in the screen's bottom corners under the soft-key labels in use. */
    public void setSoftKeys(Style leftKey, Style rightKey) {
        keyLeft = leftKey;
        keyRight = rightKey;
    }

    /** Drawn beside the tab strip, or beside the selected choice row or slider. */
    public void setArrows(Style leftArrow, Style rightArrow) {
        arrowLeft = leftArrow;
        arrowRight = rightArrow;
    }

    public String getText(int index) {
        return inputs[index];
    }

    /** Sets the text of the first field. */
    public void setText(String text) {
        for (int i = 0; i < count; i++) {
            if (forms[i] == FIELD) {
                inputs[i] = text;
                tapKey = -1;
                return;
            }
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        viewHeight = h;
        relayout();
    }

    /** With fit the height shrinks to the content. */
    public void setSize(int w, int h, boolean fit) {
        setBounds(0, 0, w, fit ? measure(w, h) : h);
    }

    /** The height the content needs at width w, at most maxHeight. */
    public int measure(int w, int maxHeight) {
        width = w;
        relayout();
        return Math.min(contentHeight, maxHeight);
    }

    /** The width the content needs, at most maxWidth. */
    public int fitWidth(int maxWidth) {
        width = maxWidth;
        relayout();
        return Math.min(contentWidth, maxWidth);
    }

    public boolean isScrollable() {
        if (cache == null) {
            relayout();
        }
        return contentHeight > viewHeight;
    }

    /** Puts the cursor and the scroll position back, as after a rebuild. */
    public void layout(int cursor, int scroll, boolean reveal) {
        selectedIndex = cursor;
        scrollY = scroll;
        relayout();
        if (reveal) {
            reveal();
        }
    }

    /**
     * Wraps every text at the current width and places the rows; the scroll position is kept
     * within the content.
     */
    public void relayout() {
        int w = width - 2 * PAD;
        cache = titleText == null ? new String[0] : wrapText(titleText, titleFont, w);
        widest = 0;
        String[] lines = (String[]) cache;
        for (int k = 0; k < lines.length; k++) {
            widest = Math.max(widest, stringWidth(titleFont, lines[k]));
        }
        int y = PAD + title(null, 0, 0, w);
        if (children != null) {
            if (labels != null) {
                for (int i = 0; i < count; i++) {
                    subLabels[i] = labels[i] == null ? null : wrapText(labels[i], titleFont, w);
                }
            }
            y += header(null, 0, 0, w);
            Menu child = children[selectedIndex];
            int inner = 0;
            for (int i = 0; i < count; i++) {
                if (children[i] != null) {
                    children[i].setBounds(left, top + y, width, viewHeight - y);
                }
            }
            if (child != null) {
                inner = child.contentHeight;
                widest = Math.max(widest, child.contentWidth - 2 * PAD);
            }
            y += inner;
        } else {
            for (int i = 0; i < count; i++) {
                if (visible(i)) {
                    rowY[i] = y;
                    rowH[i] = row(null, i, 0, 0, w, false);
                    y += rowH[i] + GAP;
                }
            }
        }
        contentHeight = y + PAD;
        contentWidth = widest + 2 * PAD;
        clampScroll();
    }

    public void select(int index) {
        selectedIndex = index;
        reveal();
        updateSoftKeys();
    }

    /**
     * Clears a pending event and unfinished typing, and puts up the soft keys again on the next
     * update; the cursor stays, or moves to the first entry that can be selected.
     */
    public void reset() {
        event = null;
        tapKey = -1;
        shown = false;
        cache = null;
    }

    public void dispose() {
        if (children != null) {
            for (int i = 0; i < count; i++) {
                if (children[i] != null) {
                    children[i].dispose();
                }
            }
        }
        children = null;
        graphics = null;
        marks = null;
        count = 0;
    }

    /**
     * Left uses the selected entry's own key when it has one. A tab takes each side from its
     * child when the parent has none.
     */
    private int softKey(int side) {
        Menu m = focus();
        if (side == 0 && m.entryKey() != -1) {
            return m.entryKey();
        }
        int key = softKeys[side];
        if (key == -1 && m != this) {
            key = m.softKeys[side];
        }
        return key;
    }

    private int entryKey() {
        return selectable(selectedIndex) ? keys[selectedIndex] : -1;
    }

    /**
     * A menu with no soft keys leaves the current ones alone; otherwise its keys replace them,
     * the left one on the left side and the right one on the right.
     */
    public void updateSoftKeys() {
        int leftKey = softKey(0);
        int rightKey = softKey(1);
        if (leftKey != -1 || rightKey != -1) {
            GameResources.clearSoftKeys();
            if (leftKey != -1) {
                GameResources.setSoftKey(leftKey, 1);
            }
            if (rightKey != -1) {
                GameResources.setSoftKey(rightKey, 2);
            }
        }
    }

    private Menu focus() {
        return children != null && children[selectedIndex] != null ? children[selectedIndex] : this;
    }

    private boolean visible(int i) {
        return forms[i] != 0 && !hidden[i] && kinds[i] >= 0;
    }

    private boolean selectable(int i) {
        return i >= 0 && i < count && visible(i) && forms[i] != COLUMNS && (forms[i] != ENTRY || kinds[i] != 1);
    }

    /**
     * Type 0 is a press, 2 a repeat, 1 a release (ignored) and 3 a soft key, whose code is the
     * soft-key id. Digits type into a selected field; other keys act through their keypad digit:
     * 2 and 8 move the cursor (or scroll when no entry lies that way), 4 and 6 change the tab,
     * choice or slider, 5 selects.
     */
    public void keyPressed(int code, int type) {
        Menu m = focus();
        if (type == 3) {
            m.tapKey = -1;
            if (code == m.entryKey()) {
                press(m);
            } else if (code == softKey(0) || code == softKey(1)) {
                event = new int[] { m.selectedIndex, code };
            }
            return;
        }
        if (type == 1) {
            return;
        }
        int i = m.selectedIndex;
        boolean field = m.selectable(i) && m.forms[i] == FIELD;
        if (field && code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            if (type == 0) {
                m.tap(i, code);
            }
            return;
        }
        int digit = GameResources.keyToDigit(code);
        if (digit == Canvas.KEY_NUM2 || digit == Canvas.KEY_NUM8) {
            m.move(digit == Canvas.KEY_NUM2 ? -1 : 1);
            updateSoftKeys();
        } else if (digit == Canvas.KEY_NUM4 || digit == Canvas.KEY_NUM6) {
            int step = digit == Canvas.KEY_NUM4 ? -1 : 1;
            if (m != this) {
                int next = selectedIndex;
                do {
                    next = (next + step + count) % count;
                } while (children[next] == null);
                selectedIndex = next;
                children[next].home();
                updateSoftKeys();
            } else if (field && step < 0 && inputs[i].length() > 0) {
                inputs[i] = inputs[i].substring(0, inputs[i].length() - 1);
                tapKey = -1;
            } else if (m.selectable(i) && (forms[i] == CHOICE || forms[i] == RANGE)) {
                change(i, step);
            }
        } else if (digit == Canvas.KEY_NUM5) {
            m.tapKey = -1;
            press(m);
        }
    }

    /**
     * Selecting a choice row steps it on; any other selected entry with an action sends it, and
     * otherwise the left soft key is sent.
     */
    private void press(Menu m) {
        int i = m.selectedIndex;
        if (m.selectable(i) && m.forms[i] == CHOICE) {
            m.change(i, 1);
            int[] e = m.event;
            m.event = null;
            event = e;
        } else if (m.selectable(i) && m.actions[i] != -1) {
            event = new int[] { i, m.actions[i] };
        } else if (softKey(0) != -1) {
            event = new int[] { i, softKey(0) };
        }
    }

    /** Choices wrap around, sliders stop at 0 and at their maximum; a change sends the action. */
    private void change(int i, int step) {
        int v = values[i] + step;
        if (forms[i] == CHOICE) {
            v = (v + choices[i].length) % choices[i].length;
        } else if (v < 0 || v > limits[i]) {
            return;
        }
        values[i] = v;
        cache = null;
        event = new int[] { i, actions[i] };
    }

    /**
     * The same key again within TAP_TIME replaces the last letter with the key's next one; any
     * other key adds its first letter while the field has room.
     */
    private void tap(int i, int code) {
        char[] chars = GameResources.getKeyChars(code, kinds[i]);
        String text = inputs[i];
        if (code == tapKey && text.length() > 0 && chars.length > 1) {
            tapIndex = (tapIndex + 1) % chars.length;
            text = text.substring(0, text.length() - 1);
        } else if (text.length() < limits[i]) {
            tapIndex = 0;
        } else {
            return;
        }
        inputs[i] = text + chars[tapIndex];
        tapKey = code;
        tapTime = 0;
    }

    /** Moves the cursor to the first entry it may stand on, unless it stands on one. */
    private void home() {
        if (children == null && !selectable(selectedIndex)) {
            int i = 0;
            while (i < count && !selectable(i)) {
                i++;
            }
            selectedIndex = i < count ? i : 0;
        }
        reveal();
    }

    private void move(int step) {
        int i = selectedIndex + step;
        while (i >= 0 && i < count && !selectable(i)) {
            i += step;
        }
        if (i >= 0 && i < count) {
            selectedIndex = i;
            reveal();
        } else {
            scrollY += step * fontHeight(itemFont);
            clampScroll();
        }
    }

    private void reveal() {
        if (cache == null) {
            relayout();
        }
        if (children == null && selectable(selectedIndex)) {
            int y = rowY[selectedIndex] - PAD;
            int bottom = rowY[selectedIndex] + rowH[selectedIndex] + PAD;
            if (bottom > scrollY + viewHeight) {
                scrollY = bottom - viewHeight;
            }
            if (y < scrollY) {
                scrollY = y;
            }
        }
        clampScroll();
    }

    private void clampScroll() {
        scrollY = Math.max(0, Math.min(scrollY, contentHeight - viewHeight));
    }

    /**
     * On the first update after init or reset the cursor moves to the first entry it may stand on
     * and the soft keys go up. Typing times out, the selected entry's sprite and the layer's
     * ticker move, and a pending event is handed out once.
     */
    public int[] update(int dt) {
        if (!shown) {
            shown = true;
            home();
            focus().home();
            updateSoftKeys();
        }
        if (tapKey != -1 && (tapTime += dt) >= TAP_TIME) {
            tapKey = -1;
        }
        Menu m = focus();
        if (m != this) {
            m.update(dt);
        } else if (selectable(selectedIndex) && graphics[selectedIndex] instanceof Style) {
            ((Style) graphics[selectedIndex]).advance(dt);
        }
        if (frame != null) {
            frame.scroll(dt);
        }
        int[] e = event;
        event = null;
        return e;
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    /** Paints the menu moved by x and y from its bounds. */
    public void paintAt(Graphics g, int x, int y) {
        g.translate(x, y);
        draw(g);
        g.translate(-x, -y);
    }

    private void draw(Graphics g) {
        if (cache == null) {
            relayout();
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (frame != null) {
            frame.paint(g, left, top, width, viewHeight);
        }
        g.setClip(left, top, width, viewHeight);
        int x = left + PAD;
        int w = width - 2 * PAD;
        int y0 = top - scrollY;
        if (children == null && contentHeight < viewHeight && (anchor & Graphics.VCENTER) != 0) {
            y0 += viewHeight - contentHeight >> 1;
        }
        int y = y0 + PAD + title(g, x, y0 + PAD, w);
        int arrowY = -1;
        if (children != null) {
            int h = header(g, x, y, w);
            arrowY = y + (h >> 1);
            g.setClip(clipX, clipY, clipW, clipH);
            if (children[selectedIndex] != null) {
                children[selectedIndex].draw(g);
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (visible(i)) {
                    boolean on = i == selectedIndex && selectable(i);
                    if (on) {
                        highlight(g, x - GAP, y0 + rowY[i] - GAP, w + 2 * GAP, rowH[i] + 2 * GAP);
                        if (forms[i] == CHOICE || forms[i] == RANGE) {
                            arrowY = y0 + rowY[i] + (rowH[i] >> 1);
                        }
                    }
                    row(g, i, x, y0 + rowY[i], w, on);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (arrowY >= 0 && arrowLeft != null) {
            arrowLeft.draw(g, left - arrowLeft.getWidth(), arrowY - (arrowLeft.getHeight() >> 1));
            arrowRight.draw(g, left + width, arrowY - (arrowRight.getHeight() >> 1));
        }
        int screenHeight = GameResources.getScreenHeight();
        if (keyLeft != null && softKey(0) != -1) {
            keyLeft.draw(g, 0, screenHeight - keyLeft.getHeight());
        }
        if (keyRight != null && softKey(1) != -1) {
            keyRight.draw(g, GameResources.getCanvasWidth() - keyRight.getWidth(), screenHeight - keyRight.getHeight());
        }
    }

    /** The selection mark, cut to the visible part of the menu. */
    private void highlight(Graphics g, int x, int y, int w, int h) {
        int y1 = Math.max(y, top);
        int y2 = Math.min(y + h, top + viewHeight);
        if (y2 > y1) {
            Panel.get(0).paintOverlay(g, x, y1, w, y2 - y1);
            g.setClip(left, top, width, viewHeight);
        }
    }

    /** Measures (g null) or paints the title: its graphic above its lines. */
    private int title(Graphics g, int x, int y, int w) {
        String[] lines = (String[]) cache;
        int gh = height(titleGfx);
        int lh = fontHeight(titleFont);
        boolean centre = (titleAnchor & Graphics.HCENTER) != 0;
        if (g != null) {
            if (titleGfx != null) {
                drawGfx(g, titleGfx, centre ? x + (w - width(titleGfx) >> 1) : x, y, 0);
            }
            for (int k = 0; k < lines.length; k++) {
                drawString(titleFont, g, lines[k], centre ? x + (w >> 1) : x, y + gh + k * lh, centre ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
            }
        }
        int h = gh + lines.length * lh;
        return h > 0 ? h + GAP : 0;
    }

    /** Measures (g null) or paints the tab strip: the icons, then the label of the open tab. */
    private int header(Graphics g, int x, int y, int w) {
        int segment = w / count;
        int ih = 0;
        int lineCount = 0;
        for (int i = 0; i < count; i++) {
            ih = Math.max(ih, height(graphics[i]));
            if (subLabels != null && subLabels[i] != null) {
                lineCount = Math.max(lineCount, subLabels[i].length);
            }
        }
        if (g != null) {
            for (int i = 0; i < count; i++) {
                if (graphics[i] != null) {
                    if (i == selectedIndex) {
                        highlight(g, x + i * segment, y, segment, ih);
                    }
                    drawGfx(g, graphics[i], x + i * segment + (segment - width(graphics[i]) >> 1), y, 0);
                }
            }
            String[] lines = subLabels == null ? null : subLabels[selectedIndex];
            for (int k = 0; lines != null && k < lines.length; k++) {
                drawString(titleFont, g, lines[k], x + (w >> 1), y + ih + GAP + k * fontHeight(titleFont), Graphics.TOP | Graphics.HCENTER);
            }
        }
        return (ih > 0 ? ih + GAP : 0) + (lineCount > 0 ? lineCount * fontHeight(titleFont) + GAP : 0);
    }

    /**
     * Measures (g null, which also wraps the text into texts) or paints one entry: its graphic,
     * its lines beside it, a choice's value on the right, and a slider bar or field box below.
     */
    private int row(Graphics g, int i, int x, int y, int w, boolean on) {
        Object[] font = on ? selFont : itemFont;
        int lh = fontHeight(itemFont);
        if (forms[i] == COLUMNS) {
            Style[] styles = (Style[]) marks[i];
            int h = lh;
            for (int c = 0; c < styles.length; c++) {
                if (styles[c] != null) {
                    h = Math.max(h, styles[c].getHeight());
                }
            }
            widest = Math.max(widest, w);
            for (int c = 0, cx = x; g != null && c < styles.length; c++) {
                int cw = w * spans[i][c] / 100;
                int a = aligns[i][c];
                if (styles[c] != null) {
                    styles[c].draw(g, place(cx, cw, styles[c].getWidth(), a), y + ((a & Graphics.VCENTER) != 0 ? h - styles[c].getHeight() >> 1 : 0));
                }
                String cell = choices[i][c];
                if (cell != null) {
                    drawString(font, g, cell, place(cx, cw, stringWidth(font, cell), a), y + ((a & Graphics.VCENTER) != 0 ? h - lh >> 1 : 0), Graphics.TOP | Graphics.LEFT);
                }
                cx += cw;
            }
            return h;
        }
        Object gfx = graphics[i];
        int gw = width(gfx);
        String value = null;
        int vw = 0;
        int vh = 0;
        if (forms[i] == CHOICE) {
            if (values[i] >= 0 && values[i] < choices[i].length) {
                value = choices[i][values[i]];
            }
            vw = Math.max(width(marks[i]), value == null ? 0 : stringWidth(font, value));
            vh = Math.max(height(marks[i]), value == null ? 0 : lh);
            if (vw > 0) {
                vw += GAP;
            }
        }
        int tx = x + (gw > 0 ? gw + GAP : 0);
        int tw = x + w - vw - tx;
        if (g == null) {
            texts[i] = names[i] == null ? null : wrapText(names[i], itemFont, tw);
        }
        String[] lines = texts[i];
        int n = lines == null ? 0 : lines.length;
        int h = Math.max(Math.max(height(gfx), vh), n * lh);
        boolean centre = (anchor & Graphics.HCENTER) != 0;
        if (g == null) {
            int lineWidth = 0;
            for (int k = 0; k < n; k++) {
                lineWidth = Math.max(lineWidth, stringWidth(itemFont, lines[k]));
            }
            widest = Math.max(widest, tx - x + lineWidth + vw);
        } else {
            if (gfx != null) {
                drawGfx(g, gfx, centre && n == 0 && vw == 0 ? x + (w - gw >> 1) : x, y, on ? 1 : 0);
            }
            for (int k = 0; k < n; k++) {
                drawString(font, g, lines[k], centre ? tx + (tw >> 1) : tx, y + k * lh, centre ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
            }
            if (marks[i] instanceof Style) {
                ((Style) marks[i]).setFrame(values[i]);
            }
            if (marks[i] != null) {
                drawGfx(g, marks[i], x + w - width(marks[i]), y, values[i]);
            }
            if (value != null) {
                drawString(font, g, value, x + w, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (forms[i] == RANGE || forms[i] == FIELD) {
            if (g != null) {
                int by = y + h + GAP;
                g.setColor(((Integer) font[1]).intValue());
                if (forms[i] == RANGE) {
                    g.drawRect(x, by, w - 1, lh - 1);
                    g.fillRect(x + 2, by + 2, (w - 4) * values[i] / limits[i], lh - 4);
                } else {
                    g.drawRect(x, by, w - 1, lh + 1);
                    drawString(font, g, on ? inputs[i] + "_" : inputs[i], x + 2, by + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            h += lh + 2 * GAP;
        }
        return h;
    }

    private static int place(int x, int w, int itemWidth, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + (w - itemWidth >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x + w - itemWidth : x;
    }

    /** The image of an Image[] graphic for a frame; a missing frame falls back to image 0. */
    private static Image image(Object gfx, int frame) {
        Image[] images = (Image[]) gfx;
        if (frame >= 0 && frame < images.length && images[frame] != null) {
            return images[frame];
        }
        return images.length > 0 ? images[0] : null;
    }

    private static int width(Object gfx) {
        if (gfx instanceof Style) {
            return ((Style) gfx).getWidth();
        }
        Image img = gfx == null ? null : image(gfx, 0);
        return img == null ? 0 : img.getWidth();
    }

    private static int height(Object gfx) {
        if (gfx instanceof Style) {
            return ((Style) gfx).getHeight();
        }
        Image img = gfx == null ? null : image(gfx, 0);
        return img == null ? 0 : img.getHeight();
    }

    private static void drawGfx(Graphics g, Object gfx, int x, int y, int frame) {
        if (gfx instanceof Style) {
            ((Style) gfx).draw(g, x, y);
        } else {
            Image img = image(gfx, frame);
            if (img != null) {
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Fills out as a font: out[0] the Font, out[1] the text colour as an Integer. glyphs is the
     * resource of a bitmap glyph set; -1 means none, and this build draws with the system font
     * only.
     */
    public static void loadFont(Object[] out, Font font, int colour, int glyphs) throws IOException {
        out[0] = font;
        out[1] = new Integer(colour);
    }

    public static int fontHeight(Object[] font) {
        return ((Font) font[0]).getHeight();
    }

    public static int stringWidth(Object[] font, String s) {
        return ((Font) font[0]).stringWidth(s);
    }

    public static void drawString(Object[] font, Graphics g, String s, int x, int y, int anchor) {
        g.setFont((Font) font[0]);
        g.setColor(((Integer) font[1]).intValue());
        g.drawString(s, x, y, anchor);
    }

    /**
     * Breaks s at each literal "\n" and then into lines no wider than w, at spaces where it can
     * and inside a word that alone is too wide; the space at a break is dropped. An empty text
     * gives one empty line.
     */
    public static String[] wrapText(String s, Object[] font, int w) {
        Font f = (Font) font[0];
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf("\\n", start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            int i = 0;
            int n = part.length();
            do {
                int j = i;
                int space = -1;
                while (j < n && f.substringWidth(part, i, j + 1 - i) <= w) {
                    if (part.charAt(j) == ' ') {
                        space = j;
                    }
                    j++;
                }
                if (j < n) {
                    if (part.charAt(j) != ' ' && space > i) {
                        j = space;
                    } else if (j == i) {
                        j = i + 1;
                    }
                }
                lines.addElement(part.substring(i, j));
                i = j;
                while (i < n && part.charAt(i) == ' ') {
                    i++;
                }
            } while (i < n);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Blends from c1 to c2 in one-pixel lines: top to bottom for an even mode, left to right for
     * an odd one.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int mode) {
        boolean down = (mode & 1) == 0;
        int steps = down ? h : w;
        for (int k = 0; k < steps; k++) {
            int r = (c1 >> 16 & 255) + ((c2 >> 16 & 255) - (c1 >> 16 & 255)) * k / steps;
            int gr = (c1 >> 8 & 255) + ((c2 >> 8 & 255) - (c1 >> 8 & 255)) * k / steps;
            int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * k / steps;
            g.setColor(r, gr, b);
            if (down) {
                g.fillRect(x, y + k, w, 1);
            } else {
                g.fillRect(x + k, y, 1, h);
            }
        }
    }
}
