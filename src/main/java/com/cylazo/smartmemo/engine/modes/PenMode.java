/*
 * Draws ink strokes with the finger. On touch down it makes a stroke sprite whose type, width and
 * color come from Setting and adds it to the stage. Moves feed every sampled point into it,
 * including batched history, and redraw only the merged dirty area. On touch up the stroke is
 * ended, the fluid buffer is cleared and the stroke is drawn again, and the text layer is rebuilt.
 * currentStroke carries the gesture from down to up.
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
 * The Class PenMode.
 */
public class PenMode implements IModeState 
{
	/**
	 * Stroke of the gesture in progress, or null when none is active or the start point was
	 * rejected.
	 */
	private StrokeSprite currentStroke;

	@Override
	public void clearOffscreenBuffer(AbstractModeContext context) {
		// Only the fluid buffer is cleared, so finished strokes in the fixed buffer stay.
		context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
	}
	
	@Override
	public boolean isFixedBuffer(AbstractModeContext context) {
		return true;
	}
	
	@Override
	public void onActivate(AbstractModeContext context, boolean isActivated) {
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
		
		StrokeSprite.Type type = StrokeSprite.Type.WRITE;
		// Pen type 1 gives BLUR, 2 gives EMBOSS, and any other value keeps WRITE.
		if (Setting.getInstance().getPenType() == 1)
			type = StrokeSprite.Type.BLUR;
		else if (Setting.getInstance().getPenType() == 2)
			type = StrokeSprite.Type.EMBOSS;
		
		currentStroke = context.getFactory().createStrokeSprite(type, Setting.getInstance().getStrokeWidth(), Setting.getInstance().getStrokeColor());
		// When the start point is rejected, currentStroke stays null and the moves and up of this
		// gesture are ignored.
		if (currentStroke.isMovedBoundsValid(realPoint) == false)
		{
			currentStroke      = null;
		} 
		else
		{
			context.stage.addSprite(this.currentStroke, realPoint, true);
		
			// refresh a small area around the touch point
			Rect rtTemp = new Rect(realPoint.x-10, realPoint.y-10, realPoint.x+10, realPoint.y+10);
			// The rect is built from the panned touch point, where the stroke starts, 10 pixels
			// on each side. A point (50,80) gives (40,70,60,90).
			context.stage.renderSprite(this.currentStroke, rtTemp);
		}
	}

	@Override
	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event)
	{
		Point touch_point	= new Point((int)event.getX(), (int)event.getY());

		// Unlike the eraser, cancel is also handled here. Any action not listed is ignored, and
		// true is always returned.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				onTouchDown(context, touch_point, event.getEventTime());
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				onTouchMove(context, event, touch_point);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				onTouchUp(context, event, touch_point);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				OnTouchCancel(context);
				break;
			}				
		}
		return true;
	}
	
	protected void OnTouchCancel(AbstractModeContext context)
	{
		// The fluid buffer is cleared and redrawn, but currentStroke is left as it is.
		clearOffscreenBuffer(context);
		context.invalidate();
	}
	
	protected void onTouchMove(AbstractModeContext context, MotionEvent event, Point point)
	{
	    if (currentStroke != null)
	    {
	        Rect bounds = null;
	        Point realPoint = context.stage.getPannedPoint(point);

	        int nHistorySize = event.getHistorySize();
	        

	        // Android batches several samples into one move event. Adding them oldest first, then
	        // the current one, keeps the stroke's path complete. Each returned dirty rect is
	        // merged with union, so one renderSprite call covers all of them.
	        for (int i = 0; i < nHistorySize; i++) {
	        	// Reuses the Point that onTouchEvent created for this event, so changing it
	        	// affects nothing outside this call.
	        	point.set((int)event.getHistoricalX(i), (int)event.getHistoricalY(i));
	        	realPoint = context.stage.getPannedPoint(point);
	        	
	        	if(bounds == null)
	        		bounds = currentStroke.addPoint(realPoint, event.getHistoricalEventTime(i));
	        	else
	        		bounds.union(currentStroke.addPoint(realPoint, event.getHistoricalEventTime(i)));
	        }
	        
	        point.set((int)event.getX(), (int)event.getY());
	    	realPoint = context.stage.getPannedPoint(point);
	    	if(bounds == null)
    			bounds = currentStroke.addPoint(realPoint, event.getEventTime());
        	else
        		bounds.union(currentStroke.addPoint(realPoint, event.getEventTime()));
	    	
	    	context.stage.renderSprite(currentStroke, bounds);
	    }
	}
	
	protected void onTouchUp(AbstractModeContext context, MotionEvent event, Point point)
	{
		if (currentStroke != null) 
		{
			Rect bounds = null;
	        Point realPoint = context.stage.getPannedPoint(point);

	        int nHistorySize = event.getHistorySize();
	        
	        // Adds the last batched samples the same way onTouchMove does, so no points are lost
	        // at the end of the stroke.
	        for (int i = 0; i < nHistorySize; i++) {
	        	point.set((int)event.getHistoricalX(i), (int)event.getHistoricalY(i));
	        	realPoint = context.stage.getPannedPoint(point);
	        	
	        	if(bounds == null)
	        		bounds = currentStroke.addPoint(realPoint, event.getHistoricalEventTime(i));
	        	else
	        		bounds.union(currentStroke.addPoint(realPoint, event.getHistoricalEventTime(i)));
	        }
	        
	        point.set((int)event.getX(), (int)event.getY());
	    	realPoint = context.stage.getPannedPoint(point);
	    	// With no history, bounds stays null and the last point's dirty rect is dropped;
	    	// bounds is not used after this.
	    	if(bounds == null)
    			currentStroke.addPoint(realPoint, event.getEventTime());
        	else
        		bounds.union(currentStroke.addPoint(realPoint, event.getEventTime()));			

            // the stroke draw on to the canvas with persistence to back-buffer
            // and erase a current stroke on front-buffer ( it's very important...)
            currentStroke.endStroke();
            // Clearing the fluid buffer first removes the live copy of the stroke before the next
            // call draws it again.
            clearOffscreenBuffer(context);
            
            context.stage.renderSprite(currentStroke, true, false);
            // Rebuilds only the text layer and invalidates the stroke's whole bounds.
            context.stage.renderSprites(currentStroke.getBounds());
            
            
			// Clearing the reference ends the gesture; a new stroke needs a new touch down.
			currentStroke = null;
		}
	}
}
