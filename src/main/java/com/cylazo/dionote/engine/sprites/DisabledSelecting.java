/*
 * Selection that ignores select and deselect and always reports unselected.
 */
package com.cylazo.dionote.engine.sprites;

public class DisabledSelecting implements ISelectable {

	@Override
	public void select() {

	}

	@Override
	public void deselect() {

	}

	@Override
	public boolean isSelected() {
		return false;
	}

}
