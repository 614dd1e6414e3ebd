/*
 * Selection that keeps the sprite's selection state; a new sprite starts unselected.
 */
package com.cylazo.dionote.engine.sprites;

public class SpriteSelecting implements ISelectable {

	private boolean selected = false;

	@Override
	public void select() {
		selected = true;
	}

	@Override
	public void deselect() {
		selected = false;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

}
