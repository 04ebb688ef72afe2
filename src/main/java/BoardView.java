import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The room behind the avatar screens: a tile map drawn through Session, and the player followed by
 * the party's avatars standing in the stage strip at its top (16 pixels down to getTopOffset), 60
 * pixels apart. The arrow keys pick an avatar (the opponent) and fire asks the engine for the
 * screen's default action; in mode 0 (home) the room holds only the player, whom the arrows walk.
 * Map data (setAsset): columns, rows, then one tile byte per cell. Images are entries of image bank 109:
 * 0 to 7 the bodies (character * 4 + style), 8 on the items (ItemTable), 89 + n the tileset of
 * room n, 90 to 92 the achievement icons. Tutorial texts are entries 107 to 109 of string
 * bank 109. The board block of FRAMEWORKDATA holds the player's place and the match (Progress).
 */
public final class BoardView {
    /** Image bank 109 and string bank 109 */
    private static final int BANK = 109 << 16;
    private static final int STAGE_TOP = 16;
    private static final int SPACING = 60;
    private static final int TUTORIAL_STEP = 3000;

    private Object[] game;
    private Session session;
    private Object[] font;
    private byte[] map;
    private int room;
    private Hashtable images = new Hashtable();
    private Avatar[] avatars = new Avatar[0];
    private int mode;
    private int selected;
    private int playerX = SPACING;
    private int timer;
    private int pending;
    private int tutorial = -1;
    private int tileX = -1;
    private int tileY = -1;

    public final void init(Object[] gameData, Session tiles, Object[][] fonts) {
        game = gameData;
        session = tiles;
        font = fonts[0];
    }

    public final void setAsset(byte[] data, int index) {
        map = data;
        room = index;
    }

    public final void loadStage(int group, int step) {
        if (group == 4 && step == 1) {
            byte[] tiles = new byte[map.length - 2];
            System.arraycopy(map, 2, tiles, 0, tiles.length);
            session.viewWidth = GameResources.getCanvasWidth();
            session.viewHeight = Math.min(GameResources.getScreenHeight(), map[1] * 44);
            session.screenCols = session.viewWidth / 44 + 2;
            session.screenRows = session.viewHeight / 44 + 2;
            session.buffer = Image.createImage(session.screenCols * 44, session.screenRows * 44);
            session.setMap(map[0], map[1], tiles, image(BANK + 89 + room));
            tileX = -1;
        } else if (step == 1) {
            prepare();
        }
    }

    public final void unload() {
        images.clear();
        session.buffer = null;
    }

    public final void resume() {
        session.dirty = true;
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(playerX);
        out.writeInt(Progress.state);
        out.writeUTF(Progress.player);
        out.writeUTF(Progress.opponent);
        out.writeInt(Progress.count);
    }

    public final void load(DataInputStream in) throws IOException {
        playerX = in.readInt();
        Progress.state = in.readInt();
        Progress.player = in.readUTF();
        Progress.opponent = in.readUTF();
        Progress.count = in.readInt();
    }

    /** A match was left unfinished. */
    public final boolean hasSavedGame() {
        return Progress.state == 1;
    }

    /** Modes: 0 home, 1 to 3 backdrop of menus, 4 party room, 5 avatar editor, 6 party list. */
    public final void setMode(int newMode, int screen) {
        mode = newMode;

        if (mode == 4 || mode == 6) {
            prepare();
        }
    }

    /** Takes the party's avatars again (the hub rebuilds them after each party reply). */
    public final void prepare() {
        avatars = GameResources.getPartyAvatars(game);
        selectItem(selected);
    }

    /** Starts the avatars' walk into the room (a running tutorial ends). */
    public final void start() {
        timer = 0;
        tutorial = -1;
    }

    public final void selectItem(int index) {
        selected = Math.max(0, Math.min(index, avatars.length - 1));
    }

    public final void scrollTo(int index) {
        selectItem(index);
    }

    /** Shows the three tutorial texts over the stage, each for TUTORIAL_STEP ms. */
    public final void beginTutorial() {
        tutorial = timer;
    }

    public final Avatar getOpponent() {
        return avatars.length > 0 ? avatars[selected] : GameResources.getAvatarData(game);
    }

    /** Returns -2 (take the default action) after fire, else 0. */
    public final int update(int dt) {
        timer += dt;

        if (tutorial >= 0 && timer - tutorial >= 3 * TUTORIAL_STEP) {
            tutorial = -1;
        }

        if (GameResources.takeRedrawFlag(game)) {
            prepare();
        }

        int result = pending;
        pending = 0;
        return result;
    }

