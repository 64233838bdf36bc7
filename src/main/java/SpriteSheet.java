/*
 * Wraps one image and a table of packed frame rectangles, and draws single frames from it with
 * Graphics.drawRegion. The frame table is either read from the stream or built by slicing the
 * image into an even grid.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image image;
	/**
	 * Each int holds x in bits 0-7, y in 8-15, width in 16-23 and height in 24-31, so each value
	 * must fit in 0 to 255.
	 */
	public int[] frames;
	public int frameCount;

	/**
	 * Drops both references so the image can be collected, after which the sheet can no longer
	 * draw.
	 */
	public final void dispose() {
		this.frames = null;
		this.image = null;
		System.gc();
	}

	public SpriteSheet(DataInputStream stream) throws IOException {
		this.image = GameCanvas2.readImage(stream);
		this.frames = GameCanvas2.readIntArray(stream);
		this.frameCount = this.frames.length;
	}

	public SpriteSheet(DataInputStream stream, int frameWidth, int frameHeight) throws IOException {
		this.image = GameCanvas2.readImage(stream);
		int gridW;
		// -1 means a single frame spanning the whole image width, and the same holds for height
		// below.
		if (frameWidth == -1) {
			frameWidth = this.image.getWidth();
			gridW = 1;
		} else {
			gridW = this.image.getWidth() / frameWidth;
		}
		int gridH;
		if (frameHeight == -1) {
			frameHeight = this.image.getHeight();
			gridH = 1;
		} else {
			gridH = this.image.getHeight() / frameHeight;
		}
		this.frameCount = gridW * gridH;
		this.frames = new int[this.frameCount];
		for (int i = 0; i < this.frameCount; i++) {
			// Frames run row by row. A 64 by 32 image cut into 16 by 16 frames gives a 4 by 2
			// grid, and frame 5 sits at (16, 16).
			int fx = i % gridW * frameWidth;
			int fy = i / gridW * frameHeight;
			// Each frame packs x, y, width and height into one byte each.
			this.frames[i] = fx | fy << 8 | frameWidth << 16 | frameHeight << 24;
		}
	}

	public final int getFrameWidth(int index) {
		return this.frames[index] >> 16 & 255;
	}

	public final int getFrameHeight(int index) {
		// The unsigned shift keeps heights of 128 and more from turning negative.
		return this.frames[index] >>> 24;
	}

	public final void drawFrame(Graphics gfx, int index, int x, int y, int coordMode) {
		int entry = this.frames[index];
		int w = entry >> 16 & 255;
		int h = entry >>> 24;
		// Mode 3 centres the frame on (x, y), and any other mode puts its top-left corner at (x,
		// y). drawRegion always receives anchor 20, which is TOP | LEFT.
		if (coordMode == 3) {
			x -= w >> 1;
			y -= h >> 1;
		}
		gfx.drawRegion(this.image, entry & 255, entry >> 8 & 255, w, h, 0, x, y, 20);
	}

	public final void drawFrameTransformed(Graphics gfx, int index, int x, int y, int transform, int coordMode) {
		int entry = this.frames[index];
		int w = entry >> 16 & 255;
		int h = entry >>> 24;
		if (coordMode == 3) {
			// Transforms 4-7 turn the frame a quarter, so it is drawn h wide and w high.
			x -= ((transform & 4) == 0 ? w : h) >> 1;
			y -= ((transform & 4) == 0 ? h : w) >> 1;
		}
		gfx.drawRegion(this.image, entry & 255, entry >> 8 & 255, w, h, transform, x, y, 20);
	}
}
