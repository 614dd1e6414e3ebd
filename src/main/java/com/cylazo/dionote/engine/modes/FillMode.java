/*
 * Fill variant of the pen: all touch handling is inherited, and only the stroke type, width and
 * colour come from the fill settings.
 */
package com.cylazo.dionote.engine.modes;

import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.sprites.StrokeSprite;

public class FillMode extends PenMode implements IModeState
{	
	@Override
	protected StrokeSprite.Type getType()
	{
		return StrokeSprite.Type.FILL;
	}
	
	@Override
	protected int getWidth() 
	{
		return Setting.getInstance().getFillWidth();
	}
	
	@Override
	protected int getColor() 
	{
		return Setting.getInstance().getFillColor();
	}
}
