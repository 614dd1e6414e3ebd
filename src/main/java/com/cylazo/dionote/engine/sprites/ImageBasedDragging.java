/*
 * Drags an image sprite by moving its public position point and resizes it by writing the new
 * width and height into its size point; ImageSprite.computeBounds rebuilds the bounds from both.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public class ImageBasedDragging implements IDraggable {
	private ImageSprite imageSprite;
	
	public ImageBasedDragging(ImageSprite image) {
		imageSprite = image;
	}
	
	@Override
	public void moveBy(Point offset) {
		// Only the position changes here; AbstractSprite.moveBy refreshes the bounds afterward
		// through computeBounds.
		imageSprite.spritePosition.offset(offset.x, offset.y);
	}

	@Override
	public void resizeTo(Rect newBounds) {
		imageSprite.spriteSize.x = newBounds.width();
		imageSprite.spriteSize.y = newBounds.height();
	}
}
