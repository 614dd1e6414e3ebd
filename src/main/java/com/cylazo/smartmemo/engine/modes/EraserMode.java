/*
 * Erases ink by drawing a transparent stroke that follows the finger. The stroke uses the eraser
 * width from Setting and is added to the stage like any other stroke. Because the context reports
 * ERASER_MODE, Stage.renderSprite draws it straight into the fixed buffer, where it clears
 * finished ink. currentStroke carries state from touch down through move to up.
 */
package com.cylazo.smartmemo.engine.modes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.modes.IModeState;
import com.cylazo.dionote.engine.sprites.StrokeSprite;

/**
 * The Class EraserMode.
 */
public class EraserMode implements IModeState
{
	/**
	 * Stroke being drawn during a gesture, or null when no gesture is active or the start point
	 * was rejected.
	 */
	private StrokeSprite currentStroke;

	@Override
	public void clearOffscreenBuffer(AbstractModeContext context) {
		// Clears only the fluid buffer, so finished ink in the fixed buffer stays.
		context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
	}
	
	@Override
	public boolean isFixedBuffer(AbstractModeContext context) {
		return true;
	}


	@Override
	public void onActivate(AbstractModeContext context, boolean isActivated)
	{
	}

	@Override
	public void onDraw(AbstractModeContext context, Canvas canvas)
	{
		context.stage.preRender(canvas);      
	    Paint workPaint  = new Paint();
	    canvas.drawBitmap(context.stage.getFixedStroke(), 0, 0, workPaint);
	    canvas.drawBitmap(context.stage.getFluidStroke(), 0, 0, workPaint);
	}
	
	@Override
	public void onPreUndo(AbstractModeContext context)
	{
	}

	protected void onTouchDown(AbstractModeContext context, Point point, long when)
	{
		Point realPoint = context.stage.getPannedPoint(point);
		
		// A transparent color is what lets the stroke erase when it is drawn into the fixed
		// buffer.
		currentStroke = context.getFactory().createStrokeSprite(StrokeSprite.Type.WRITE, Setting.getInstance().getEraseWidth(), Color.TRANSPARENT);
		
		// When the stroke rejects the start point, currentStroke stays null, so later move and up
		// events of this gesture do nothing.
		if (currentStroke.isMovedBoundsValid(realPoint) == false)
		{
			currentStroke      = null;
		} 
		else
		{
		
			context.stage.addSprite(this.currentStroke, realPoint, true);
		
			// draw with no persistance.
			context.stage.renderSprite(this.currentStroke, true, false);		
		}
	}

	@Override
	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event)
	{
		Point touch_point	= new Point((int)event.getX(), (int)event.getY());
		long when	= event.getEventTime();
		
		// Only down, move and up are handled, and any other action is ignored. True is always
		// returned, so the event counts as consumed.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				onTouchDown(context, touch_point, when);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				onTouchMove(context, touch_point, when);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				onTouchUp(context, touch_point, when);
				break;
			}
		}
		return true;
	}

	protected void onTouchMove(AbstractModeContext context, Point point, long when)
	{
	    if (currentStroke != null)
	    {
	        Rect bounds = null;
	
	        Point realPoint = context.stage.getPannedPoint(point);
	        // Only the newest sample is added, and batched historical samples of the move are not
	        // read. The dirty rect returned for this point is all that gets redrawn.
	        bounds = currentStroke.addPoint(realPoint, when);
	        context.stage.renderSprite(currentStroke, bounds);
	    }
	}
	
	protected void onTouchUp(AbstractModeContext context, Point point, long when)
	{
		if (currentStroke != null) 
		{
			// The up event's own point is not added before the stroke is ended.
			currentStroke.endStroke();
			// Invalidates the whole view once the stroke is finished.
			context.invalidate();
			currentStroke = null;
		}
	}
}
