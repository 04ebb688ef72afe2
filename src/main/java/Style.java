import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite: a list of states (animations), each one entry of an r<bank> bundle, drawn part
 * by part from PNG images that load at once or, for late loads, on first use.
 *
 * Entry format, big-endian 16-bit values:
 *   frameCount,
 *   per frame: duration (ms, 0 = hold), width, height, anchorX, anchorY, partCount,
 *              partCount x { imageId >>> 16, imageId & 0xFFFF, x, y, transform }
 * A part is the PNG with that packed id (GameResources.getImage), its top-left at (x, y) from
 * the frame's top-left, turned by a javax.microedition.lcdui.game.Sprite TRANS_ value (0 = none).
 * The anchor is the point draw(g, x, y) puts at (x, y), measured from the frame's top-left.
 */
public final class Style {
    private static final Hashtable images = new Hashtable();
    /**
     * Image ids of late loads not drawn yet.
     */
    private static final Vector pending = new Vector();

    private final short[][] states;
    private short[] data;
    private int state;
    private int frame;
    /**
     * Offset of the current frame in data.
     */
    private int pos;
    private int time;
    /**
     * Passes left to play: -1 loops for ever, 0 stands still.
     */
    private int loops;

    /**
     * One state per id; id -1 gives a null state, which draws nothing.
     */
    public static short[][] load(int[] ids, boolean late) {
        short[][] states = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                states[i] = load(ids[i], late);
            }
        }
        return states;
    }

    /**
     * Reads one entry. Its images load now, or with late set when first drawn.
     */
    public static short[] load(int id, boolean late) {
        byte[] b = GameResources.loadResource(id);
        short[] data = new short[b.length >> 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) ((b[i << 1] << 8) | (b[(i << 1) + 1] & 255));
        }
        eachImage(data, late ? 1 : 0);
        return data;
    }

    /**
     * The PNG in entry id, read from offset for at most length bytes.
     */
    public static Image loadImage(int id, int offset, int length) {
        byte[] b = GameResources.loadResource(id);
        return Image.createImage(b, offset, Math.min(length, b.length - offset));
    }

    public static int getPendingCount() {
        return pending.size();
    }

    /**
     * With animate set, state 0 loops from the start; otherwise frame 0 of state 0 stands still.
     */
    public Style(short[][] states, boolean animate) {
        this.states = states;
        setState(0, animate ? -1 : 0, true);
    }

    public Style(short[] frames, boolean animate) {
        this(new short[][] { frames }, animate);
    }

    /**
     * Action 0 loads each part image of data now, 1 queues the ones not loaded, 2 drops them.
     */
    private static void eachImage(short[] data, int action) {
        for (int f = 0, p = 1; f < data[0]; f++, p += 6 + 5 * data[p + 5]) {
            for (int q = p + 6; q < p + 6 + 5 * data[p + 5]; q += 5) {
                Integer key = new Integer(data[q] << 16 | data[q + 1] & 0xFFFF);
                if (action == 0) {
                    image(key);
                } else if (action == 2) {
                    images.remove(key);
                    pending.removeElement(key);
                } else if (images.get(key) == null && !pending.contains(key)) {
                    pending.addElement(key);
                }
            }
        }
    }

    private static Image image(Integer key) {
        Image img = (Image) images.get(key);
        if (img == null) {
            img = GameResources.getImage(key.intValue());
            images.put(key, img);
            pending.removeElement(key);
        }
        return img;
    }

    /**
     * Plays state for loops passes (-1 for ever, 0 stands on its first frame). Without restart a
     * state already playing goes on.
     */
    public void setState(int state, int loops, boolean restart) {
        if (restart || state != this.state) {
            this.state = state;
            this.loops = loops;
            data = states[state];
            setFrame(0);
        }
    }

    public void setFrame(int frame) {
        time = 0;
        for (this.frame = 0, pos = 1; this.frame < frame; this.frame++) {
            pos += 6 + 5 * data[pos + 5];
        }
    }

    /**
     * Moves the animation on by dt milliseconds. The last pass ends on the last frame.
     */
    public void advance(int dt) {
        if (data == null) {
            return;
        }
        time += dt;
        while (loops != 0 && data[pos] > 0 && time >= data[pos]) {
            time -= data[pos];
            if (++frame < data[0]) {
                pos += 6 + 5 * data[pos + 5];
            } else if (loops < 0 || --loops > 0) {
                frame = 0;
                pos = 1;
            } else {
                frame--;
            }
        }
    }

    public boolean isDone() {
        return loops == 0;
    }

    public void draw(Graphics g, int x, int y) {
        if (data == null) {
            return;
        }
        x -= data[pos + 3];
        y -= data[pos + 4];
        for (int q = pos + 6; q < pos + 6 + 5 * data[pos + 5]; q += 5) {
            Image img = image(new Integer(data[q] << 16 | data[q + 1] & 0xFFFF));
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), data[q + 4], x + data[q + 2], y + data[q + 3], Graphics.TOP | Graphics.LEFT);
        }
    }

    private int value(int i) {
        return data == null ? 0 : data[pos + i];
    }

    public int getWidth() {
        return value(1);
    }

    public int getHeight() {
        return value(2);
    }

    public int anchorX() {
        return value(3);
    }

    public int anchorY() {
        return value(4);
    }

    public int centerOffset() {
        return getWidth() >> 1;
    }

    /**
     * The current state's data; its frame's parts start at getRectOffset().
     */
    public short[] getRects() {
        return data;
    }

    public int getRectOffset() {
        return pos + 6;
    }

    /**
     * A new Style on the same data with its own animation, playing this one's state.
     */
    public Style derive() {
        Style s = new Style(states, false);
        s.setState(state, loops, true);
        return s;
    }

    /**
     * Drops the loaded images of all states; a later draw loads them again.
     */
    public void release() {
        for (int i = 0; i < states.length; i++) {
            if (states[i] != null) {
                eachImage(states[i], 2);
            }
        }
    }
}
