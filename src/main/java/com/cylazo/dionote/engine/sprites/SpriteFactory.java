/*
 * Builds stroke and text sprites with pixel-based hit testing, a dragging behavior for each type
 * and SpriteSelecting for selection. Behaviors are installed before any content is set. Stroke
 * sprites start with a single point at the origin, and text sprites are laid out from the given
 * text right away.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Editable;
import android.text.Layout;

public class SpriteFactory implements ISpriteFactory {

	@Override
	public StrokeSprite createStrokeSprite(StrokeSprite.Type type, int width, int color) {
		StrokeSprite sprite = new StrokeSprite();

		IHittable ht = new PixelBasedHitTesting(sprite);
		IDraggable dr = new StrokeBasedDragging(sprite);
		ISelectable se = new SpriteSelecting();
		sprite.setBehavior(ht, dr, se);

		sprite.setType(type);
		sprite.setWidth(width);
		sprite.setColor(color);

		sprite.addPoint(new Point(0, 0), 0);

		return sprite;
	}

	@Override
	public ImageSprite createImageSprite(Bitmap image) {
		return null;
	}

	@Override
	public TextSprite createTextSprite(int width, int height,
			Layout.Alignment alignment, Editable text) {
		TextSprite sprite = new TextSprite();
		IHittable ht = new PixelBasedHitTesting(sprite);
		IDraggable dr = new TextBasedDragging(sprite);
		ISelectable se = new SpriteSelecting();
		sprite.setBehavior(ht, dr, se);
		sprite.intializeText(text, width, height, alignment);

		return sprite;
	}

}
