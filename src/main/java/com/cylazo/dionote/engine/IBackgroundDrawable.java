/*
 * Declares the single hook through which an object paints a background onto a given Canvas.
 */
package com.cylazo.dionote.engine;

import android.graphics.Canvas;

public interface IBackgroundDrawable {
	public void drawBackground(Canvas renderer);
}
