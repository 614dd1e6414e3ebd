/*
 * Switches a context to another mode state, such as pen or eraser.
 */
package com.cylazo.dionote.engine.modes;

public interface IModeTransition 
{
	void changeModeTo(IModeState changingMode);
}
