/*
 * Drawing contract: render into a canvas for a refresh rectangle, give an offscreen bitmap,
 * compute bounds and switch visibility.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public interface IRenderable {
	Rect render(Canvas canvas);
	Rect render(Canvas canvas, Rect refreshRect);
	Bitmap renderOffscreen();
	Rect computeBounds();
	boolean isVisible();
	void setVisible(boolean isVisible);
}