    public final void keyEvent(int code, int type) {
        if (type != 0) {
            return;
        }

        int key = GameResources.keyToDigit(code);

        if (key == Canvas.KEY_NUM5) {
            pending = -2;
        } else if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) {
            int step = key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 ? -1 : 1;

            if (mode == 0) {
                playerX = Math.max(SPACING / 2, Math.min(playerX + step * 11, session.mapCols * 44 - SPACING / 2));
            } else {
                selectItem(selected + step);
            }
        }
    }

    public final void paint(Graphics g) {
        boolean home = mode == 0 || mode == 5;
        session.setView((home ? playerX : SPACING * (selected + 2)) - session.viewWidth / 2, 0);
        int tx = session.viewX / 44;
        int ty = session.viewY / 44;

        if (session.dirty || tx != tileX || ty != tileY) {
            session.drawTiles(tx * 44, ty * 44, tx, ty, session.screenCols, session.screenRows);
            session.dirty = false;
            tileX = tx;
            tileY = ty;
        }

        // The buffer wraps, so it is drawn four times around the view's offset in it.
        int bw = session.screenCols * 44;
        int bh = session.screenRows * 44;
        g.setClip(0, 0, session.viewWidth, session.viewHeight);

        for (int i = 0; i < 4; i++) {
            g.drawImage(session.buffer, (i & 1) * bw - session.viewX % bw, (i >> 1) * bh - session.viewY % bh, Graphics.TOP | Graphics.LEFT);
        }

        // Avatars walk in from the right during the first 500 ms after start.
        int walk = Math.max(0, 500 - timer) * session.viewWidth / 500;

        drawPlayer(g, GameResources.getAvatarData(game), (home ? playerX : SPACING) - session.viewX + walk, 0, Graphics.HCENTER | Graphics.VCENTER, true);

        for (int i = 0; !home && i < avatars.length; i++) {
            drawPlayer(g, avatars[i], SPACING * (i + 2) - session.viewX + walk, 0, Graphics.HCENTER | Graphics.VCENTER, i == selected);
        }

        g.setClip(0, 0, GameResources.getCanvasWidth(), GameResources.getScreenHeight());

        if (tutorial >= 0) {
            int h = Menu.fontHeight(font);
            int y = GameResources.getScreenHeight() - 3 * h;
            g.setColor(16777215);
            g.fillRect(0, y - 2, GameResources.getCanvasWidth(), h + 4);
            Menu.drawString(font, g, GameResources.readString(BANK + 107 + (timer - tutorial) / TUTORIAL_STEP), GameResources.getCanvasWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the body, then the item worn in each category the character uses. x and y place the
     * avatar in the stage strip as a Graphics anchor places an image, and VCENTER centres it in
     * the strip. A mode above 0 makes the avatar bob by that many pixels; named adds the name
     * under it.
     */
    public final void drawPlayer(Graphics g, Avatar p, int x, int y, int anchor, boolean named) {
        Image body = image(BANK + p.getTeam() * 4 + p.getStyle());
        int[] box = box(body, x, y, anchor);
        box[1] -= (timer / 200 & 1) * p.getMode();
        g.drawImage(body, box[0], box[1], Graphics.TOP | Graphics.LEFT);

        for (int cat = 0; cat < 9; cat++) {
            int item = p.getEquipped(cat);

            if (item >= 0 && !(p.getTeam() == 0 && (cat == 2 || cat == 3)) && !(p.getTeam() == 1 && (cat == 0 || cat == 1))) {
                g.drawImage(image(ItemTable.items[cat][item][2]), box[0], box[1], Graphics.TOP | Graphics.LEFT);
            }
        }

        if (named) {
            Menu.drawString(font, g, p.getName(), box[0] + box[2] / 2, box[1] + box[3] + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Frames the player as drawPlayer places it at the screen's centre, as in the shop. */
    public final void drawHighlight(Graphics g) {
        Avatar p = GameResources.getAvatarData(game);
        int[] box = box(image(BANK + p.getTeam() * 4 + p.getStyle()), GameResources.getCanvasWidth() >> 1, 0, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(16776960);
        g.drawRect(box[0] - 2, box[1] - 2, box[2] + 3, box[3] + 3);
    }

    /** Shows the player under a menu of goals. */
    public final void drawMenu(Graphics g, Menu m) {
        drawPlayer(g, GameResources.getAvatarData(game), GameResources.getCanvasWidth() >> 1, m.top + m.viewHeight - STAGE_TOP, Graphics.HCENTER | Graphics.TOP, false);
    }

    /** Menus laid out under the stage start here. */
    public final int getTopOffset() {
        return STAGE_TOP + image(BANK).getHeight() + Menu.fontHeight(font) + 4;
    }

    /** The trophy's image from the server, else icon 90 (earned), 91 (new) or 92 (not earned). */
    public final Image[] getAchievementIcon(Achievement a, boolean earned, boolean isNew) {
        int id = GameResources.getTrophyImageId(a.getId());

        if (id < 0 || !earned) {
            id = BANK + (earned ? (isNew ? 91 : 90) : 92);
        }

        return new Image[] { image(id), null, null };
    }

    private int[] box(Image body, int x, int y, int anchor) {
        int w = body.getWidth();
        int h = body.getHeight();
        int top = STAGE_TOP + y;

        if ((anchor & Graphics.VCENTER) != 0) {
            top += (getTopOffset() - STAGE_TOP - h) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= h;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }

        return new int[] { x, top, w, h };
    }

    private Image image(int id) {
        Image img = (Image) images.get(new Integer(id));

        if (img == null) {
            img = GameResources.getImage(id);
            images.put(new Integer(id), img);
        }

        return img;
    }
}
