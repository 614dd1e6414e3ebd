/*
 * Strategy that shifts a sprite's own geometry and applies a new size.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public interface IDraggable {
	void moveBy(Point offset);
	void resizeTo(Rect newBounds);
}
