import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance plays one AnimationSet animation; the static members render tile layers,
 * optionally through a wrap-around off-screen buffer.
 */
final class TileLayers implements Runnable {

	int offsetX;
	
	int offsetY;
	
	int clipIndex;
	
	AnimationSet tileSource;
	
	int animationId;
	
	int frameNumber;
	
	private int frameTimer;
	
	private int loopsLeft;
	
	private boolean finished;

	// Multiplier applied to each frame's duration
	private static int frameTicks = 66;
	
	private static final int frameSize = 1;
	
	private static boolean initialized = false;
	
	private static int layerCount = 4;
	
	private static int currentLayer = -1;
	
	private static int pendingLayer = -1;

	private static int frameCounter = 0;
	
	/** Array data format:
	 * 0 - Index 0: Viewport width
	 * 1 - Index 1: Viewport height
	 * 2 - Index 2: Tile width
	 * 5 - Index 5: Tile height */
	private static int tileMetrics[];
	
	/** Array data format:
	 * 0 - Index 0: Must be 1 for the layer to be drawn
	 * 1 - Index 1: Must be 1 for the layer to be drawn
	 * 2 - Index 2: Number of tiles wide
	 * 3 - Index 3: Number of tiles tall
	 * 4 - Index 4: Layer width in pixels
	 * 5 - Index 5: Layer height in pixels
	 * 6 - Index 6: Buffer width
	 * 7 - Index 7: Buffer height
	 * 8 - Index 8: Last drawn left tile
	 * 9 - Index 9: Last drawn top tile
	 * 10 - Index 10: Last drawn right tile
	 * 11 - Index 11: Last drawn bottom tile
	 * 12 - Index 12: X-offset
	 * 13 - Index 13: Y-offset
	 * 14 - Index 14: Flags. Bit 1 wraps the layer horizontally.
	 *                Bit 2 wraps the layer vertically.
	 *                Bit 4 means the layer has a buffer.
	 *                Bit 8 mirrors the y axis. */
	static int layerData[][];
	
	/** Array data format:
	 * 0 - Index 0: Tile indices
	 * 1 - Index 1: Transform data
	 */
	private static byte tileBytes[][][];
	
	private static Image layerImages[][];
	
	private static Graphics layerGraphics[][];
	
	private static AnimationSet layerTiles[];

	TileLayers()
	{
		resetState();
	}
	
	TileLayers(AnimationSet source, int x, int y)
	{
		resetState();
		// Starts idle: animationId -1 makes draw and update do nothing and makes isDone return
		// true.
		this.play(-1, -1);
		offsetX = x;
		offsetY = y;
		tileSource = source;
	}

	private void resetState()
	{
		offsetX = 0;
		offsetY = 0;
		animationId = -1;
		frameNumber = 0;
		tileSource = null;
		clipIndex = 0;
		frameTimer = 0;
		loopsLeft = 1;
		finished = true;
	}

	/**
	 * Restarts only if the animation has finished or another id is given; repeating the running id
	 * keeps its position.
	 */
	final void play(int frameId, int playCount)
	{
		if (finished || frameId != animationId)
		{
			animationId = frameId;
			wrapFrame(0);
			// playCount is the play count: 1 plays once and 3 plays three times. 0 or less makes
			// loopsLeft negative, which loops forever and is never done.
			loopsLeft = playCount - 1;
			finished = false;
		}
	}

	final int wrapFrame(int keyFrame)
	{
		if (animationId < 0)
			return -1;
		int count = animationId >= 0 ? tileSource.getFrameCount(animationId) : -1;
		while (keyFrame > count)
			keyFrame -= count;

		frameNumber = keyFrame;
		frameTimer = 0;
		return keyFrame;
	}
	
	final boolean isDone()
	{
		if (animationId < 0)
			return true;
		if (loopsLeft < 0)
			return false;
		return finished;
	}
	
	final void draw()
	{
		if (animationId < 0)
			return;
		tileSource.drawFrame(GameUtil.graphics, animationId, frameNumber, offsetX, offsetY, clipIndex, 0, 0);
	}
	
