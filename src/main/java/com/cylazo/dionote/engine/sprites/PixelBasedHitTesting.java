/*
 * Builds a region that covers the non-zero pixels of a renderable's offscreen bitmap and tests
 * points and regions against it. calculateHitArea reads the pixels, turns each scan line into a
 * union of one-pixel-high rectangles, and moves the region to the sprite's bounds;
 * translateHitArea then keeps it in step with moves. Until the area is calculated, any point
 * inside the bounds counts as a hit.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import java.nio.IntBuffer;

public class PixelBasedHitTesting implements IHittable {	
	private IRenderable spriteRenderable;
	private Region spriteRegion;
	
	public PixelBasedHitTesting(IRenderable renderable) {
		spriteRenderable = renderable;
		spriteRegion = null;
	}

	@Override
	public void calculateHitArea() {
		Bitmap spriteBitmap = spriteRenderable.renderOffscreen();
		Rect spriteBounds = spriteRenderable.computeBounds();
		
		if (spriteBounds.isEmpty() == false) {
			int imageWidth = spriteBitmap.getWidth();
			int imageHeight = spriteBitmap.getHeight();
	
			// Holds imageHeight rows of getRowBytes()/4 ints each, since copyPixelsToBuffer fills
			// an IntBuffer four bytes per int.
			IntBuffer imageBuffer = IntBuffer.allocate(imageHeight
					* (spriteBitmap.getRowBytes() / 4));
			spriteBitmap.copyPixelsToBuffer(imageBuffer);
	
			// The offscreen bitmap is recycled as soon as its pixels are copied.
			spriteBitmap.recycle();
	
			imageBuffer.rewind();
			spriteRegion = new Region();
			Rect scanRect = new Rect();
			int currentdata, previousdata;
			scanRect.bottom = 1;
	
			// Build the region from runs of equal non-transparent pixels per scan line.
			for (int line = 0; line < imageHeight; line++) {
				currentdata = imageBuffer.get();
				previousdata = currentdata;
				scanRect.left = 0;
				scanRect.right = 1;
				for (int column = 1; column < imageWidth; column++) {
					currentdata = imageBuffer.get();
					if (previousdata != currentdata) {
						if (previousdata != 0)
							spriteRegion.op(scanRect, Region.Op.UNION);
	
						scanRect.left = scanRect.right;
						scanRect.right++;
	
						previousdata = currentdata;
					} else {
						scanRect.right++;
					}
				}
	
				// Closes the last run of the line, which the inner loop never adds.
				if (previousdata != 0) {
					spriteRegion.op(scanRect, Region.Op.UNION);
				}
	
				// Moves the one-pixel-high scan band down one row.
				scanRect.top = scanRect.bottom;
				scanRect.bottom++;
			}
	
			imageBuffer.clear();
			// Pixel coordinates start at 0, so the region is shifted to the sprite's top-left on
			// the canvas.
			spriteRegion.translate(spriteBounds.left, spriteBounds.top);
		} else {
			// Set as an empty region.
			spriteRegion = new Region();
		}
	}

	@Override
	public void translateHitArea(Point offset) {
		if (spriteRegion != null)
			spriteRegion.translate(offset.x, offset.y);
	}

	@Override
	public boolean isHitted(Point point) {
		Rect bounds = spriteRenderable.computeBounds();
		// The cheap bounds check comes first, so the region is only consulted for points inside
		// the bounds.
		if (!spriteRenderable.isVisible() || !bounds.contains(point.x, point.y)) {
			return false;
		}

		if (spriteRegion != null) {
			return spriteRegion.contains(point.x, point.y);
		} else {
			// if region is null then the hit area is not calculated yet
			return true;
		}
	}

	@Override
	public boolean isHitted(Region region) {
		if (spriteRenderable.isVisible() == false) {
			return false;
		} else {
			Region hittedRegion = new Region(region);
			// if region is null then the hit area is not calculated yet, so the bounds count
			if (spriteRegion == null)
				return hittedRegion.op(spriteRenderable.computeBounds(), Region.Op.INTERSECT);
			return hittedRegion.op(spriteRegion, Region.Op.INTERSECT);
		}
	}
}
