import javax.microedition.lcdui.Graphics;

/**
 * A shared background or frame that a Menu of a given layout type paints behind itself; the
 * overlay marks a selected area, and scroll moves a ticker by the elapsed time.
 */
public interface Layer
{
	void paint(Graphics g, int x, int y, int w, int h);

	void paintOverlay(Graphics g, int x, int y, int w, int h);

	void scroll(int delta);
}
