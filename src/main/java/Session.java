/*
 * Keeps a map of 44-pixel square tiles and copies parts of it into an off-screen buffer that wraps
 * around, since buffer cells are taken modulo screenCols and screenRows. setMap must come before
 * setView and drawTiles, which read the map size, tile bytes and tileset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Session {
	int viewX;
	int viewY;
	Image buffer;
	int screenCols;
	int screenRows;
	int viewWidth;
	int viewHeight;
	private byte[] tileIndices;
	int mapCols;
	int mapRows;
	int tileStride;
	int tileTotal;
	private Image tileset;
	boolean dirty = true;


	public final void setMap(int widthInTiles, int heightInTiles, byte[] tileMap, Image tileSource) {
		mapCols = widthInTiles;
		mapRows = heightInTiles;
		tileIndices = tileMap;
		tileset = tileSource;
		dirty = true;
	}


	/**
	 * Clamps the view inside the map: with mapCols 10 and viewWidth 176, a startX of 300 becomes
	 * 440 - 176 = 264.
	 */
	public final void setView(int startX, int startY) {
		viewX = startX;
		viewY = startY;

		if (viewX < 0) {
			viewX = 0;
		} else if (viewX + viewWidth > mapCols * 44) {
			viewX = mapCols * 44 - viewWidth;
		}

		if (viewY < 0) {
			viewY = 0;
		} else if (viewY + viewHeight > mapRows * 44) {
			viewY = mapRows * 44 - viewHeight;
		}
	}


	final void drawTiles(int mapX, int mapY, int firstCol, int firstRow, int tileCols, int tileRows) {
		// mapX and mapY are pixel positions that become the first buffer cell. firstCol and firstRow
		// are the map tile origin, and the copied span is clipped to the map's edge.
		int screenX = mapX / 44;
		int screenY = mapY / 44;

		if (firstCol < 0) firstCol = 0;
		if (firstRow < 0) firstRow = 0;
		if (firstCol + tileCols > mapCols) {
			tileCols = mapCols - firstCol;
		}
		if (firstRow + tileRows > mapRows) {
			tileRows = mapRows - firstRow;
		}

		int idx = firstCol + firstRow * mapCols;
		int colsPerTileRow = tileset.getWidth() / 44;
		int currentY = screenY;
		Graphics g = buffer.getGraphics();

		for (int y = 0; y < tileRows; y++) {
			int currentX = screenX;
			int colIdx = idx;

			for (int c = 0; c < tileCols; c++) {
				int px = currentX % screenCols * 44;
				int py = currentY % screenRows * 44;
				int tileIdx = (tileIndices[colIdx] & 0xFF);
				int tx = tileIdx % colsPerTileRow * 44;
				int ty = tileIdx / colsPerTileRow * 44;

				g.setClip(px, py, 44, 44);
				// The clip limits drawing to one cell, and the tileset is shifted so the chosen
				// tile (an unsigned byte counted across tileset rows) lands there.
				g.drawImage(tileset, px - tx, py - ty, Graphics.TOP | Graphics.LEFT);
				colIdx++;
				currentX++;
			}

			currentY++;
			idx += mapCols;
		}
	}
}
