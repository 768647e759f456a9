/*
 * A grid of cells drawn from one tile image: cell value n >= 1 is tile n of the image, counted
 * from 1 row by row across it, and 0 (or less) draws nothing. Only the cells that fall inside the
 * view (0, 0)-(viewWidth, viewHeight) are drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	int cols;
	int rows;
	Image tiles;
	int tileWidth;
	int tileHeight;
	byte[] cells;
	int viewWidth;
	int viewHeight;

	public TileMap(int cols, int rows, Image tiles, int tileWidth, int tileHeight, byte[] cells,
			int viewWidth, int viewHeight) {
		this.cols = cols;
		this.rows = rows;
		this.tiles = tiles;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.cells = cells;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	/**
	 * Draws each visible cell at its position in the grid plus (dx, dy).
	 */
	public void draw(Graphics g, int dx, int dy) {
		int tilesPerRow = tiles.getWidth() / tileWidth;
		int tileCount = tilesPerRow * (tiles.getHeight() / tileHeight);
		for (int row = 0; row < rows; row++) {
			int y = row * tileHeight + dy;
			if (y + tileHeight <= 0 || y >= viewHeight) {
				continue;
			}
			for (int col = 0; col < cols; col++) {
				int x = col * tileWidth + dx;
				int tile = cells[row * cols + col] - 1;
				if (tile < 0 || tile >= tileCount || x + tileWidth <= 0 || x >= viewWidth) {
					continue;
				}
				g.drawRegion(tiles, (tile % tilesPerRow) * tileWidth, (tile / tilesPerRow) * tileHeight,
						tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
