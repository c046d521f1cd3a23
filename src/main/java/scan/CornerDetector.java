package scan;

import app.util2.MathUtils;

import common.BitMatrix;

import luminance.BlockCallable;
import luminance.ResultPoint;

/**
 * <p>
 * Finds the four corners of the dark region around a point of an image by growing a rectangle until its borders are white.
 * </p>
 */
public final class CornerDetector {

	public final BitMatrix matrix;
	public final int left;
	public final int top;
	public final int bottom;
	public final int right;
	public final int height;
	public final int width;

	/**
	 * Detector from an image, starting from a small rectangle at its center
	 */
	public CornerDetector(BitMatrix image) throws BlockCallable {
		this(image, 10, image.height / 2, image.width / 2);
	}

	/**
	 * Detector from an image, starting from a rectangle of the given size around the given center
	 */
	public CornerDetector(BitMatrix image, int rectangleSize, int tCenterX, int tCenterY) throws BlockCallable {
		this.matrix = image;
		this.height = image.width;
		this.width = image.height;
		int halfRectangleSize = rectangleSize / 2;
		this.left = tCenterX - halfRectangleSize;
		this.right = tCenterX + halfRectangleSize;
		this.top = tCenterY - halfRectangleSize;
		this.bottom = tCenterY + halfRectangleSize;
		// The starting rectangle must lie fully inside the bounds before any scanning, since the
		// scans read pixels on its borders.
		if (top < 0 || left < 0 || bottom >= height || right >= width) {
			throw BlockCallable.FAILURE;
		}
	}

