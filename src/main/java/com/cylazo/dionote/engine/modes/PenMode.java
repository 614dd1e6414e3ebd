/*
 * Draws one stroke per touch gesture. On down, a stroke sprite is created from the factory and
 * added to the stage at the panned point. Each move appends a timestamped point and redraws only
 * the returned dirty rectangle into the fluid bitmap. Up or cancel ends the stroke, clears the
 * fluid bitmap and renders the finished stroke. The type, width and colour getters are the hooks
 * FillMode overrides, and the view shows the fixed bitmap with the fluid one on top.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.sprites.StrokeSprite;

public class PenMode implements IModeState
{
	/**
	 * The stroke being drawn. It is null when the down point was rejected, which makes later moves
	 * and the up event do nothing.
	 */
	private StrokeSprite currentStroke;
	
	public void clearOffscreenBuffer(AbstractModeContext context) 
	{
		context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
	}

	public boolean isFixedBuffer(AbstractModeContext context) 
	{
		return true;
	}

	public void onActivate(AbstractModeContext context, boolean isActive) 
	{
		if(isActive)
		{
			context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
			context.stage.renderSprites(true, true);
		}
	}

	public void onDraw(AbstractModeContext context, Canvas onScreenCanvas) 
	{
		Paint workPaint = new Paint();
				
		onScreenCanvas.drawBitmap(context.stage.getFixedStroke(), 0, 0, workPaint);		
		onScreenCanvas.drawBitmap(context.stage.getFluidStroke(), 0, 0, workPaint);		
	}

	public void onPreUndo(AbstractModeContext context) 
	{		
	}
	
	protected void onTouchDown(AbstractModeContext context, Point touchPoint, long eventTime)
	{
		Point absoluteTouchPoint = context.stage.getPannedPoint(touchPoint);

		currentStroke = context.getFactory().createStrokeSprite(getType(), getWidth(), getColor());
		
		// The point is checked before the sprite is added, so a rejected down leaves the stage
		// unchanged.
		if(!currentStroke.isMovedBoundsValid(absoluteTouchPoint))
		{
			currentStroke = null;
		}
		else
		{
			context.stage.addSprite(currentStroke, absoluteTouchPoint, true);
			context.stage.renderSprite(currentStroke, true, false);
		}
	}

	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) 
	{
		Point touchPoint = new Point((int)event.getX(), (int)event.getY());
		
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			onTouchDown(context, touchPoint, event.getEventTime());
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(context, touchPoint, event.getEventTime());
			break;
		case MotionEvent.ACTION_UP:
		// Cancel is handled like up, so an interrupted gesture still keeps its stroke.
		case MotionEvent.ACTION_CANCEL:
			onTouchUp(context, touchPoint, event.getEventTime());
			break;
		}

		return true;
	}
	
	private void OnTouchCancel(AbstractModeContext context)
	{	
		clearOffscreenBuffer(context);
		
		context.invalidate();
	}
	
	protected void onTouchMove(AbstractModeContext context, Point touchPoint, long eventTime)
	{
		if(currentStroke != null)
		{					
			Point absoluteTouchPoint = context.stage.getPannedPoint(touchPoint);
			
			// The event time is stored with each point as its timestamp.
			Rect refreshRect = currentStroke.addPoint(absoluteTouchPoint, eventTime);
			context.stage.renderSprite(currentStroke, refreshRect);
		}		
	}

	protected void onTouchUp(AbstractModeContext context, Point touchPoint, long eventTime) 
	{
		if(currentStroke != null)
		{			
			currentStroke.endStroke();				
			
			// The fluid bitmap held the in-progress rendering, so it is cleared before the final
			// render.
			clearOffscreenBuffer(context);
			context.stage.renderSprite(currentStroke, true, false);
			
			context.invalidate();
		}
	}
	
	protected StrokeSprite.Type getType()
	{
		return StrokeSprite.Type.WRITE;
	}
	
	protected int getWidth() 
	{
		return Setting.getInstance().getStrokeWidth();
	}
	
	protected int getColor() 
	{
		return Setting.getInstance().getStrokeColor();
	}
	
	protected int getPenType()
	{
		return Setting.getInstance().getPenType();
	}
}
