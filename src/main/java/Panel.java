/*
 * Draws framed boxes and, for kind 6, a scrolling ticker line. get creates and caches one instance
 * per kind 0..6 on first request and returns null for any other index. paint fills a black frame
 * with a white interior, and paintOverlay adds a bordered coloured fill for kinds 0 and 6 only.
 * When linked, setFonts must supply the fonts before kind 6 paints or scrolls, and scroll and
 * resetScroll drive a static position kept apart from Backdrop's.
 */
import javax.microedition.lcdui.Graphics;

public final class Panel implements Layer
{
	private int kind;
	private static Layer frameInstance; // 0
	private static Layer tagInstance; // 1
	private static Layer boxInstance; // 2
	private static Layer slotInstance; // 3
	private static Layer cardInstance; // 4
	private static Layer sideInstance; // 5
	private static Layer tickerInstance; // 6

	private static final boolean active = GameScreen.linked;
	private static int scrollOffset;
	private static Object[][] fonts;

	private Panel(int kind)
	{
		this.kind = kind;
	}

	public static Layer get(int index)
	{
		switch (index)
		{
		case 0:
			if (frameInstance == null)
			{
				frameInstance = new Panel(0);
			}
			return frameInstance;
		case 1:
			if (tagInstance == null)
			{
				tagInstance = new Panel(1);
			}
			return tagInstance;
		case 2:
			if (boxInstance == null)
			{
				boxInstance = new Panel(2);
			}
			return boxInstance;
		case 3:
			if (slotInstance == null)
			{
				slotInstance = new Panel(3);
			}
			return slotInstance;
		case 4:
			if (cardInstance == null)
			{
				cardInstance = new Panel(4);
			}
			return cardInstance;
		case 5:
			if (sideInstance == null)
			{
				sideInstance = new Panel(5);
			}
			return sideInstance;
		case 6:
			if (tickerInstance == null)
			{
				tickerInstance = new Panel(6);
			}
			return tickerInstance;
		default:
			return null;
		}
	}

	@Override
	public final void paint(Graphics g, int x, int y, int w, int h)
	{
		int frameH = h;
		GameResources.getCanvasWidth();
		GameResources.getScreenHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (active && kind == 6)
		{
			// The ticker box grows by one font height plus 16 pixels, and the text's bottom edge
			// sits 8 pixels above the frame's bottom, clipped to the frame.
			frameH += Menu.fontHeight(fonts[0]) + 0x10;
		}
		g.setColor(0);
		g.fillRect(x, y, w, frameH);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, w - 2, frameH - 2);

		if (active && kind == 6)
		{
			g.setClip(x, y, w, frameH);
			Menu.drawString(fonts[0], g, GameResources.getHotCode(), scrollOffset >> 8, y + frameH - 8, Graphics.BOTTOM | Graphics.LEFT);
		}
		// Puts back the clip saved on entry, so the ticker clip does not carry into later drawing.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	@Override
	public final void paintOverlay(Graphics g, int x, int y, int w, int h)
	{
		// Widens the clip to the whole screen and, unlike paint, leaves it that way.
		g.setClip(0, 0, GameResources.getCanvasWidth(), GameResources.getScreenHeight());
		if (kind == 0 || kind == 6)
		{
			g.setColor(0);
			g.drawRect(x, y, w - 1, h);
			g.setColor(0xfad700);
			g.fillRect(x + 1, y + 1, w - 2, h - 1);
		}
	}

	public final void scroll(int delta)
	{
		if (active && kind == 6)
		{
			// Same 1/256-pixel stepping and wraparound as the Backdrop ticker: once the whole
			// string is left of x = 0, it restarts at the canvas width.
			scrollOffset -= (Menu.fontHeight(fonts[0]) * delta) >> 1;
			if ((scrollOffset >> 8) < -Menu.stringWidth(fonts[0], GameResources.getHotCode()))
			{
				scrollOffset = GameResources.getCanvasWidth() << 8;
			}
		}
	}

	public static void resetScroll()
	{
		if (active)
		{
			scrollOffset = GameResources.getCanvasWidth() << 8;
		}
	}

	/**
	 * The fonts are stored only when linked; when it is not, the ticker branches never read it.
	 */
	public static void setFonts(Object[][] fonts)
	{
		if (active)
		{
			Panel.fonts = fonts;
		}
	}
}
