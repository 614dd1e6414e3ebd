/*
 * Strategy that holds a sprite's selection state behind select, deselect and isSelected.
 */
package com.cylazo.dionote.engine.sprites;

public interface ISelectable {
	void select();
	void deselect();
	boolean isSelected();
}