	final void update(int elapsedTime)
	{
		if (finished || animationId < 0) {
			return;
		} else {
			frameTimer += elapsedTime;
			// Durations are scaled by frameTicks: a duration of 3 needs 198 units of elapsedTime.
			int frameDuration = animationId >= 0 ? this.tileSource.getFrameDuration(this.animationId, this.frameNumber) * frameTicks: 0;
			if (frameTimer >= frameDuration) {
				// Overshoot carries into the next frame; at most one frame advances per call.
				frameTimer -= frameDuration;
				if (frameNumber < tileSource.getFrameCount(animationId) - 1) {
					++frameNumber;
				} else if (loopsLeft == 0) {
					finished = true;
				} else {
					if (loopsLeft > 0) {
						--loopsLeft;
					}
					frameNumber = 0;
				}

			}
		}
	}
	
	static void debugLog(String text, int val, boolean crash) { }

	static final void sleepFor(int millis) {}

	public final void run() {}

	/**
	 * Must run first: loadLayer, enableLayer and drawLayers do nothing until initialized is set.
	 * Viewport is 176 by 220, tiles 11 by 11.
	 */
	static void initLayers(int charWidth, int charHeight, int worldWidth, int worldHeight) {
		tileMetrics = new int[8];
		layerData = new int[layerCount][15];
		tileBytes = new byte[layerCount][2][];
		layerImages = new Image[layerCount][1];
		layerGraphics = new Graphics[layerCount][1];
		layerTiles = new AnimationSet[layerCount];
		tileMetrics[0] = 176;
        tileMetrics[1] = 220;
		tileMetrics[2] = 11;
		tileMetrics[4] = 0;
		tileMetrics[5] = 11;
		tileMetrics[7] = 0;
		initialized = true;
	}

	private static final boolean hasFlag(int layerId, int flagMask) {
		if ((layerData[layerId][14] & flagMask) != 0) {
			return true;
		}
		return false;
	}

	private static final void setFlag(int layerId, int flagMask, boolean value) {
		if (value) {
			layerData[layerId][14] |= flagMask;
		} else {
			layerData[layerId][14] &= ~flagMask;
		}
	}

	/**
	 * Always loads layer 1, which owns its buffer. Map size in tiles is read from the first two
	 * shorts of pageData. Tile indices come from transformData and transforms stay null, so each
	 * tile draws with transform 0.
	 */
	static void loadLayer(int widthInTiles, byte pageData[], byte transformData[], byte tileData[], AnimationSet tileSource, boolean scrollY, int width, int height, int flags) {
		int enableParallaxX = 0;  // 1 wraps the layer horizontally
		int enableParallaxY = 0;  // 1 wraps the layer vertically
		int mirrorY = 16; 		 // 32 mirrors the y axis
		int bufferLayer = 1;     // Layer whose buffer is used
		int layerId = 1;
		AnimationSet tileSourceX = tileSource;
		byte tileDataX[] = null;
		byte tileDataY[] = transformData;
		if (initialized) {
			allocLayer(layerId, false);
			
			// Set the tiles to point to the source data
			tileBytes[layerId][0] = tileDataY;
			tileBytes[layerId][1] = tileDataX;
			
			// Read width and height values into layer data
			layerData[layerId][2] = GameUtil.readShort(pageData, 0);
			layerData[layerId][3] = GameUtil.readShort(pageData, 2);
			
			// Convert tile width and height into pixel width and height
			layerData[layerId][4] = layerData[layerId][2] * tileMetrics[2];
			layerData[layerId][5] = layerData[layerId][3] * tileMetrics[5];
			
			// Set the drawing tile image to use
			layerTiles[layerId] = tileSourceX;
			
			// Should we initialize a buffer for this layer?
			if (bufferLayer > -1) {
				try {
					// Gets the remainder of the viewport width divided by the tile width
					int widthRemainder = tileMetrics[0] % tileMetrics[2];
					
					// Set buffer width to the viewport width plus an additional tile width
					layerData[layerId][6] = tileMetrics[0] - widthRemainder + (1 + (widthRemainder != 0 ? 1 : 0)) * tileMetrics[2];
					
					// Repeat above for buffer height
					int heightRemainder = tileMetrics[1] % tileMetrics[5];
					layerData[layerId][7] = tileMetrics[1] - heightRemainder + (1 + (heightRemainder != 0 ? 1 : 0)) * tileMetrics[5];
					
					// Create a buffer for this layer, or share the buffer of another layer
					if (bufferLayer == layerId) {
						if (layerImages[layerId][0] == null || layerImages[layerId][0].getWidth() != layerData[layerId][6] || layerImages[layerId][0].getHeight() != layerData[layerId][7]) {
							layerImages[layerId][0] = Image.createImage(layerData[layerId][6], layerData[layerId][7]);
							layerGraphics[layerId][0] = layerImages[layerId][0].getGraphics();
						}
					} else {
						layerImages[layerId][0] = layerImages[bufferLayer][0];
						layerGraphics[layerId][0] = layerGraphics[bufferLayer][0];
					}
					// Set only if the buffer was made; if creating it throws, the layer draws tile
					// by tile straight to the screen.
					setFlag(layerId, 4, true);
				} catch (Exception e) {
				}
			}
			
			// Set defaults for last drawn coordinates
			layerData[layerId][8] = -1;
			layerData[layerId][9] = -1;
			layerData[layerId][10] = -1;
			layerData[layerId][11] = -1;
			
			// Both must be 1 for the layer to be drawn
			layerData[layerId][0] = 1;
			layerData[layerId][1] = 1;
			
			// Reset scroll coordinates
			layerData[layerId][12] = 0;
			layerData[layerId][13] = 0;
			
			// Set wrap and mirror flags
			setFlag(layerId, 1, enableParallaxX == 1);
			setFlag(layerId, 2, enableParallaxY == 1);
			setFlag(layerId, 8, mirrorY == 32);
		}
	}

