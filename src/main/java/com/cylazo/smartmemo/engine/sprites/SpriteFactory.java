/*
 * Builds image, stroke and text sprites by giving each new sprite a hit-testing, a dragging and a
 * selecting behavior, then setting its content. Images get bounds-based hits and normal selection.
 * Strokes get stroke dragging but disabled hit testing and selecting. Text gets pixel-based hits,
 * text dragging and normal selection. Every method attaches the behaviors before it sets the
 * sprite's content.
 */
package com.cylazo.smartmemo.engine.sprites;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Editable;
import android.text.Layout;

import com.cylazo.dionote.engine.sprites.BoundBasedHitTesting;
import com.cylazo.dionote.engine.sprites.DisabledHitTesting;
import com.cylazo.dionote.engine.sprites.DisabledSelecting;
import com.cylazo.dionote.engine.sprites.IDraggable;
import com.cylazo.dionote.engine.sprites.IHittable;
import com.cylazo.dionote.engine.sprites.ISelectable;
import com.cylazo.dionote.engine.sprites.ISpriteFactory;
import com.cylazo.dionote.engine.sprites.ImageBasedDragging;
import com.cylazo.dionote.engine.sprites.ImageSprite;
import com.cylazo.dionote.engine.sprites.PixelBasedHitTesting;
import com.cylazo.dionote.engine.sprites.SpriteSelecting;
import com.cylazo.dionote.engine.sprites.StrokeBasedDragging;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextBasedDragging;
import com.cylazo.dionote.engine.sprites.TextSprite;

public class SpriteFactory implements ISpriteFactory {
	@Override
	public ImageSprite createImageSprite(Bitmap b) {
		ImageSprite image = new ImageSprite();

		// Images are hit-tested against their bounds and dragged by the image-based behavior.
		IHittable hitBehavior = new BoundBasedHitTesting(image);
		IDraggable dragBehavior = new ImageBasedDragging(image);
		ISelectable selectBehavior = new SpriteSelecting();
		image.setBehavior(hitBehavior, dragBehavior, selectBehavior);
		image.intializeImage(b);

		return image;
	}

	@Override
	public StrokeSprite createStrokeSprite(StrokeSprite.Type type, int width, int color) {
		StrokeSprite strokeSprite = new StrokeSprite();

		// Disabled hit testing and selecting leave strokes unpickable through these behaviors,
		// though they can still be dragged.
		IHittable hitBehavior = new DisabledHitTesting();
		IDraggable dragBehavior = new StrokeBasedDragging(strokeSprite);
		ISelectable selectBehavior = new DisabledSelecting();
		strokeSprite.setBehavior(hitBehavior, dragBehavior, selectBehavior);

		strokeSprite.setType(type);
		strokeSprite.setWidth(width);
		strokeSprite.setColor(color);

		// The first point.
		strokeSprite.addPoint(new Point(0, 0), 0L);

		return strokeSprite;
	}

	@Override
	public TextSprite createTextSprite(int width, int height, Layout.Alignment align,
			Editable text) {
		TextSprite textSprite = new TextSprite();

		// Text is hit-tested by pixels instead of by its bounds, unlike images.
		IHittable hitBehavior = new PixelBasedHitTesting(textSprite);
		IDraggable dragBehavior = new TextBasedDragging(textSprite);
		ISelectable selectBehavior = new SpriteSelecting();
		textSprite.setBehavior(hitBehavior, dragBehavior, selectBehavior);

		// TextMode.insertText passes the edit box's width, height, alignment and its copy of the
		// text with underline spans removed.
		textSprite.intializeText(text, width, height, align);

		return textSprite;
	}
}
