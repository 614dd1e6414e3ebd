/*
 * Creates the three sprite kinds with their behaviors wired: strokes from type, width and color,
 * images from a bitmap, and text from editable content with line length, height and alignment.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Layout;

public interface ISpriteFactory {
	StrokeSprite createStrokeSprite(StrokeSprite.Type type, int width, int color);
	ImageSprite createImageSprite(Bitmap image);
	TextSprite createTextSprite(int width, int height,
            Layout.Alignment alignment, Editable text);
}
