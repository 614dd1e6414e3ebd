/*
 * Selection mode that also shows a trash button below the bottom-right corner of each non-stroke
 * sprite. Tapping a button deletes that one sprite. It records the undo count when it is
 * activated. A touch whose raw x and y are both negative rolls back every undo entry pushed since
 * then. Any other touch falls through to SelectMode's handling.
 */
package com.cylazo.smartmemo.engine.modes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.StrokeSprite;

public class DeleteMode extends SelectMode
{
	private static final int	DELETE_BUTTON_WIDTH = 52;
	private static final int	DELETE_BUTTON_HEIGHT = 55;

    /**
     * Undo count recorded by onActivate, used as the point cancelAllEvents rolls back to.
     */
    protected int countOfUndos;

    protected Bitmap trashImage = null;
    
    /**
     * The button starts where the sprite's bounds end at the bottom and is right-aligned with
     * them. For bounds (100,20,200,100) it is (148,100,200,155). Both drawing and hit testing use
     * this rect, so they always agree.
     */
    protected Rect calculateDecoratorRect(AbstractSprite sprite)
    {
        Rect decoratedRect = new Rect(sprite.getBounds());

        decoratedRect.left = decoratedRect.right - DELETE_BUTTON_WIDTH;
        decoratedRect.top = decoratedRect.bottom;
        decoratedRect.right = decoratedRect.left + DELETE_BUTTON_WIDTH;
        decoratedRect.bottom = decoratedRect.top + DELETE_BUTTON_HEIGHT;
        return decoratedRect;
    }
    
    
    
    public void setTrashBitmap(Bitmap bmp)
    {
    	trashImage = bmp;
    }
    
    /**
     * Setting the field to null after recycle keeps a second call from recycling the same bitmap
     * twice.
     */
    public void dispose()
    {
    	if (trashImage != null)
    	{
    		trashImage.recycle();
    		trashImage = null;
    	}
    }

    // Method that roll back for removing a selected sprite
    private void cancelAllEvents(AbstractModeContext context)
    {
        // Counts only the entries pushed while this mode was active. The loop bound is fixed
        // before undoing starts, and a count of zero or less undoes nothing.
        int pushedUndo = context.stage.getCountOfUndo() - countOfUndos;

        for(int i = 0; i < pushedUndo; ++i)
        	context.undo();
    }

    protected void decorateSprites(AbstractModeContext context, Canvas canvas)
    {
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        
        for(AbstractSprite sprite : context.stage.getSprites())
        {
            // Stroke sprites never get a button, so this mode cannot delete strokes one at a time.
            boolean isDrawable = sprite.isVisible() && !(sprite instanceof StrokeSprite);            
            
            if(isDrawable)
            {
            	// Without a trash bitmap, a plain white rectangle of the same size stands in for
            	// the button.
            	if (trashImage != null)
            	{
                    Rect rtTrash		= calculateDecoratorRect(sprite);
                    canvas.drawBitmap(trashImage, rtTrash.left, rtTrash.top, paint);
            	}
            	else
            		canvas.drawRect(calculateDecoratorRect(sprite), paint);            		
            }
        }
    }

    // Method that delete a selected sprite
    private void deleteSprite(AbstractModeContext context, AbstractSprite sprite)
    {
        // Clearing the old selection first makes deleteSelectedSprites remove only the sprite
        // selected on the next line.
        context.stage.deselectSprites();

        sprite.select();
        context.stage.deleteSelectedSprites();
        sprite.deselect();

        // An empty rect means onDraw draws no outline or control box until a new selection exists.
        this.selectionRect = new Rect();
    }

    private boolean isCancelEvent(Point point)
    {
        // Both coordinates must be negative. A point such as (-1, 5) counts as a normal touch.
        return ((point.x < 0) && (point.y < 0));
    }

    @Override
    public void onActivate(AbstractModeContext context, boolean isActivated)
    {
        super.onActivate(context, isActivated);
       
        // The undo count is recorded only when the mode turns on, not when it turns off.
        if(isActivated)
        	countOfUndos = context.stage.getCountOfUndo();
    }

    @Override
    public void onDraw(AbstractModeContext context, Canvas canvas)
    {
    	// Same layer order as the other modes, image sprites, then fixed buffer, then fluid
    	// buffer. Buttons and the selection outline are drawn last so they sit on top.
    	context.stage.preRender(canvas);
        Paint paint = new Paint();

        canvas.drawBitmap(context.stage.getFixedStroke(), 0, 0, paint);
        canvas.drawBitmap(context.stage.getFluidStroke(), 0, 0, paint);

        decorateSprites(context, canvas);
        selectionRect = context.stage.getRectOfSelectedSprite();

        if (!selectionRect.isEmpty())
        {
            drawOutline(canvas, paint);
            drawControlBox(canvas, paint);
        }
    }

    @Override
    protected void onTouchDown(AbstractModeContext context, Point point)
    {
        // Buttons are hit-tested in panned stage coordinates, while the cancel test uses the raw
        // touch point.
        Point absolutePoint = context.stage.getPannedPoint(point);
        
        if(!isCancelEvent(point)) {
            // Sprites are checked in list order and only the first button that contains the point
            // is handled; hidden sprites show no button, so they have none to hit.
            for(AbstractSprite sprite : context.stage.getSprites())
            {
            	if (sprite.isVisible() && !(sprite instanceof StrokeSprite)) {
	                Rect decoratedRect = calculateDecoratorRect(sprite);
	
	                if(decoratedRect.contains(absolutePoint.x, absolutePoint.y)) {
	                    deleteSprite(context, sprite);
	
	                    // Passing false rebuilds only the fluid buffer, because a deletion here
	                    // never removes a stroke from the fixed buffer.
	                    context.stage.renderSprites(false);
	                    context.invalidate();
	                    return;
	                }
            	}
            }
            super.onTouchDown(context, point);
        }
        else 
        {
            // Undo may bring back strokes as well as other sprites, so both buffers are rebuilt
            // afterwards.
            cancelAllEvents(context);
            context.stage.renderSprites(true);
            context.invalidate();
        }
    }
}
