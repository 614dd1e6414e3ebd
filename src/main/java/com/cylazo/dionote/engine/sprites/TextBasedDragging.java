/*
 * Adapts a TextSprite to IDraggable: moving shifts its position in place, and resizing rebuilds
 * its layout at the new width and height, keeping text, position and alignment, without
 * re-registering for hit testing.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public class TextBasedDragging implements IDraggable {

	private TextSprite textSprite;

	public TextBasedDragging(TextSprite textSprite) {
		this.textSprite = textSprite;
	}

	@Override
	public void moveBy(final Point offset) {
		textSprite.spritePosition.offset(offset.x, offset.y);
	}

	@Override
	public void resizeTo(final Rect rect) {
		textSprite.modifyText(textSprite.getText(), textSprite.spritePosition, rect.width(),
				rect.height(), textSprite.getLayout().getAlignment(), false);
	}

}
