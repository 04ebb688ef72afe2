/*
 * Paints a full-screen background: a solid fill, then the tile strip repeated across the width
 * along the bottom edge. get creates one shared instance per kind on first request and caches it,
 * mapping any index above 2 to kind 3, which also paints Panel kind 2 on top. init must run before
 * the first paint, because paint reads the tile strip. When linked, kind 1 also draws a ticker
 * whose position scroll and resetScroll share through a static fixed-point value.
 */
import javax.microedition.lcdui.Graphics;

public final class Backdrop implements Layer
{
	private static Layer bgInstance; // 0
	private static Layer tickerLayer; // 1
	private static Layer plainLayer; // 2
	private static Layer overlayLayer; // 3
	private static Layer overlayPanel;
	private static Object[][] fonts;
	private static Style tiles;
	/**
	 * Ticker x position in 1/256 pixel units, shared by all instances; 240 << 8 puts the text at x
	 * = 240.
	 */
	private static int scrollOffset;

	private int kind;
	private static final boolean active = GameScreen.linked;

	public static Layer get(int index)
	{
		switch (index)
		{
		case 0:
			if (bgInstance == null)
			{
				bgInstance = new Backdrop(0);
			}
			return bgInstance;
		case 1:
			if (tickerLayer == null)
			{
				tickerLayer = new Backdrop(1);
			}
			return tickerLayer;
		case 2:
			if (plainLayer == null)
			{
				plainLayer = new Backdrop(2);
			}
			return plainLayer;
		default:
			if (overlayLayer == null)
			{
				overlayLayer = new Backdrop(3);
				overlayPanel = Panel.get(2);
			}
			return overlayLayer;
		}
	}

	/**
	 * The fonts are kept only when the link is active; the tile strip is loaded once and
	 * reused on later calls.
	 */
	public static void init(Object[][] fonts)
	{
		if (active)
		{
			Backdrop.fonts = fonts;
		}
		if (tiles == null)
		{
			tiles = new Style(Style.load(4521996, false), true);
		}
	}

	public static void resetScroll()
	{
		if (active)
		{
			scrollOffset = GameResources.getCanvasWidth() << 8;
		}
	}

	private Backdrop(int kind)
	{
		this.kind = kind;
	}

	@Override
	public final void paintOverlay(Graphics g, int x, int y, int w, int h)
	{
	}

	public final void scroll(int delta)
	{
		int screenW = GameResources.getCanvasWidth();
		if (active && kind == 1)
		{
			// Moves left by half of fontHeight*delta in 1/256 pixels, so font height 12 and delta
			// 10 give 60 units, under a quarter pixel; once the whole string is off the left edge
			// it restarts at the right edge.
			scrollOffset -= (Menu.fontHeight(fonts[0]) * delta) >> 1;
			if ((scrollOffset >> 8) < -Menu.stringWidth(fonts[0], GameResources.getHotCode()))
			{
				scrollOffset = screenW << 8;
			}
		}
	}

	@Override
	public final void paint(Graphics g, int x, int y, int w, int h)
	{
		int screenW = GameResources.getCanvasWidth();
		int screenH = GameResources.getScreenHeight();
		g.setClip(0, 0, screenW, screenH);
		g.setColor(0xffff7a);
		g.fillRect(0, 0, screenW, screenH);
		int width = tiles.getWidth();
		for (int tx = 0; tx < screenW; tx += width)
		{
			tiles.draw(g, tx, screenH);
		}
		if (active && kind == 1)
		{
			Menu.drawString(fonts[0], g, GameResources.getHotCode(), scrollOffset >> 8, 4, Graphics.TOP | Graphics.LEFT);
		}
		if (kind == 3)
		{
			overlayPanel.paint(g, x, y, w, h);
		}
	}
}
