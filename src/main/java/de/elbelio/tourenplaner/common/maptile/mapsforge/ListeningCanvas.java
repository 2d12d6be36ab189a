/*
 * Wraps a mapsforge Canvas, forwards every call to it, and reports the square bitmaps drawn
 * through the alpha-and-filter drawBitmap overload to a listener. On the first such bitmap after a
 * reset, it works out which tile grid covers the canvas from that bitmap's size and position, and
 * how many tiles fill it. It then counts each tile drawn so the listener learns when the grid is
 * complete. fillColor and a tile that is off the grid both reset the count, so a new drawing pass
 * starts a fresh grid. FACTORY hands out these canvases, each wrapping a canvas from the AWT
 * factory.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListeningCanvas implements Canvas {
	private static final Logger LOG = LoggerFactory.getLogger(ListeningCanvas.class);

	/**
	 * Graphic factory whose createCanvas returns the listening wrapper instead of a plain AWT
	 * canvas.
	 */
	public static final ListeningAwtGraphicsFactory FACTORY = new ListeningAwtGraphicsFactory();

	public interface BitmapDrawListener {
		/**
		 * Called once for each counted tile; isComplete is true only for the tile that brings the
		 * count to the expected grid size, and destWidth/destHeight are the canvas size at that
		 * moment.
		 */
		void onTileDrawn(boolean isComplete, Bitmap tile, int left, int top, int destWidth, int destHeight);
	}

	// for drawing
	private BitmapDrawListener tileListener;

	/**
	 * Returns this so it can be chained onto createCanvas; without a listener, tiles are not
	 * counted and no grid is computed.
	 */
	public ListeningCanvas withTileListener(BitmapDrawListener listener) {
		tileListener = listener;
		return this;
	}

	// for updating targets
	private int tileRootX = Integer.MIN_VALUE;
	private int tileRootY = Integer.MIN_VALUE;
	private int expected = -1;
	private int drawn = 0;

	private void reset() {
		expected = -1;
		drawn = 0;
		tileRootX = Integer.MIN_VALUE;
		tileRootY = Integer.MIN_VALUE;
	}

	/**
	 * Runs after the parent has drawn; a non-square bitmap is ignored because its width could not
	 * serve as the grid step.
	 */
	private void tileDrawn(Bitmap bitmap, int left, int top) {
		if (bitmap.getWidth() != bitmap.getHeight()) {
			return; // don't interpret the bitmap
		}
		int dim = bitmap.getWidth();
		// A tile whose offset from the grid origin is not a multiple of the tile size belongs to
		// another layout, so the count restarts and the grid is rebuilt from this tile.
		if (expected != -1 && ((left - tileRootX) % dim != 0 || (top - tileRootY) % dim != 0)) {
			reset();
		}
		if (tileListener != null) {
			if (drawn == 0) {
				// Moves the first column to start at or left of x=0: with left 100 and dim 512,
				// hPosFirst becomes -412; a remainder that is already zero or negative stays as it
				// is.
				int hPosFirst = left % dim;
				int fullWidth = getWidth();
				int hFullyFitting = fullWidth / dim;
				if (hPosFirst > 0) {
					hPosFirst -= dim;
				}
				int horizontal = hFullyFitting;
				// Adds columns until they pass the right edge: with a canvas width of 1000 and
				// hPosFirst -412, the count starts at 1, then 100 and 612 are below 1000, giving 3
				// columns that span -412 to 1124.
				while (horizontal * dim + hPosFirst < fullWidth) {
					horizontal++;
				}
				int vPosFirst = top % dim;
				int fullHeight = getHeight();
				int vFullyFitting = fullHeight / dim;
				if (vPosFirst > 0) {
					vPosFirst -= dim;
				}
				int vertical = vFullyFitting;
				// Same count for rows, so expected is columns times rows; for example, 3 columns
				// by 2 rows gives 6.
				while (vertical * dim + vPosFirst < fullHeight) {
					vertical++;
				}
				tileRootX = hPosFirst;
				tileRootY = vPosFirst;
				expected = horizontal * vertical;
				getWidth();
			}
			drawn++;
			// Holds only when drawn equals expected exactly; further tiles in the same pass report
			// false.
			boolean complete = drawn == expected;
			tileListener.onTileDrawn(complete, bitmap, left, top, getWidth(), getHeight());
		}
	}

	public static class ListeningAwtGraphicsFactory extends AwtGraphicFactory {

		public ListeningAwtGraphicsFactory() {
			super();
		}

		@Override
		public ListeningCanvas createCanvas() {
			return new ListeningCanvas(INSTANCE.createCanvas());
		}
	}

	/**
	 * Underlying canvas that does all the real drawing; every Canvas method delegates to it.
	 */
	private final Canvas parent;

	@Override
	public void destroy() {
		parent.destroy();
	}

	@Override
	public Dimension getDimension() {
		return parent.getDimension();
	}

	@Override
	public int getHeight() {
		return parent.getHeight();
	}

	@Override
	public int getWidth() {
		return parent.getWidth();
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		parent.setBitmap(bitmap);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, int left, int top) {
		parent.drawBitmap(bitmap, left, top);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, int left, int top, float alpha, Filter filter) {
		// Only this overload feeds the tile counter, and it does so after the parent has drawn, so
		// the listener is called once the bitmap is on the canvas.
		parent.drawBitmap(bitmap, left, top, alpha, filter);
		tileDrawn(bitmap, left, top);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Matrix matrix) {
		parent.drawBitmap(bitmap, matrix);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom, int dstLeft, int dstTop, int dstRight, int dstBottom) {
		parent.drawBitmap(bitmap, srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Matrix matrix, float alpha, Filter filter) {
		parent.drawBitmap(bitmap, matrix, alpha, filter);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom, int dstLeft, int dstTop, int dstRight, int dstBottom, float alpha, Filter filter) {
		parent.drawBitmap(bitmap, srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom, alpha, filter);
	}

	@Override
	public void drawCircle(int x, int y, int radius, Paint paint) {
		parent.drawCircle(x, y, radius, paint);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2, Paint paint) {
		parent.drawLine(x1, y1, x2, y2, paint);
	}

	@Override
	public void drawPath(Path path, Paint paint) {
		parent.drawPath(path, paint);
	}

	@Override
	public void drawPathText(String text, Path path, Paint paint) {
		parent.drawPathText(text, path, paint);
	}

	@Override
	public void drawText(String text, int x, int y, Paint paint) {
		parent.drawText(text, x, y, paint);
	}

	@Override
	public void drawTextRotated(String text, int x1, int y1, int x2, int y2, Paint paint) {
		parent.drawTextRotated(text, x1, y1, x2, y2, paint);
	}

	@Override
	public void fillColor(Color color) {
		// Clearing the canvas starts a new drawing pass, so the tile count and grid origin are
		// discarded.
		reset();
		parent.fillColor(color);
	}

	@Override
	public void fillColor(int color) {
		reset();
		parent.fillColor(color);
	}

	@Override
	public boolean isAntiAlias() {
		return parent.isAntiAlias();
	}

	@Override
	public boolean isFilterBitmap() {
		return parent.isFilterBitmap();
	}

	@Override
	public void resetClip() {
		parent.resetClip();
	}

	@Override
	public void setAntiAlias(boolean aa) {
		parent.setAntiAlias(aa);
	}

	@Override
	public void setClip(int left, int top, int width, int height) {
		parent.setClip(left, top, width, height);
	}

	@Override
	public void setClip(int left, int top, int width, int height, boolean intersect) {
		parent.setClip(left, top, width, height, intersect);
	}

	@Override
	public void setClipDifference(int left, int top, int width, int height) {
		parent.setClipDifference(left, top, width, height);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		parent.setFilterBitmap(filter);
	}

	@Override
	public void shadeBitmap(Bitmap bitmap, Rectangle shadeRect, Rectangle tileRect, float magnitude) {
		parent.shadeBitmap(bitmap, shadeRect, tileRect, magnitude);
	}

	public ListeningCanvas(Canvas canvas) {
		this.parent = canvas;
	}

}
