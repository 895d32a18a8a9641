package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Matrix {

	// the host game's renderer, required to draw sprites
	public GameView renderer;

	// the quad on the host screen where our view will be drawn
	public int originX;
	public int originY;
	public int viewWidth;
	public int viewHeight;

	// our current camera position within the tile map
	public int scrollX = 0; // upper-left corner (as pixels)
	public int scrollY = 0;

	// reference scroll position used to detect large jumps
	public int lastScrollX = 0;
	public int lastScrollY = 0;

	// the portion of the tile map we will show. This may be smaller than
	// the view, if the map is narrow and short.
	public int visibleWidth;
	public int visibleHeight;

	// The quad where sprites are allowed to draw.
	public int[][] clipRect = new int[2][2];

	// Definitions for our tile maps.
	public short[][][] tileMaps = new short[1][][];
	public short[][][] attrMaps = new short[1][][];
	public short[][][] animSequences = new short[1][][];
	public short[][] animTable = new short[1][];
	public Image[][] tileImages = new Image[1][];
	public int[][] layerInfo = new int[1][];

	// The size of layer 0 in pixels. This may be smaller than
	// the screen, if the map is narrow and short.
	public int mapHeightPx = 0;
	public int mapWidthPx = 0;

	public static boolean skipSetup = false;

	// commonly-used fields cached during painting
	public int currentLayer;
	public int layerWidthPx;
	public int layerHeightPx;
	public int tileWidth;
	public int tileHeight;
	public int halfTileWidth;
	public int halfTileHeight;
	public int tilesPerRow;
	public int cellScaleX;
	public int cellScaleY;
	public Image[] layerImages;
	public short[][] layerAttrs;

	// Working buffers for drawing and collision detection.
	public int[] visibleCell = new int[4];
	public int[] segStartBuf = new int[2];
	public int[] segStepBuf = new int[2];
	public int[] posBuf = new int[2];
	public int[] stepBuf = new int[2];
	public int[] segLenBuf = new int[2];
	public int[] minStepBuf = new int[2];
	public int[] probeStartBuf = new int[2];
	public int[] probeEndBuf = new int[2];

	// Flags describing the collision regions of a tile. For each corner
	// flag set, that corner becomes a vertex of the tile's collision shape.
	public static short FLAG_TOP_LEFT = 1; // upper-left
	public static short FLAG_TOP_RIGHT = 2; // upper right
	public static short FLAG_BOTTOM_LEFT = 4; // lower left
	public static short FLAG_BOTTOM_RIGHT = 8; // lower right
	public static short FLAG_SPARE_16 = 16;
	public static short FLAG_SPARE_32 = 32;
	public static short FLAG_LEFT_HALF = 64; // draw only the left half
	public static short FLAG_RIGHT_HALF = 128; // draw only the right half
	public static short FLAG_ALT_32 = 32;
	public static short FLAG_ALT_64 = 64;
	public static short FLAG_ALT_128 = 128;
	public static int FLAG_ALL_CORNERS = FLAG_TOP_LEFT | FLAG_TOP_RIGHT
			| FLAG_BOTTOM_LEFT | FLAG_BOTTOM_RIGHT;

	// The number of bits the fixed-point format shifts a value.
	public static int SHIFT_BITS = 10;

	// The value 1.0 in fixed-point format
	public static int FIXED_ONE = 1 << SHIFT_BITS;

	// Bitfield values indicating the set of cells to draw.
	public static int DRAW_BACK = 0x1;
	public static int DRAW_FRONT = 0x2;
	public static int DRAW_ALL = DRAW_BACK | DRAW_FRONT;

	// Off-screen buffer.
	public Image offscreen;

	// Control variables
	public boolean useOffscreen = false;
	public boolean halfClipEnabled = true;
	public int backColor = 0x00000000;
	public boolean clearBackground = true;
	public boolean dirty = true;

	// Scratch vectors and other temporary values.
	private static final int[] scratchVecA = new int[2];
	private static final int[] scratchVecB = new int[2];
	private static final int[] scratchVecC = new int[2];
	private static final int[] scratchVecD = new int[2];
	private static final int[] scratchVecE = new int[2];
	private static final int[] scratchRelPos = new int[2];
	private static final int[] scratchAxis = new int[2];
	private static final int[] scratchDir = new int[2];
	private static final int[] scratchResult = new int[2];
	private static final int[] scratchSweepEnd = new int[2];

	// Single-use working buffers
	public static final int[] outCellBuf = new int[4];
	private static final Camera scratchBody = new Camera();
	public static int[][] layerOffsets;
	private static final int[] projectionBuf = new int[10];
	// The 2x2 rotation matrix that Camera.setRotation fills, row-major.
	public static final int[] tempMatrix = new int[4];

	// Constructors
	public Matrix() {
		// layerOffsets is static, so every constructor replaces the array used by all instances.
		layerOffsets = new int[10][];
		for (int i = 0; i < 10; i++) {
			layerOffsets[i] = new int[2];
		}
	}

	public Matrix(GameView renderer, int boxX, int boxY, int boxW, int boxH) {
		layerOffsets = new int[10][];
		for (int i = 0; i < 10; i++) {
			layerOffsets[i] = new int[2];
		}

		setup(renderer, boxX, boxY, boxW, boxH);
	}

	// Methods

	// Sets the renderer and the view's rectangle on the screen.
	public void setup(GameView renderer, int boxX, int boxY, int boxW, int boxH) {
		this.renderer = renderer;
		this.originX = boxX;
		this.originY = boxY;
		this.viewWidth = boxW;
		this.viewHeight = boxH;

		// In the five-argument constructor useOffscreen still has its initial false, so no buffer
		// is created there.
		if (useOffscreen) {
			this.offscreen = Image.createImage(viewWidth, viewHeight);
		}
	}

	// Set up a new layer in the tile map.
	// Arguments:
	// layer - the layer being defined
	// tileImages - the tile image sheet
	// tileW - the width of a single tile
	// tileH - the height of a single tile
	// tileMap - defines the arrangement of tiles in the map
	// attrMap - defines special attributes for the tiles
	// animMap - defines animation sequences (null if not needed)
	// animTab - defines the animation table (null if not needed)
	public void defineLayer(int layer, Image[] tileImages, int tileWidth,
			int tileHeight, short[][] tileMap, short[][] attrMap,
			short[][] animMap, short[] animTable) {

		// Layout: 0 height px, 1 width px, 2 tile height, 3 tile width, 4 and 5 half tile sizes
		// rounded down, 6 tiles per sheet row, 7 and 8 scale (1024 = 1.0), 10 timer reset, 11
		// timer remaining, 12 sweep step, 13 cell radius, 14 wrap flag.
		int[] layerInfo = new int[15];
		this.layerInfo[layer] = layerInfo;

		// layer metrics
		layerInfo[0] = tileMap.length * tileHeight; // layerHeightPx
		layerInfo[1] = tileMap[0].length * tileWidth; // layerWidthPx
		layerInfo[2] = tileHeight;
		layerInfo[3] = tileWidth;
		layerInfo[4] = tileHeight >> 1;
		layerInfo[5] = tileWidth >> 1;

		// pixels to cells scaling factor
		layerInfo[7] = FIXED_ONE;
		layerInfo[8] = FIXED_ONE;

		// sweep step length and radius of solid cell shapes
		layerInfo[12] = 1024 * Math.min(layerInfo[5], layerInfo[4]);
		// Radius of solid cell shapes, three quarters of the larger tile side in fixed point. A 16
		// px tile gives 12288, or 12 px.
		layerInfo[13] = Math.max(tileWidth, tileHeight) * 768;

		// whether the layer wraps around
		layerInfo[14] = 0;

		this.tileMaps[layer] = tileMap;

		// the map's overall size
		if (layer == 0) {
			mapWidthPx = layerInfo[1];
			mapHeightPx = layerInfo[0];
			// This uses viewWidth and viewHeight, so setup must run before layer 0 is defined.
			visibleWidth = Math.min(viewWidth, mapWidthPx);
			visibleHeight = Math.min(viewHeight, mapHeightPx);
		}

		// the tile sheet
		this.tileImages[layer] = tileImages;
		// the number of tiles in a row on the sheet
		layerInfo[6] = tileImages[0].getWidth() / tileWidth;

		// special attributes for each tile
		this.attrMaps[layer] = attrMap;

		// animation info, if needed
		if (animMap != null) {
			this.animSequences[layer] = animMap;
			this.animTable[layer] = animTable;
			layerInfo[9] = 100;
			setTimer(layer, 100, 100);
		}
	}

	public int[][] getClipRect() {
		return clipRect;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	// Sets the camera's upper-left position, clamped to the map.
	public void setScroll(int x, int y) {
		scrollX = x;
		if (scrollX < 0) {
			scrollX = 0;
		} else if (scrollX + visibleWidth > mapWidthPx) {
			scrollX = mapWidthPx - visibleWidth;
		}

		scrollY = y;
		if (scrollY < 0) {
			scrollY = 0;
		} else if (scrollY + visibleHeight > mapHeightPx) {
			scrollY = mapHeightPx - visibleHeight;
		}

		// scrolling more than a little requires a redraw
		if ((Math.abs(lastScrollX - scrollX) > 10)
				|| (Math.abs(lastScrollY - scrollY) > 10))
			dirty = true;
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public int[] getLayerInfo(int layer) {
		return layerInfo[layer];
	}

	public void animate(int gameTime) {
		// update the animation
		for (int layer = 0; layer < 1; layer++) {
			short[][] animSequences = this.animSequences[layer];
			if (animSequences != null && animSequences.length != 0)
				advanceAnimation(layer, animSequences, gameTime);
		}
	}

	public void advanceAnimation(int layer, short[][] animSequences, int gameTime) {
		// The shared layer timer is charged gameTime once per frame.
		boolean expired = tickTimer(layer, gameTime);
		// refresh the animation data, if needed
		for (int seq = 1; seq < animSequences.length; seq++) {
			short[] animSeq = animSequences[seq];

			// Stopped sequences (countdown at Short.MAX_VALUE) are skipped. The countdown in [2]
			// of each running sequence drops when the layer timer has expired.
			if (animSeq[2] != Short.MAX_VALUE && expired
					&& --animSeq[2] <= 0) {
				switch (animSeq[0]) {
				case 1: // continuous forward loop
					if (++animSeq[4] > (animSeq[6] - 1))
						animSeq[4] = animSeq[5];
					break;
				case 2: // continuous reverse loop
					if (--animSeq[4] < animSeq[5])
						animSeq[4] = (short) (animSeq[6] - 1);
					break;
				case 3: // forward once, then reset and stop
					if (animSeq[4] < (animSeq[6] - 1)) {
						animSeq[4]++;
					} else {
						animSeq[4] = animSeq[5];
						animSeq[2] = Short.MAX_VALUE;
					}
					break;
				case 4: // forward, then keep last
					if (animSeq[4] < (animSeq[6] - 1))
						animSeq[4]++;
					break;
				case 5: // forward, then reverse
					// Ping-pong: with frames 2 to 4, mode 5 steps 2, 3, 4, then holds 4 and
					// switches to mode 6, which steps back to 2 and switches again.
					if (++animSeq[4] > (animSeq[6] - 1)) {
						animSeq[4] = (short) (animSeq[6] - 1);
						animSeq[0] = 6;
					}
					break;
				case 6: // reverse, then forward
					if (--animSeq[4] < animSeq[5]) {
						animSeq[4] = animSeq[5];
						animSeq[0] = 5;
					}
					break;
				default:
					animSeq[2] = Short.MAX_VALUE;
				}
				// A stopped sequence keeps its MAX_VALUE marker; running sequences reload the
				// countdown.
				if (animSeq[2] != Short.MAX_VALUE)
					animSeq[2] = animSeq[1];
			}
		}
	}

	public void resetAnimation(int layer, int sequence) {
		short animSeq[] = animSequences[layer][sequence];
		// Reverse modes restart at the last frame, forward modes at the first. Other modes keep
		// their frame, but the countdown is still reloaded.
		switch (animSeq[0]) {
		case 1:
		case 3:
		case 4:
		case 5:
			animSeq[4] = animSeq[5];
			break;
		case 2:
		case 6:
			animSeq[4] = (short) (animSeq[6] - 1);
			break;
		}
		animSeq[2] = animSeq[1];
	}

	public void paint(Graphics g) {
		paintArea(g, clearBackground, originX, originY, viewWidth, viewHeight);
	}

	// Draw the entire tile map.
	private void paintArea(Graphics g, boolean clear, int x, int y, int w, int h) {
		// restrict drawing to the area
		g.setClip(x, y, w, h);

		// clear the background
		if (clear) {
			g.setColor(backColor);
			g.fillRect(x, y, w, h);
		}

		int maxLayer = 1;

		// draw each layer
		for (int layer = 0; layer < maxLayer; layer++) {
			paintLayer(g, layer, x, y, w, h, DRAW_BACK);
			paintLayer(g, layer, x, y, w, h, DRAW_FRONT);
		}
	}

	// Draw one layer of the tile map. Cells included in the current clipping
	// area are drawn behind everything except the actors, which are drawn
	// between the back and front cells.
	private void paintLayer(Graphics g, int layer, int x, int y, int w, int h,
			int mode) {
		// cache information about this layer
		int[] layerInfo = this.layerInfo[layer];
		short[][] tileMap = tileMaps[layer];
		short[][] animSequences = this.animSequences[layer];
		short[] animTable = this.animTable[layer];
		int tileMapWidth = tileMap[0].length;
		int tileMapHeight = tileMap.length;

		currentLayer = layer;
		layerHeightPx = layerInfo[0];
		layerWidthPx = layerInfo[1];
		tileHeight = layerInfo[2];
		halfTileHeight = (tileHeight + 1) >> 1;
		tileWidth = layerInfo[3];
		// Rounded up, so a 15 px tile gives 8.
		halfTileWidth = (tileWidth + 1) >> 1;
		tilesPerRow = layerInfo[6];
		layerImages = tileImages[layer];
		cellScaleX = layerInfo[7];
		cellScaleY = layerInfo[8];
		layerAttrs = attrMaps[layer];

		// set up the rendering vars
		int scrollX = Math.max(0, this.scrollX + x - originX);
		int scrollY = Math.max(0, this.scrollY + y - originY);

		// figure out what cells are visible
		cellToPixel(layer, scrollX, scrollY, visibleCell);

		// the span of drawable cells in each direction
		int maxX = ((w / tileWidth) + ((w % tileWidth) != 0 ? 1 : 0));
		int maxY = ((h / tileHeight) + ((h % tileHeight) != 0 ? 1 : 0));

		// allow the actors to draw, if desired
		if ((mode & DRAW_FRONT) != 0) {
			clipRect[0][0] = scrollX;
			clipRect[1][0] = w;
			clipRect[0][1] = scrollY;
			clipRect[1][1] = h;
			renderer.drawSprites(g, layer, 9999);
		}

		// draw the visible cells
		int cellY = ((visibleCell[3]));
		// The first row starts above the area by the offset within its cell.
		int pixelY = (y - visibleCell[1]);
		int colCount;

		// The post-increment runs maxY + 1 rows (and maxX + 1 columns below). The extra one covers
		// the partial cell left by the scroll offset. For example, w = 100 with 16 px tiles gives
		// maxX = 7, so 8 columns (128 px) are drawn.
		for (int rowCount = 0; rowCount++ <= maxY;) {
			short[] row = tileMap[cellY];
			int cellX = visibleCell[2];
			int pixelX = (x - visibleCell[0]);

			for (colCount = 0; colCount++ <= maxX;) {
				int cell = row[cellX];

				// If the cell on the map references an animation,
				// draw the relevant cell on the current frame.
				if (cell < 0) {
					// A mode of 0 or a frame outside animTable draws nothing.
					short[] anim = animSequences[(-cell)];
					cell = 0;
					if (anim[0] != 0 && anim[4] < animTable.length)
						cell = animTable[anim[4]];
				}

				if (cell > 0)
					paintTileCell(g, cell, pixelX, pixelY, mode);

				if (cellX++ >= (tileMapWidth - 1)) {
					cellX = 0;
					if (layerInfo[14] == 0)
						colCount = maxX + 1; // stop drawing
				}

				pixelX += tileWidth;
			}

			// Rows, like columns, stop after the last one unless layerInfo[14] marks the layer as
			// wrapping.
			if (cellY++ >= (tileMapHeight - 1)) {
				cellY = 0;
				if (layerInfo[14] == 0)
					rowCount = maxY + 1; // stop drawing
			}

			pixelY += tileHeight;
		}
	}

	// Draw a cell's two layers (backCell and frontCell) using the passed
	// graphics context.
	private void paintTileCell(Graphics g, int cell, int x, int y, int mode) {
		// Entry 0 is the back tile, 1 the front tile, and 11 the flag bits.
		short cellAttrs[] = layerAttrs[cell];
		int attributes = cellAttrs[11];
		if ((mode & DRAW_BACK) != 0)
			drawCell(g, cellAttrs[0], x, y, attributes);
		if ((mode & DRAW_FRONT) != 0)
			drawCell(g, cellAttrs[1], x, y, attributes);
	}

	private void drawCell(Graphics g, int cell, int x, int y, int attrs) {
		if (cell != 0) {
			int prevClipX = g.getClipX();
			int prevClipY = g.getClipY();
			int prevClipW = g.getClipWidth();
			int prevClipH = g.getClipHeight();
			int sheetX = cell % tilesPerRow;
			int sheetY = cell / tilesPerRow;

			// prevent this cell from being drawn outside a portion of this
			// tile's region.
			if (halfClipEnabled && (attrs & FLAG_LEFT_HALF) != 0) {
				g.clipRect(x, y, halfTileWidth, tileHeight);
			} else if (halfClipEnabled && (attrs & FLAG_RIGHT_HALF) != 0) {
				g.clipRect(x + halfTileWidth, y, halfTileWidth, tileHeight);
			} else {
				g.clipRect(x, y, tileWidth, tileHeight);
			}
			// Each entry of layerImages holds one row of the sheet. The image is shifted left so
			// the clip exposes only the wanted tile. For example, 8 tiles per row and cell 19
			// gives image 2, drawn 3 * tileWidth to the left.
			g.drawImage(layerImages[sheetY], x - sheetX * tileWidth, y,
					Graphics.TOP | Graphics.LEFT);
			// clipRect only intersects, so the caller's clip is saved above and restored here;
			// otherwise every later cell would inherit this tile's clip.
			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		}
	}

	// Identify the position of a cell in pixels given the cell's indices.
	// If the cell is off the map, the pixel coordinates are (0,0) and
	// index coordinates are (-1,-1). The target must be an array of at
	// least 5 ints. The results are:
	// 0: center x // 1: center y
	// 2: column x index // 3: row y index // 4: layer
	public void locateCell(int layer, int x, int y, int[] target) {
		int[] layer0 = layerInfo[layer];
		target[4] = layer;
		if (x >= 0 && x < tileMaps[layer][0].length && y >= 0
				&& y < tileMaps[layer].length) {
			target[0] = (x * layer0[3]) + layer0[5]; // pixelX (center)
			target[1] = (y * layer0[2]) + layer0[4]; // pixelY (center)
			target[2] = x; // cellX
			target[3] = y; // cellY
		} else {
			// off the map
			target[0] = 0;
			target[1] = 0;
			target[2] = -1;
			target[3] = -1;
		}
	}

	public void setTile(int[] clickedCell, int tile) {
		int layer = clickedCell[4];
		int[] info = layerInfo[layer];

		if (clickedCell[2] < 0
				|| clickedCell[2] >= (info[1] / info[3])
				|| clickedCell[3] < 0
				|| clickedCell[3] >= (info[0] / info[2]))
			return;

		// set the primary tile
		if (tile >= 0 && tile < attrMaps[layer].length) {
			tileMaps[layer][clickedCell[3]][clickedCell[2]] = (short) tile;
		} else if (tile < 0 && (-tile) < animSequences[layer].length) {
			tileMaps[layer][clickedCell[3]][clickedCell[2]] = (short) tile;
			resetAnimation(layer, -tile);
		}
	}

	// Identify the position of the cell indicated by a point. Unlike
	// locateCell, this takes a pixel position and applies the layer's
	// scale factors. The target must be an array of at least 5 ints. The
	// results are:
	// 0: center x // 1: center y
	// 2: cell column x // 3: cell row y // 4: layer
	public void pixelToCell(int layer, int pixelX, int pixelY, int[] target) {
		int[] info = layerInfo[layer];
		target[4] = layer;
		// The bounds are those of layer 0 in unscaled pixels, whatever layer is passed.
		if (pixelX >= 0 && pixelX < mapWidthPx && pixelY >= 0
				&& pixelY < mapHeightPx) {
			target[0] = (pixelX * info[7]) >> 10; // scaled x
			target[1] = (pixelY * info[8]) >> 10; // scaled y

			if (info[14] != 0) {
				// the layer wraps around
				target[2] = ((target[0] % info[1]) / info[3]);
				target[3] = ((target[1] % info[0]) / info[2]);
			} else {
				// no wrapping
				target[2] = (target[0] / info[3]);
				target[3] = (target[1] / info[2]);
			}
			// Snaps to the cell centre. With 16 px tiles, 37 becomes 37 - 5 + 8 = 40.
			target[0] = target[0] - (target[0] % info[3]) + info[5];
			target[1] = target[1] - (target[1] % info[2]) + info[4];
		} else {
			target[1] = 0;
			target[0] = 0;
			target[3] = -1;
			target[2] = -1;
		}
	}

	// Split a scroll position into the offset within its cell and the
	// cell's indices, with respect to a given layer's scale factor.
	public void cellToPixel(int layer, int cellX, int cellY, int[] target) {
		int[] info = layerInfo[layer];
		int pixelX = (cellX * info[7]) >> 10;
		int pixelY = (cellY * info[8]) >> 10;

		if (info[14] != 0) {
			pixelX = pixelX % info[1];
			pixelY = pixelY % info[0];
		}

		// Splits a scroll position into an offset and a cell. At scale 1024 with 16 px tiles, 37
		// gives offset 5 in cell 2.
		target[0] = pixelX % info[3]; // x offset within the cell
		target[1] = pixelY % info[2]; // y offset within the cell
		target[2] = (pixelX / info[3]); // cellX
		target[3] = (pixelY / info[2]); // cellY
	}

	// Get the attributes of the relevant cell in the map attribute matrix,
	// and copy its index into the passed array if it's not null.
	public short[] getTileAttrs(int[] cell, int[] tiles) {
		short[] attributes = null;
		int tile = 0;

		int layer = cell[4];
		tile = getTileIndex(cell);
		// Negative or out-of-range tiles leave attributes null.
		if (tile >= 0 && tile < attrMaps[layer].length)
			attributes = attrMaps[layer][tile];

		// copy the index, if the array isn't null
		if (tiles != null)
			tiles[0] = tile;

		return attributes;
	}

	public int getTileIndex(int[] cell) {
		int tile = 0;
		int layer = cell[4];
		int cellX = cell[2];
		int cellY = cell[3];

		short[][] tileMap = tileMaps[layer];

		if (cellX >= 0 && cellX < tileMap[0].length && cellY >= 0
				&& cellY < tileMap.length) {
			tile = tileMap[cellY][cellX];
			// Negative entries index animation sequences. If the sequence's mode [0] is 0, the
			// negative value is returned unchanged. A frame beyond the table gives 0. Cells off
			// the map give 0.
			if (tile < 0) {
				short[] anim = animSequences[layer][-tile];
				short[] animTab = animTable[layer];

				if (anim[0] != 0) {
					if (anim[4] < animTable[layer].length) {
						tile = animTab[anim[4]];
					} else {
						tile = 0;
					}
				}
			}
		}

		return tile;
	}

	// Step along a line and collect the cells it passes through. Each entry
	// of the target buffer is filled by pixelToCell:
	// 0: center x // 1: center y
	// 2: cell column x // 3: cell row y // 4: layer
	// Cells already in the buffer are not added again. Returns the new
	// number of cells in the buffer.
	public int sweepCollision(int layer, int[] startPoint, int[] endPoint,
			int[][] target, int count) {

		final int limit = target.length;
		final int[] info = layerInfo[layer];
		int total = count;
		FixedMath.subtract(segStartBuf, endPoint, startPoint);
		int pointsLength = FixedMath.length(segStartBuf);

		if (pointsLength <= 0) {
			return total;
		} else {
			FixedMath.divide(segStepBuf, segStartBuf, pointsLength);
		}

		// pick a good smaller length
		int minLength = Integer.MAX_VALUE;
		int length = Math.min(info[12], pointsLength);
		int totalLength = 0;

		FixedMath.copy(posBuf, startPoint);
		// Samples are never more than info[12] apart (half the smaller tile side), and both ends
		// of the segment are sampled. For example, a 20 px segment with 16 px tiles is sampled at
		// 0, 8, 16 and 20 px; the last pass sets length to 0 and ends the loop.
		while (length > 0 && total < limit) {
			boolean append = true;
			pixelToCell(layer, posBuf[0] >> SHIFT_BITS,
					posBuf[1] >> SHIFT_BITS, target[total]);

			if (target[total][2] >= 0) {
				// see if we've already found this cell
				for (int earlier = (total - 1); earlier >= 0; earlier--) {
					if (target[earlier][0] == target[total][0]
							&& target[earlier][1] == target[total][1]) {
						append = false;
						break;
					}
				}
			} else {
				append = false;
			}

			if (append)
				total++;

			// scale the step length
			length = Math.min(length, (pointsLength - totalLength));
			if (length != minLength) {
				minLength = length;
				FixedMath.scale(stepBuf, segStepBuf, minLength);
			}
			FixedMath.add(posBuf, stepBuf, posBuf);
			totalLength += length;
		}

		return total;
	}

	public int sweepCollisionRange(int layer, int[] startPoint,
			int[] endPoint, int[] pointDiff, int[][] target, int limit,
			int count) {

		// collision info for the line from one point to the next
		int total = count;
		int pointsLength = FixedMath.length(pointDiff);

		if (pointsLength <= 0) {
			return total;
		} else {
			FixedMath.divide(segLenBuf, pointDiff, pointsLength);
		}

		// pick a good smaller length
		int minLength = 0;
		int length = Math.min(layerInfo[layer][12], pointsLength);
		int totalLength = 0;

		FixedMath.copy(probeStartBuf, startPoint);
		FixedMath.copy(probeEndBuf, endPoint);
		// Slides the whole start-to-end cross-section along pointDiff in the same half-tile steps,
		// sweeping it at each position. limit is checked only between sweeps; a single inner sweep
		// stops only at target.length.
		while (length > 0 && total < limit) {
			// sweep a short distance
			total = sweepCollision(layer, probeStartBuf, probeEndBuf,
					target, total);

			// scale the step length
			length = Math.min(length, (pointsLength - totalLength));
			if (length != minLength) {
				minLength = length;
				FixedMath.scale(minStepBuf, segLenBuf, minLength);
			}
			FixedMath.add(probeStartBuf, minStepBuf, probeStartBuf);
			FixedMath.add(probeEndBuf, minStepBuf, probeEndBuf);
			totalLength += length;
		}

		// return the number of cells collected
		return total;
	}

	public int collectFlagVectors(int layer, int tile,
			int[][] vectors) {

		// check the local cell and any corner flags
		int[] info = layerInfo[layer];
		int vectorCount = 0;
		if (tile > 0) {
			int corners = attrMaps[layer][tile][11];
			// Corners are added in the order upper-left, upper-right, lower-right, lower-left, so
			// the vertices go around the tile in order. Offsets are from the cell centre in fixed
			// point; for a 16 px tile they are ±8192. tile <= 0 yields no vectors. vectors needs
			// room for 4.
			if ((corners & FLAG_TOP_LEFT) != 0)
				FixedMath.set(vectors[vectorCount++],
						-(info[5] << SHIFT_BITS), -(info[4] << SHIFT_BITS));
			if ((corners & FLAG_TOP_RIGHT) != 0)
				FixedMath.set(vectors[vectorCount++],
						(info[5] << SHIFT_BITS), -(info[4] << SHIFT_BITS));
			if ((corners & FLAG_BOTTOM_RIGHT) != 0)
				FixedMath.set(vectors[vectorCount++],
						(info[5] << SHIFT_BITS), (info[4] << SHIFT_BITS));
			if ((corners & FLAG_BOTTOM_LEFT) != 0)
				FixedMath.set(vectors[vectorCount++],
						-(info[5] << SHIFT_BITS), (info[4] << SHIFT_BITS));
		}

		return vectorCount;
	}

	// Set up a timer for this layer.
	public void setTimer(int layer, int delayTime, int resetTime) {
		int[] layerInfo = this.layerInfo[layer];
		layerInfo[10] = resetTime;
		layerInfo[11] = delayTime;
	}

	// Advance the timer by the amount of time that has passed since the last
	// frame. Return a boolean indicating whether the timer has expired, i.e.,
	// whether it's time to do whatever is being governed by this timer.
	public boolean tickTimer(int layer, int gameTime) {
		boolean expired = false;
		int[] layerInfo = this.layerInfo[layer];

		// only update the animation timer if it's running
		if (layerInfo[11] != Integer.MAX_VALUE) {
			layerInfo[11] -= gameTime;

			if (layerInfo[11] <= 0) {
				// time to update
				if (layerInfo[10] > 0)
					layerInfo[11] += layerInfo[10];
				else
					layerInfo[11] = Integer.MAX_VALUE;

				// and return a positive status
				expired = true;
			}
		}

		return expired;
	}

	public static boolean collideBodies(Camera movingBody, Camera stationaryBody,
			int[] displacement, boolean slowBeam, ContactInfo target) {

		boolean collided = false;
		int length = FixedMath.length(displacement);

		// The displacement is zeroed so the caller sees no movement.
		if (length <= 0) {
			// zero movement never results in collision
			FixedMath.setZero(displacement);
		} else if (movingBody.zoom <= 0 || stationaryBody.zoom <= 0) {
			// bodies without a radius never collide
		} else if (slowBeam && movingBody.vertexCount > 0
				&& stationaryBody.vertexCount > 0) {
			collided = collideSegments(movingBody, stationaryBody, displacement,
					length, target);
		} else {
			collided = collideSeparatingAxis(movingBody, stationaryBody,
					displacement, length, target);
		}

		if (collided) {
			target.fromTile = false;
			target.hitHeading = stationaryBody.heading;
		}

		return collided;
	}

	// Test a circular projection for collision against another such circle.
	// If a collision occurs, the contact position buffer will contain the
	// coordinates of the intersection and the normal buffer will hold a
	// vector perpendicular to the line from the static body to the contact.
	// Returns a boolean indicating whether projection is blocked by another.
	private static boolean collideSeparatingAxis(Camera movingBody,
			Camera staticBody, int[] displacement, int length, ContactInfo target)

	{

		boolean collided = false;
		int[] normalized = scratchDir;
		target.fraction = FIXED_ONE;
		FixedMath.subtract(scratchRelPos, staticBody.position,
				movingBody.position);

		// see if there's any chance these two can possibly intersect
		int radiusPair = length + movingBody.zoom + staticBody.zoom;
		// The cheap per-axis checks run before the length is computed.
		if (Math.abs(scratchRelPos[0]) > radiusPair
				|| Math.abs(scratchRelPos[1]) > radiusPair
				|| FixedMath.length(scratchRelPos) > radiusPair)
			return collided;

		// describing the moving body's path with the parameter t, the bodies
		// touch where
		// t^2 * (d.d) + t * (2 * -d.p) + (p.p - r^2) = 0,
		// where d is the displacement, p the offset between the bodies and
		// r the combined radius.
		FixedMath.set(scratchAxis, -displacement[0], -displacement[1]);
		int termA = FixedMath.dot(scratchAxis, scratchAxis);
		int termB = FixedMath.dot(scratchAxis, scratchRelPos) << 1;
		int radius = (movingBody.zoom + staticBody.zoom) >> 5;
		int termC = FixedMath.dot(scratchRelPos, scratchRelPos) - (radius * radius);

		// if C is not positive, they already overlap
		if (termC <= 0) {
			collided = true;
			target.fraction = 0;
		} else {
			// Dividing all three coefficients by 32 leaves the roots unchanged while keeping the
			// products in range.
			if (termA >= FIXED_ONE) {
				// the term may overflow, so scale down
				termA = termA >> 5;
				termB = termB >> 5;
				termC = termC >> 5;
			}

			// now solve the quadratic for the parameter t
			if (FixedMath.solveQuadratic(scratchResult, termA, termB, termC)) {
				// the projection is stopped at the earlier root, if it lies
				// on the segment
				int fraction = Math.min(scratchResult[0], scratchResult[1]);
				if (fraction >= 0 && fraction <= FIXED_ONE) {
					collided = true;
					target.fraction = fraction;
				}
			}
		}

		// if there was a collision, get the normal
		if (collided) {
			FixedMath.normalize(normalized, displacement);
			target.contactPos[0] = (movingBody.position[0])
					+ (((movingBody.zoom * normalized[0]) >> SHIFT_BITS))
					+ (((target.fraction * displacement[0]) >> SHIFT_BITS));
			target.contactPos[1] = (movingBody.position[1])
					+ (((movingBody.zoom * normalized[1]) >> SHIFT_BITS))
					+ (((target.fraction * displacement[1]) >> SHIFT_BITS));
			FixedMath.subtract(target.normal, staticBody.position,
					target.contactPos);
			// Rotating (x, y) to (-y, x) makes the normal perpendicular to the line from the
			// contact to the static body.
			FixedMath.set(target.normal, -target.normal[1], target.normal[0]);
			target.hitBody = staticBody;
		}

		return collided;
	}

	// Test the paths of the moving body's vertices against the edges of the
	// static body. If a collision occurs, the contact position buffer will
	// contain the coordinates of the intersection and the normal buffer will
	// hold the direction of the edge that was hit.
	// Returns a boolean indicating whether projection is blocked by another.
	private static boolean collideSegments(Camera movingBody,
			Camera staticBody, int[] displacement, int length, ContactInfo target)

	{

		boolean collided = false;

		// see if there's any chance these two can possibly intersect
		target.overlap = false;
		target.fraction = FIXED_ONE;
		FixedMath.subtract(scratchRelPos, staticBody.position,
				movingBody.position);

		int radiusPair = length + movingBody.zoom + staticBody.zoom;
		if (Math.abs(scratchRelPos[0]) > radiusPair
				|| Math.abs(scratchRelPos[1]) > radiusPair)
			return collided;

		// if any vertex of the moving body already lies inside the static
		// body, the contact is immediate
		for (int vertexA = 0; vertexA < movingBody.vertexCount; vertexA++) {
			FixedMath.subtract(scratchVecA, movingBody.vertices[vertexA],
					scratchRelPos);

			int wn = FixedMath.windingNumber(scratchVecA,
					staticBody.vertices, staticBody.vertexCount);

			if (wn != 0) {
				collided = true;
				// A moving vertex taken relative to the static body's position with a nonzero
				// winding number is already inside, so the contact fraction is 0.
				target.overlap = true;
				target.fraction = 0;
				target.contactPos[0] = movingBody.position[0]
						+ movingBody.vertices[vertexA][0];
				target.contactPos[1] = movingBody.position[1]
						+ movingBody.vertices[vertexA][1];
				findContactEdge(target.normal, target.contactPos, staticBody);
				target.hitHeading = movingBody.heading;
				target.hitBody = staticBody;
				break;
			}
		}

		// see if any vertices hit the static body
		if (!collided) {
			for (int vertexA = 0; vertexA < movingBody.vertexCount; vertexA++) {
				FixedMath.copy(scratchVecA, movingBody.vertices[vertexA]);
				FixedMath.add(scratchVecB, movingBody.vertices[vertexA],
						displacement);

				// look for an intersection in its path
				for (int vertexB = 0; vertexB < staticBody.vertexCount; vertexB++) {
					// Static edges are moved into the moving body's frame. The last vertex joins
					// back to vertex 0 to close the shape.
					FixedMath.add(scratchVecC, scratchRelPos,
							staticBody.vertices[vertexB]);
					FixedMath.add(scratchVecD, scratchRelPos,
							staticBody.vertices[(vertexB + 1 < staticBody.vertexCount ? vertexB + 1
									: 0)]);

					boolean test = FixedMath.intersect(scratchResult,
							scratchVecA, scratchVecB, scratchVecC, scratchVecD);

					// Only hits within both segments count, and only the earliest fraction along
					// the path is kept.
					if (test
							&& scratchResult[0] >= 0
							&& scratchResult[0] <= FIXED_ONE
							&& scratchResult[1] >= 0
							&& scratchResult[1] <= FIXED_ONE
							&& scratchResult[0] < target.fraction) {
						// closer than any earlier hit, so take it
						collided = true;
						target.fraction = scratchResult[0];

						FixedMath.subtract(scratchAxis, scratchVecB,
								scratchVecA);
						target.contactPos[0] = (movingBody.position[0])
								+ (scratchVecA[0])
								+ ((scratchResult[0] * displacement[0]) >> SHIFT_BITS);
						target.contactPos[1] = (movingBody.position[1])
								+ (scratchVecA[1])
								+ ((scratchResult[0] * displacement[1]) >> SHIFT_BITS);

						// the normal is taken along the edge that was hit
						FixedMath.subtract(target.normal, scratchVecD,
								scratchVecC);

						target.hitBody = staticBody;
					}
				}
			}
		}

		return collided;
	}

	// Sweep a body along its displacement through the map's cells and test
	// it against the shape of each solid cell found. On entry count[0] is
	// the limit of cells to collect; on exit it holds the number found.
	// Returns a boolean indicating whether a collision occurred.
	public boolean sweepBody(Camera body, int layer,
			int[] displacement, boolean slowBeam, int[][] target,
			int[] count, ContactInfo contactInfo) {

		boolean collided = false;
		int length = FixedMath.length(displacement);

		// no point if the effective length is zero
		if (length > 0) {
			// scale the displacement to the full length
			FixedMath.divide(scratchVecE, displacement, length);
			// Extends the sweep by the body's radius so that cells touched by its leading edge are
			// included.
			FixedMath.scale(scratchSweepEnd, scratchVecE,
					length + body.zoom);

			// start both sweep lines at the body's position
			FixedMath.copy(scratchVecA, body.position);
			FixedMath.copy(scratchVecB, body.position);
			FixedMath.scale(scratchAxis, scratchVecE, body.zoom);
			// Rotating (x, y) to (-y, x) gives a perpendicular of length zoom. The two sweep lines
			// then run along either side of the body.
			FixedMath.set(scratchAxis, -scratchAxis[1], scratchAxis[0]);

			// offset these points to either side by the body's radius
			FixedMath.add(scratchVecA, scratchVecA, scratchAxis);
			FixedMath.subtract(scratchVecB, scratchVecB, scratchAxis);
			count[0] = sweepCollisionRange(layer, scratchVecA, scratchVecB,
					scratchSweepEnd, target, count[0], 0);

			// test each cell found
			for (int c = 0; c < count[0]; c++) {
				int[] cell = target[c];
				int tile = getTileIndex(cell);

				if (tile <= 0)
					// the body can always pass through empty cells
					continue;

				// reconstruct the body's shape, if required
				if (-tile != scratchBody.clipWidth) {
					// The cached shape is keyed on -tile in clipWidth, so the corner vectors and
					// radius are rebuilt only when the tile differs from the last one tested.
					// scratchBody is static and shared by every Matrix, as are the scratch
					// vectors, so these collision methods must not run concurrently.
					int zoom = layerInfo[layer][13];
					int numVectors = collectFlagVectors(layer, tile,
							layerOffsets);
					scratchBody.clipWidth = -tile;
					scratchBody.setHeading(-tile);
					// A tile with no corner flags gets radius 0 and can never collide.
					scratchBody.load(0, (numVectors > 0 ? zoom : 0),
							layerOffsets, numVectors);
				}

				// move its position and proceed
				scratchBody
						.setPosition(cell[0] << SHIFT_BITS, cell[1] << SHIFT_BITS);
				if (body.zoom <= 0 || scratchBody.zoom <= 0) {
					// bodies without a radius never collide
				} else if (slowBeam && body.vertexCount > 0
						&& scratchBody.vertexCount > 0) {
					collided = collideSegments(body, scratchBody,
							displacement, length, contactInfo);
				} else {
					collided = collideSeparatingAxis(body, scratchBody,
							displacement, length, contactInfo);
				}

				// Records the cell, and the loop stops at the first colliding cell in sweep order.
				if (collided) {
					// stop immediately
					contactInfo.fromTile = true;
					contactInfo.cellCol = cell[2];
					contactInfo.cellRow = cell[3];
					break;
				}
			}
		}

		return collided;
	}

	// given a point and the shape's current position and vertices,
	// return a vector along the edge closest to the point.
	public static void findContactEdge(int[] normal, int[] contactPos,
			Camera target) {

		int v1, v2, lv;
		int[] out = projectionBuf;
		int[] dir = scratchAxis;
		int[] normalizedInQuestion = scratchVecA;
		int dlen = 0;
		int nqi = 0;

		// find the point closest to the passed contact position
		for (int i = 0; i < target.vertexCount; i++) {
			FixedMath.add(normalizedInQuestion, target.position,
					target.vertices[i]);
			FixedMath.subtract(dir, contactPos, normalizedInQuestion);
			out[i] = FixedMath.length(dir);

			// projectionBuf holds 10 entries, so the target may have at most 10 vertices.
			if (i == 0 || out[i] < dlen) {
				dlen = out[i];
				nqi = i;
			}
		}
		v1 = nqi - 1;
		if (v1 < 0)
			v1 = (target.vertexCount - 1);
		v2 = nqi + 1;
		if (v2 >= target.vertexCount)
			v2 = 0;

		// use the closest surrounding edge
		lv = (out[v1] < out[v2] ? v1 : v2);
		FixedMath.subtract(normal, target.vertices[lv], target.vertices[nqi]);
	}
}