	static void enableLayer(int layerId)
	{
		allocLayer(layerId, true);
	}
	
	/**
	 * Replaces the whole data slot, clearing scroll, flags and last drawn range. reuseBuffer true
	 * also drops the image, so a new buffer is made on the next load.
	 */
	private static void allocLayer(int layerId, boolean reuseBuffer) {
		if (!initialized)
			return;
		
		layerData[layerId] = new int[15];
		
		// Should a new buffer be allocated?
		if (reuseBuffer) {
			layerImages[layerId] = new Image[1];
			layerGraphics[layerId] = new Graphics[1];
		}
		
		tileBytes[layerId] = new byte[2][];
		layerTiles[layerId] = null;
	}
	
	/**
	 * id -1 draws every layer in index order, so higher layers cover lower ones. With a null g a
	 * buffered layer only refreshes its buffer.
	 */
	static void drawLayers(Graphics g, int x, int y, int id) {
		// Do not run at all if not initialized.
		if (!initialized)
			return;
		
		// Clip defaults
		int clipX = 0, clipY = 0;
		int clipW = 0, clipH = 0;
		
		// If there is a graphics, save the current clip.
		if (g != null) {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
		}
				
		// Get viewport width and viewport height
		int viewWidth = tileMetrics[0];
		int viewHeight = tileMetrics[1];
		
		// Should we draw all layers?
		if (id == -1) {
			for (int layer = 0; layer < layerCount; layer++)
				drawLayers(g, x, y, layer);
			return;
		}
		
		// The layer is not drawn unless both entries are 1
		if (layerData[id][0] != 1 || layerData[id][1] != 1)
			return;

		int scrollX = layerData[id][12];
		int scrollY = layerData[id][13];

		if (hasFlag(id, 4)) {
			int sx = scrollX;
			int sy = scrollY;
			
			// Should we adjust due to negative scrolling?
			if (sx < 0) {
				// Makes the division round down for negative scroll: -5 gives -16 / 11 = -1, the
				// tile under the edge, instead of 0.
				sx -= tileMetrics[2];
			}
			if (sy < 0) {
				sy -= tileMetrics[5];
			}
			
			// Calculate begin and end X-Y
			int bX = sx / tileMetrics[2];
			int bY = sy / tileMetrics[5];
			// Inclusive last tile: a 187 pixel buffer holds 17 columns, so eX = bX + 16.
			int eX = bX + layerData[id][6] / tileMetrics[2] - 1;
			int eY = bY + layerData[id][7] / tileMetrics[5] - 1;
			
			// Redraw the columns that came into view
			if (layerData[id][8] != bX || layerData[id][10] != eX) {
				// Only columns that came into view are drawn into the buffer. Scrolling right one
				// tile, from 0..16 to 1..17, draws column 17 alone; a jump past the old range
				// redraws everything.
				int bCullX = 0;
				int eCullX = 0;
				if (layerData[id][8] >= bX && layerData[id][10] >= eX) {
					if (layerData[id][8] > eX) {
						bCullX = bX;
						eCullX = eX;
					} else {
						bCullX = bX;
						eCullX = layerData[id][8] - 1;
					}
				} else if (layerData[id][10] < bX) {
					bCullX = bX;
					eCullX = eX;
				} else {
					bCullX = layerData[id][10] + 1;
					eCullX = eX;
				}
				drawTiles(layerGraphics[id][0], id, bCullX, bY, eCullX - bCullX, eY - bY, 0, 0);
				layerData[id][8] = bX;
				layerData[id][10] = eX;
			}
			
			// Redraw the rows that came into view
			if (layerData[id][9] != bY || layerData[id][11] != eY) {
				int bCullY = 0;
				int eCullY = 0;
				if (layerData[id][9] >= bY && layerData[id][11] >= eY) {
					if (layerData[id][9] > eY) {
						bCullY = bY;
						eCullY = eY;
					} else {
						bCullY = bY;
						eCullY = layerData[id][9] - 1;
					}
				} else if (layerData[id][11] < bY) {
					bCullY = bY;
					eCullY = eY;
				} else {
					bCullY = layerData[id][11] + 1;
					eCullY = eY;
				}
				drawTiles(layerGraphics[id][0], id, bX, bCullY, eX - bX, eCullY - bCullY, 0, 0);
				layerData[id][9] = bY;
				layerData[id][11] = eY;
			}

			if (g != null) {
				// Wrap around while the X coordinate is negative to get
				// the starting location.
				while (scrollX < 0)
					scrollX += layerData[id][6];
				while (scrollY < 0)
					scrollY += layerData[id][7];

				// Take the clip remainder to get the final bounds.
				int topLeftClipX = scrollX % layerData[id][6];
				int topLeftClipY = scrollY % layerData[id][7];
				int topRightClipX = (scrollX + viewWidth) % layerData[id][6];
				int topRightClipY = (scrollY + viewHeight) % layerData[id][7];

				// Copy the wrapped buffer to the screen in up to four pieces.
				if (topRightClipX > topLeftClipX) {
					if (topRightClipY > topLeftClipY) {
						drawClipped(g, id, topLeftClipX, topLeftClipY, viewWidth, viewHeight, x + 0, y + 0);
					} else {
						drawClipped(g, id, topLeftClipX, topLeftClipY, viewWidth, viewHeight - topRightClipY, x + 0, y + 0);
						drawClipped(g, id, topLeftClipX, 0, viewWidth, topRightClipY, x + 0, (viewHeight - topRightClipY) + y);
					}
				} else if (topRightClipY > topLeftClipY) {
					// For scrollX 100 the right edge is 276 % 187 = 89, so buffer x 100..186 fills
					// screen x 0..86 and buffer x 0..88 fills the remaining 89 pixels.
					drawClipped(g, id, topLeftClipX, topLeftClipY, viewWidth - topRightClipX, viewHeight, x + 0, y + 0);
					drawClipped(g, id, 0, topLeftClipY, topRightClipX, viewHeight, (viewWidth - topRightClipX) + x, y + 0);
				} else {
					drawClipped(g, id, topLeftClipX, topLeftClipY, viewWidth - topRightClipX, viewHeight - topRightClipY, x + 0, y + 0);
					drawClipped(g, id, topLeftClipX, 0, viewWidth - topRightClipX, topRightClipY, x + 0, (viewHeight - topRightClipY) + y);
					drawClipped(g, id, 0, topLeftClipY, topRightClipX, viewHeight - topRightClipY, (viewWidth - topRightClipX) + x, y + 0);
					drawClipped(g, id, 0, 0, topRightClipX, topRightClipY, (viewWidth - topRightClipX) + x, (viewHeight - topRightClipY) + y);
				}
			}
		} else {
			int bX = scrollX;
			int bY = scrollY;
			int eX = 0;
			int eY = 0;
			
			// Should we adjust due to negative scrolling?
			if (bX < 0) {
				bX -= tileMetrics[2];
			}
			if (bY < 0) {
				bY -= tileMetrics[5];
			}
			
			bX = bX / tileMetrics[2];
			bY = bY / tileMetrics[5];
			// 176 / 11 = 16; drawTiles draws endX + 1 columns, so 17 columns cover a partly
			// scrolled edge tile.
			eX = viewWidth / tileMetrics[2];
			if (eX * tileMetrics[2] < viewWidth) {
				eX++;
			}
			
			eY = viewHeight / tileMetrics[5];
			if (eY * tileMetrics[5] < viewHeight) {
				eY++;
			}
			
			// Screen position of the first tile: scroll 30 gives bX 2 and an x offset of 22 - 30 =
			// -8 pixels.
			drawTiles(g, id, bX, bY, eX, eY, (bX * tileMetrics[2])  - scrollX + x, (bY * tileMetrics[5]) - scrollY + y);
		}
		if (g != null) {
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/**
	 * Clips to the destination rectangle and shifts the whole buffer image so buffer point (cx,
	 * cy) lands at (rx, ry).
	 */
	private static void drawClipped(Graphics g, int layerId, int cx, int cy, int w, int h, int rx, int ry) {
		g.setClip(rx, ry, w, h);
		g.drawImage(layerImages[layerId][0], rx - cx, ry - cy, 0);
	}
	
	/**
	 * startX & startY are start location tiles
	 */
	private static void drawTiles(Graphics g, int layerId, int startX, int startY, int endX, int endY, int x, int y) {
		// endX and endY are counts minus one: the loops run endX + 1 columns and endY + 1 rows.
		int drawX = x;
		int drawY = y;
		
		boolean hasBuffer = hasFlag(layerId, 4);
		// Flags 1 and 2 set nowrapX and nowrapY. When true, tile indices wrap around the map;
		// otherwise the range is clipped to it.
		boolean nowrapX = (hasFlag(layerId, 1));
		boolean nowrapY = hasFlag(layerId, 2);
		
		int widthTiles = layerData[layerId][2];
		int heightTiles = layerData[layerId][3];
		byte tiles[] = tileBytes[layerId][0];
		byte transforms[] = tileBytes[layerId][1];
		int tileWidth = tileMetrics[2];
		int tileHeight = tileMetrics[5];
		if (hasBuffer) {
			// The buffer is a ring: column c lands at (c * 11) % 187, so column 17 overwrites the
			// place of column 0.
			drawX = x + (startX * tileWidth) % layerData[layerId][6];
			drawY = y + (startY * tileHeight) % layerData[layerId][7];
			
			// Should we adjust due to negative buffer scrolling?
			if (drawX < 0) {
				drawX += layerData[layerId][6];
			}
			if (drawY < 0) {
				drawY += layerData[layerId][7];
			}
		}
		
		// Check if we draw endlessly horizontally
		if (nowrapX) {
			while(startX < 0) {
				startX += widthTiles;
			}
			while (startX >= widthTiles) {
				startX -= widthTiles;
			}
		} else {
			// If startX is negative, reset to 0 and adjust EndX
			if(startX < 0) {
				endX = endX + startX;
				startX = 0;
			}

			if (startX + endX >= widthTiles) {
				endX = widthTiles - startX;
			}
		}

		if (nowrapY) {
			while(startY < 0) {
				startY += heightTiles;
			}
			while (startY >= heightTiles) {
				startY -= heightTiles;
			}
		} else {
			if (startY < 0) {
				endY = endY + startY;
				startY = 0;
			}
			if (startY + endY >= heightTiles) {
				endY = heightTiles - startY;
				if (endY == 0) {
					return;
				}
			}
		}
		int tempStartX = startX;
		int startDrawX = drawX;
		int left = endY;
		
		while(left-- >= 0) {
			drawX = startDrawX;
			int columns = endX;
			startX = tempStartX;
			while (columns-- >= 0) {
				// A reused ring slot still holds the tile drawn there before: it is cleared to a
				// new buffer's white, so an empty or see-through cell does not show that tile.
				if (hasBuffer) {
					g.setColor(0xFFFFFF);
					g.fillRect(drawX, drawY, tileWidth, tileHeight);
				}
				if (((startX) + ((startY) * widthTiles)) < tiles.length) {
					int tileNum = tiles[(startX) + ((startY) * widthTiles)] & 0xff;
					// 255 marks an empty cell
					if(tileNum != 255) {
						int transform = transforms == null ? 0 : transforms[(startX) + (startY * widthTiles)] & 0xff;
						if(layerTiles[layerId].getTransformMode() == 0) {
							layerTiles[layerId].drawTile(g, tileNum, drawX, drawY, transform);
						} else {
							// In the other transform mode the draw point moves one tile right for
							// transform bit 1 and one tile down for bit 2.
							int tileX = drawX;
							int tileY = drawY;
							if ((transform & 1) != 0) {
								tileX += tileMetrics[2];
							}

							if ((transform & 2) != 0) {
								tileY += tileMetrics[5];
							}
							
							layerTiles[layerId].drawTileTransformed(g, tileNum, tileX, tileY, transform, 0, 0);
						}
					}
				}
				startX++;
				if( startX >= widthTiles) {
					if (nowrapX) {
						startX = 0;
					}else {
						break;
					}
				}
				drawX += tileWidth;
				
				// Should we wrap around if we've went beyond our buffer width?
				if (hasBuffer && drawX >= layerData[layerId][6]) {
					drawX = 0 ;
				}
			}
			startY++;
			if(startY >= heightTiles) {
				if (nowrapY) {
					startY = 0;
				} else {
					break;
				}
			}
			drawY += tileHeight;
			
			// Should we wrap around if we've went beyond our buffer height?
			if (hasBuffer && drawY >= layerData[layerId][7]) {
				drawY = 0;
			}
		}
	}
	
	/**
	 * Flag 8 measures y from the bottom: a layer height of 440 and a view of 220 turn 0 into 220.
	 * Applying it twice returns the original y.
	 */
	private static final int mirrorCoord(int layerId, int y) {
		if (hasFlag(layerId, 8)) {
			return layerData[layerId][5] - tileMetrics[1] - y;
		}
		return y;
	}
	
	// Set X & Y Scrolling of the layer
	static final void setScroll(int layerId, int l, int t) {
		layerId = 1;
		layerData[layerId][12] = l;
		layerData[layerId][13] = mirrorCoord(layerId, t);
		// Without wrapping, the view is kept inside the layer: a 300 pixel wide layer limits x to
		// 0..124.
		if (!hasFlag(layerId, 1)) {
			if (layerData[layerId][12] < 0) {
				layerData[layerId][12] = 0;
			} else if (layerData[layerId][12] + tileMetrics[0] > layerData[layerId][4]) {
				layerData[layerId][12] = layerData[layerId][4] - tileMetrics[0];
			}
		}
		if (!hasFlag(layerId, 2)) {
			if (layerData[layerId][13] < 0) {
				layerData[layerId][13] = 0;
			} else if (layerData[layerId][13] + tileMetrics[1] > layerData[layerId][5]) {
				layerData[layerId][13] = layerData[layerId][5] - tileMetrics[1];
			}
		}
	}

	static final int getScrollY(int layerId) {
		layerId = 1;
		if(hasFlag(layerId, 8)) {
			return layerData[layerId][5] - tileMetrics[1] - layerData[layerId][13];
		}else  {
			return layerData[layerId][13];
		}
	}
	
	/** Always reads from layer 1; y is mirrored like the scroll offset */
	static final int getTile(int layerId, int x, int y) {
		layerId = 1;
		int row = mirrorCoord(layerId, y);
		return tileBytes[layerId][0][row * layerData[layerId][2] + x] & 255;
	}
}