	/**
	 * Scans the inclusive range from..to along row fixed (horizontal) or column fixed (vertical)
	 * and stops at the first set pixel.
	 */
	public final boolean hasDarkPixel(int from, int to, int fixed, boolean horizontal) {
		BitMatrix img = matrix;
		if (horizontal) {
			for (int x = from; x <= to; x++) {
				if (img.get(x, fixed)) {
					return true;
				}
			}
		} else {
			for (int y = from; y <= to; y++) {
				if (img.get(fixed, y)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <p>
	 * Grows the rectangle outwards until every border is white, then locates the four corners of the dark region inside it.
	 * </p>
	 *
	 * @throws BlockCallable if the rectangle leaves the image or a corner is not found
	 */
	public final ResultPoint[] locateCorners() throws BlockCallable {

		// Start from the initial rectangle and push each border outwards while it touches dark pixels
		int left = this.left;
		int right = this.right;
		int top = this.top;
		int bottom = this.bottom;
		boolean sizeExceeded = false;
		boolean foundOnRight = false;
		boolean foundOnBottom = false;
		boolean foundOnLeft = false;
		boolean foundOnTop = false;
		boolean grown = true;
		// Repeats full passes over all four sides until one pass grows none of them, because
		// widening one side can expose dark pixels on another.
		while (grown) {
			grown = false;

			boolean rightDark = true;
			// Before the first dark line, a side keeps moving even over white lines. After that it
			// stops at the first white line past the dark ones.
			while ((rightDark || !foundOnRight) && right < width) {
				rightDark = hasDarkPixel(top, bottom, right, false);
				if (rightDark) {
					right++;
					foundOnRight = true;
					grown = true;
				} else if (!foundOnRight) {
					right++;
				}
			}
			// A side that runs off the image never found a white border, so the whole search
			// fails.
			if (right >= width) {
				sizeExceeded = true;
				break;
			}

			boolean bottomDark = true;
			while ((bottomDark || !foundOnBottom) && bottom < height) {
				bottomDark = hasDarkPixel(left, right, bottom, true);
				if (bottomDark) {
					bottom++;
					foundOnBottom = true;
					grown = true;
				} else if (!foundOnBottom) {
					bottom++;
				}
			}
			if (bottom >= height) {
				sizeExceeded = true;
				break;
			}

			boolean leftDark = true;
			while ((leftDark || !foundOnLeft) && left >= 0) {
				leftDark = hasDarkPixel(top, bottom, left, false);
				if (leftDark) {
					left--;
					foundOnLeft = true;
					grown = true;
				} else if (!foundOnLeft) {
					left--;
				}
			}
			if (left < 0) {
				sizeExceeded = true;
				break;
			}

			boolean topDark = true;
			while ((topDark || !foundOnTop) && top >= 0) {
				topDark = hasDarkPixel(left, right, top, true);
				if (topDark) {
					top--;
					grown = true;
					foundOnTop = true;
				} else if (!foundOnTop) {
					top--;
				}
			}
			if (top < 0) {
				sizeExceeded = true;
				break;
			}
		}

		if (sizeExceeded) {
			throw BlockCallable.FAILURE;
		}

		// The rectangle width bounds the diagonal offsets tried below.
		int d = right - left;

		// Walk diagonals inwards from each corner of the rectangle to the first dark pixel

		ResultPoint topLeft = null;
		// Tries ever longer diagonals across the corner, so the first hit is the dark pixel
		// nearest the corner. For i = 1 this samples from (left, top + 1) towards (left + 1, top).
		for (int i = 1; topLeft == null && i < d; i++) {
			topLeft = findEdgePoint(left, top + i, left + i, top);

		}
		if (topLeft == null) {
			throw BlockCallable.FAILURE;
		}

		ResultPoint bottomLeft = null;
		for (int j = 1; bottomLeft == null && j < d; j++) {
			bottomLeft = findEdgePoint(left, bottom - j, left + j, bottom);
		}
		if (bottomLeft == null) {
			throw BlockCallable.FAILURE;
		}

		ResultPoint topRight = null;
		for (int jj = 1; topRight == null && jj < d; jj++) {
			topRight = findEdgePoint(right, top + jj, right - jj, top);

		}
		if (topRight == null) {
			throw BlockCallable.FAILURE;
		}

		ResultPoint bottomRight = null;
		for (int jjj = 1; bottomRight == null && jjj < d; jjj++) {

			bottomRight = findEdgePoint(right, bottom - jjj, right - jjj, bottom);
		}

		float base1;
		float y;
		float yCoord;

		// Only bottomRight is checked here. The other three corners already threw if missing.
		if (bottomRight != null) {
			// Move each corner one pixel towards the inside of the region
			base1 = bottomRight.x;
			float itemWidth = bottomRight.y;
			y = bottomLeft.x;
			yCoord = bottomLeft.y;
			float x = topRight.x;
			float y9 = topRight.y;
			float xCoord = topLeft.x;
			float y10 = topLeft.y;
			// The direction of the one-pixel shift for each corner depends on whether bottomRight
			// lies left of the middle of width.
			if (base1 < width / 2.0f) {
				// Order is topLeft, bottomLeft, topRight, bottomRight.
				return new ResultPoint[] { new ResultPoint(xCoord - 1.0f, y10 + 1.0f), new ResultPoint(y + 1.0f, yCoord + 1.0f),
						new ResultPoint(x - 1.0f, y9 - 1.0f), new ResultPoint(base1 + 1.0f, itemWidth - 1.0f) };
			} else {
				return new ResultPoint[] { new ResultPoint(xCoord + 1.0f, y10 + 1.0f), new ResultPoint(y + 1.0f, yCoord - 1.0f),
						new ResultPoint(x - 1.0f, y9 + 1.0f), new ResultPoint(base1 - 1.0f, itemWidth - 1.0f) };
			}
		}
		throw BlockCallable.FAILURE;
	}

	/**
	 * <p>
	 * Returns the first dark pixel on the segment from the start point towards the end point, or null if there is none.
	 * </p>
	 */
	public final ResultPoint findEdgePoint(float startX, float startY, float endX, float endY) {
		// The segment is cut into dist steps of about one pixel each. For a distance of 2.83
		// rounded to 3, each step moves 0.667 on each axis.
		int dist = MathUtils.round(MathUtils.distance(startX, startY, endX, endY));
		float xStep = (endX - startX) / (float) dist;
		float yStep = (endY - startY) / (float) dist;
		BitMatrix image = this.matrix;
		// Samples i = 0 to dist - 1, so the end point itself is never tested. A dist of 0 samples
		// nothing and returns null.
		for (int i = 0; i < dist; i++) {
			int x = MathUtils.round(startX + i * xStep);
			int y = MathUtils.round(startY + i * yStep);
			if (image.get(x, y)) {
				return new ResultPoint(x, y);
			}
		}
		return null;
	}

}
