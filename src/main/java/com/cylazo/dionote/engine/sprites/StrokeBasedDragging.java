/*
 * Drags a stroke sprite by shifting its path and every recorded point by the same offset, keeping
 * the drawn path and the point series aligned; resizing does nothing.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public class StrokeBasedDragging implements IDraggable {
	private StrokeSprite strokeSprite;
	
	public StrokeBasedDragging(StrokeSprite stroke) {
		strokeSprite = stroke;
	}
	
	@Override
	public void moveBy(Point offset) {
		strokeSprite.strokePath.offset(offset.x, offset.y);
		// Points are offset in place, so after each move the series holds the moved coordinates.
		for (StrokeSprite.Data stroke: strokeSprite.strokeSeries) {
			stroke.point.offset(offset.x, offset.y);
		}
	}

	@Override
	public void resizeTo(Rect newBounds) {
		
	}
	
}
