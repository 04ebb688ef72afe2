/*
 * Drives Menu directly, without a screen: keys go in through keyPressed, and each update(40)
 * returns the {entry, action} event they produced, or null. Further tests check wrapText against a
 * width measured with stringWidth, and step a Style sprite through its frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The page widget's keys and events, text wrapping, and a sprite read from its bundle. */
public class ToolkitTest {
    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
    }

    private static Menu menu(int count) {
        // One column of count entries over the full 240 by 320 screen.
        Menu m = new Menu();
        m.init(1, count, 0);
        m.setTitle("Title", (Image) null, 1);
        m.setBounds(0, 0, 240, 320);
        return m;
    }

    private static int[] key(Menu m, int code) {
        m.keyPressed(code, 0);
        return m.update(40);
    }

    /** The cursor skips plain lines and left-out entries; fire sends {entry, action} once. */
    @Test
    public void entriesSendTheirAction() {
        Menu m = menu(4);
        m.setEntry(0, 1, "Header", (Image[]) null, -1);
        m.setEntry(1, 0, "Play", (Image[]) null, 7);
        m.setEntry(2, -1, "Gone", (Image[]) null, 8);
        m.setEntry(3, 0, "Quit", (Image[]) null, 9);
        // The first update already places the cursor on entry 1, past the header, without sending
        // an event.
        assertNull(m.update(40));
        assertEquals(1, m.selectedIndex);
        assertArrayEquals(new int[] {1, 7}, key(m, -5));
        // Fire sends once: the next update returns null.
        assertNull(m.update(40));
        assertNull(key(m, -2));
        assertEquals(3, m.selectedIndex);
        assertArrayEquals(new int[] {3, 9}, key(m, -5));
        // Down at the last selectable entry stays there rather than wrapping to the top.
        key(m, -2);
        assertEquals(3, m.selectedIndex);
        key(m, -1);
        assertEquals(1, m.selectedIndex);
    }

    /** Left and right wrap a choice row and stop a slider at its ends; each change sends the action. */
    @Test
    public void choiceAndRange() {
        Menu m = menu(2);
        m.setRow(0, "Sound", (Image[]) null, new String[] {"On", "Off", "Auto"}, (Image[]) null, 20);
        m.setRange(1, "Volume", (Image[]) null, 4, 5, 21);
        m.update(40);
        // Left from option 0 wraps to option 2 of the three.
        assertArrayEquals(new int[] {0, 20}, key(m, -3));
        assertEquals(2, m.values[0]);
        key(m, -4);
        assertEquals(0, m.values[0]);
        // Fire also steps the choice forward, from 0 to 1.
        assertArrayEquals(new int[] {0, 20}, key(m, -5));
        assertEquals(1, m.values[0]);
        key(m, -2);
        assertArrayEquals(new int[] {1, 21}, key(m, -4));
        assertEquals(5, m.values[1]);
        // The slider started at 4 and tops out at 5: a further right changes nothing and sends no
        // event.
        assertNull(key(m, -4));
        assertEquals(5, m.values[1]);
        key(m, -3);
        assertEquals(4, m.values[1]);
    }

    /** The same digit again in time steps its letter, a pause or another key adds one, left deletes. */
    @Test
    public void fieldTypesMultiTap() {
        Menu m = menu(1);
        m.setField(0, 1, "Name", "", (Image[]) null, 4, 30);
        m.update(40);
        key(m, '2');
        key(m, '2');
        assertEquals("B", m.getText(0));
        // A one-second update ends the multi-tap, so the next 2 starts a new letter instead of
        // cycling B.
        m.update(1000);
        key(m, '2');
        key(m, '3');
        key(m, '0');
        key(m, '0');
        assertEquals("BAD ", m.getText(0));
        // The field holds 4 characters, so a fifth key is ignored.
        key(m, '5');
        assertEquals("BAD ", m.getText(0));
        key(m, -3);
        assertEquals("BAD", m.getText(0));
        assertArrayEquals(new int[] {0, 30}, key(m, -5));
    }

    @Test
    public void wrapText() {
        Object[] font = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), new Integer(0)};
        // w is exactly the width of "aa bb", so that much fits on one line and the next word goes
        // down.
        int w = Menu.stringWidth(font, "aa bb");
        assertArrayEquals(new String[] {"aa bb", "cc"}, Menu.wrapText("aa bb cc", font, w));
        // The two characters backslash and n in the text force a line break.
        assertArrayEquals(new String[] {"aa", "bb cc"}, Menu.wrapText("aa\\nbb cc", font, w));
        // A word wider than w is split into non-empty pieces that each fit and together give back
        // the word.
        String[] lines = Menu.wrapText("aaaaaaaaaaaaaaaaaaaa", font, w);
        String joined = "";
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i].length() > 0 && Menu.stringWidth(font, lines[i]) <= w);
            joined += lines[i];
        }
        assertEquals("aaaaaaaaaaaaaaaaaaaa", joined);
        assertArrayEquals(new String[] {""}, Menu.wrapText("", font, w));
    }

    /** A particle sprite as the hub loads and plays it: one pass of 20 frames of 40 ms, then done. */
    @Test
    public void spriteFromBundle() {
        // A new sprite reports done until setState starts it.
        Style s = new Style(Style.load(new int[] {3997698, 4325377, -1}, true), false);
        assertTrue(s.isDone());
        assertEquals(20, s.getRects()[0]);
        assertEquals(16, s.getWidth());
        assertEquals(16, s.getHeight());
        s.setState(1, 1, true);
        int first = s.getRectOffset();
        // 20 frames of 40 ms take 800 ms: at 799 the pass is still running, and one more
        // millisecond ends it.
        s.advance(799);
        assertFalse(s.isDone());
        s.advance(1);
        assertTrue(s.isDone());
        int last = s.getRectOffset();
        // The rect offset grows by 11 per frame, 19 steps from the first frame to the last.
        assertEquals(first + 19 * 11, last);
        s.advance(1000);
        // After its one pass the sprite holds its last frame.
        assertEquals(last, s.getRectOffset());
        s.draw(Image.createImage(16, 16).getGraphics(), 8, 8);
        // State 2 with -1 gives a zero-width sprite, and drawing it must still not throw.
        s.setState(2, -1, true);
        assertEquals(0, s.getWidth());
        s.draw(Image.createImage(16, 16).getGraphics(), 8, 8);
    }
}
