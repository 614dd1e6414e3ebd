/*
 * Bitmap sprite drawn by stretching its whole bitmap into a rectangle set by a position point and
 * a size point. intializeImage must run before rendering: it stores the bitmap as RGB_565 and sets
 * the size to the bitmap's pixel size. After that, dragging behaviors change position and size,
 * and computeBounds rebuilds the bounds from them.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class ImageSprite extends AbstractSprite {	
	private Bitmap spriteBitmap;
	
	/* position, size data */
	public Point spritePosition;
	public Point spriteSize;
	
	/* constructor */
	public ImageSprite() {
		super();
		
		spritePosition = new Point();
		spriteSize = new Point();
	}
	
	/* Rect computeBounds() implementation */
	@Override
	public Rect computeBounds() {
		// Replaces the bounds object on each call; e.g. size (40,20) at position (5,7) gives
		// 5,7,45,27.
		bounds = new Rect(0, 0, spriteSize.x, spriteSize.y);
		bounds.offset(spritePosition.x, spritePosition.y);
		return bounds;
	}

	/* initialize */
	public void intializeImage(Bitmap newImage) {
		// Bitmaps in any other config are redrawn into a new RGB_565 bitmap and the input is
		// recycled, so the caller must not use newImage afterward.
		if (newImage.getConfig() != Bitmap.Config.RGB_565) {
			Canvas offCanvas = new Canvas();
			spriteBitmap = Bitmap.createBitmap(newImage.getWidth(),
					newImage.getHeight(), Bitmap.Config.RGB_565);
			offCanvas.setBitmap(spriteBitmap);
			offCanvas.drawBitmap(newImage, 0, 0, new Paint());
			
			newImage.recycle();
		} else {
			spriteBitmap = newImage;
		}
		
		spriteSize.x = spriteBitmap.getWidth();
		spriteSize.y = spriteBitmap.getHeight();
	}
	
	/* Rect render() implementation */
	@Override
	public Rect render(Canvas canvas, Rect refreshRect) {
		// When the tolerance-widened bounds miss refreshRect, nothing is drawn and an empty rect
		// is returned, so nothing is reported as redrawn.
		if (!isHitted(refreshRect, false))
			return new Rect();
		
		final Rect srcRect = new Rect(0, 0, spriteBitmap.getWidth(),
				spriteBitmap.getHeight());
		final Rect tgtRect = new Rect(
	    	spritePosition.x,
	    	spritePosition.y,
	    	spritePosition.x + spriteSize.x,
	    	spritePosition.y + spriteSize.y);
		
		// Scales the whole bitmap into the size rectangle, so after resizeTo the image stretches
		// rather than being cropped.
		canvas.drawBitmap(spriteBitmap, srcRect, tgtRect, new Paint());
		return refreshRect; 
	}

	/* Bitmap renderOffscreen() implementation */
	@Override
	public Bitmap renderOffscreen() {
		return spriteBitmap;
	}
	
	/**
	 * The bitmap is null after this, so render and renderOffscreen must not be called again.
	 */
	public void dispose() {
		spriteBitmap.recycle();
		spriteBitmap = null;
	}

}
