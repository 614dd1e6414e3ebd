/*
 * Operations a view calls on its mode context; each matches an IModeState method without the
 * context argument.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface IMode 
{
	void clearOffscreenBuffer();
	boolean isFixedBuffer();
	
	void onActivate(boolean isActive);
	
	void onDraw(Canvas renderer);
	boolean onTouchEvent(MotionEvent event);
}
