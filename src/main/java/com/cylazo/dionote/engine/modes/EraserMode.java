/*
 * Erases whole sprites along the finger's path. Each move event deletes every sprite under the
 * panned touch point and re-renders the stage when anything was removed. While this mode is
 * active, the view shows the fixed bitmap with the fluid bitmap on top, and the mode reports
 * isFixedBuffer as false.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.sprites.AbstractSprite;

import java.util.ArrayList;

public class EraserMode implements IModeState 
{
	/**
	 * Last touch position in view coordinates. A down event only records it, so erasing begins
	 * with the first move.
	 */
	private Point prevPoint = new Point();
	
	public void clearOffscreenBuffer(AbstractModeContext context) 
	{
		context.stage.getFixedStroke().eraseColor(Color.TRANSPARENT);		
	}

	public boolean isFixedBuffer(AbstractModeContext context) 
	{
		return false;
	}

	public void onActivate(AbstractModeContext context, boolean isActive) 
	{
		if(isActive)
		{
			// Activation empties the fixed bitmap and re-renders all sprites with the flag false.
			// Deactivation clears the fluid bitmap instead.
			context.stage.getFixedStroke().eraseColor(Color.TRANSPARENT);
			context.stage.renderSprites(false, true);
		}
		else
		{
			context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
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

	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) 
	{
		Point touchPoint = new Point((int)event.getX(), (int)event.getY());
		
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			Point fixedPoint = new Point();
			
			int diffx = touchPoint.x - prevPoint.x;
			int diffy = touchPoint.y - prevPoint.y;

			// Interpolate intermediate points so fast drags still hit sprites in between
			int div =  ( Math.abs(diffx) + Math.abs(diffy) ) / 3;
			
			// The step count is a third of the Manhattan distance. For example, a move from (0,0)
			// to (9,0) gives div 3, visiting x = 6 and x = 3 before the real point at 9. Moves
			// shorter than 6 pixels in total add no extra points.
			for(int p = 1; p < div; ++p)
			{
				fixedPoint.x = touchPoint.x - (int)( (double)diffx * p / div );
				fixedPoint.y = touchPoint.y - (int)( (double)diffy * p / div );	
				
				onTouchMove(context, fixedPoint);
			}
			
			onTouchMove(context, touchPoint);
		}
		
		prevPoint = touchPoint;
		
		return true;
	}
	
	protected void onTouchMove(AbstractModeContext context, Point touchPoint)
	{
		Point absoluteTouchPoint = context.stage.getPannedPoint(touchPoint);
		
		ArrayList<AbstractSprite> listOfHitted = context.stage.deleteFromPosition(absoluteTouchPoint);
		
		if(listOfHitted.size() != 0)
		{
			context.stage.renderSprites(false, true);
		}
	}
}
