/*
 * Dragging that does nothing, so a sprite using it keeps its place and size.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public class DisabledDragging implements IDraggable {

	@Override
	public void moveBy(Point offset) {

	}

	@Override
	public void resizeTo(Rect newBounds) {

	}

}
