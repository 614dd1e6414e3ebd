/*
 * Behaviour of one editing mode, where every call receives the owning context. onPreUndo runs just
 * before the stage undoes or redoes, and also after selected sprites are deleted.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface IModeState 
{
	void clearOffscreenBuffer(AbstractModeContext context);
	boolean isFixedBuffer(AbstractModeContext context);
	
	void onActivate(AbstractModeContext context, boolean isActive);
	
	void onDraw(AbstractModeContext context, Canvas onScreenCanvas);	
	void onPreUndo(AbstractModeContext context);
	boolean onTouchEvent(AbstractModeContext context, MotionEvent event);
}
