/*
 * Holds the active mode state, the view, the sprite factory and the text editor for one drawing
 * surface, and forwards each IMode call to the current IModeState, passing itself so the state can
 * reach the stage and the view. Undo, redo and their queries go to the stage, and the mode's
 * onPreUndo runs first. It also renders thumbnails into new RGB_565 bitmaps by scaling a canvas,
 * drawing the background and then the mode's own onDraw. Subclasses must set stage and currentMode
 * first, because the forwarding methods dereference them unchecked.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AndroidRuntimeException;
import android.view.MotionEvent;
import android.view.View;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.IBackgroundDrawable;
import com.cylazo.dionote.engine.ITextEditable;
import com.cylazo.dionote.engine.sprites.ISpriteFactory;

public abstract class AbstractModeContext implements IMode, IModeTransition
{
	protected IModeState currentMode;
	protected View currentView;
	protected ISpriteFactory currentFactory;
	protected ITextEditable currentEdit;
	
	public AbstractStage stage;
	
	/**
	 * The old state is deactivated before the field changes and the new one activated after it,
	 * because onActivate always acts on currentMode. Passing the state that is already active does
	 * nothing.
	 */
	public void changeModeTo(IModeState changingMode) 
	{
		if(currentMode != changingMode)
		{
			onActivate(false);
			currentMode = changingMode;
			onActivate(true);	
		}
	}

	public void clearOffscreenBuffer() 
	{
		currentMode.clearOffscreenBuffer(this);
	}

	public ITextEditable getEdit()
	{
		return currentEdit;
	}
	
	public ISpriteFactory getFactory()
	{
		return currentFactory;
	}
	
	public IModeState getMode()
	{
		return currentMode;
	}

	public View getParent()
	{
		return currentView;
	}

	public Bitmap getThumbnail(IBackgroundDrawable background, int width, int height) 
	{    	
    	Canvas offscreenCanvas = new Canvas();    	
	    // The whole stage is scaled to the requested size. For example, an 800x1280 stage in a
	    // 200x320 thumbnail gives sx = sy = 0.25. When the two ratios differ, the aspect ratio is
	    // not kept.
	    float sx = (float)width / (float)stage.getWidth();
	    float sy = (float)height / (float)stage.getHeight();
	    Bitmap thumbnailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

	    offscreenCanvas.setBitmap(thumbnailBitmap);
	    offscreenCanvas.save();
	    offscreenCanvas.scale(sx, sy);
	    
	    background.drawBackground(offscreenCanvas);
		onDraw(offscreenCanvas);
		
		offscreenCanvas.restore();
		
		return thumbnailBitmap;
	}
	
	public Bitmap getThumbnailAroundSprites(IBackgroundDrawable background, int width, int height) 
	{ 	
		Canvas offscreenCanvas = new Canvas();
		
		Rect rectOfSprites = stage.getRectOfSprites();
		
		int diffOfWidth = width - rectOfSprites.width();
		int diffOfHeight = height - rectOfSprites.height();		
		
		if(rectOfSprites.width() < width)
		{
			// Both sides grow by half the shortfall and are clamped to the stage. If the clamp
			// leaves the area short, what is still missing is added on the free side. For example,
			// 20..120 widened to 200 becomes -30..170, clamps to 0..170, then the right side grows
			// by 30 to give 0..200.
			int halfDiffOfWidth = diffOfWidth / 2;
			
			rectOfSprites.left -= halfDiffOfWidth;
			rectOfSprites.right += halfDiffOfWidth;

			rectOfSprites.left = Math.max(0, rectOfSprites.left);
			rectOfSprites.right = Math.min(rectOfSprites.right, stage.getWidth());
			
			if(rectOfSprites.width() < width)
			{
				if(rectOfSprites.left == 0)
				{
					rectOfSprites.right += width - rectOfSprites.width();
				}
				else if(rectOfSprites.right == stage.getWidth())
				{
					rectOfSprites.left -= width - rectOfSprites.width();					
				}
				else
				{
					--rectOfSprites.left;
				}
			}
		}			
		
		if(rectOfSprites.height() < height)
		{		
			int halfDiffOfHeight = diffOfHeight / 2;
			
			rectOfSprites.top -= halfDiffOfHeight;
			rectOfSprites.bottom += halfDiffOfHeight;
			
			rectOfSprites.top = Math.max(0, rectOfSprites.top);
			rectOfSprites.bottom = Math.min(rectOfSprites.bottom, stage.getHeight());
			
			if(rectOfSprites.height() < height)
			{
				if(rectOfSprites.top == 0)
				{
					rectOfSprites.bottom += height - rectOfSprites.height();
				}
				else if(rectOfSprites.bottom >= stage.getHeight())
				{
					rectOfSprites.top -= height - rectOfSprites.height();
				}
				else
				{
					--rectOfSprites.top;
				}
			}
		}
		
		float sx = 1, sy = 1;
		
		int spriteWidth = rectOfSprites.width();
		int spriteHeight = rectOfSprites.height();
		
		// The width and height used for scaling leave out any part of the area that lies past the
		// stage's right or bottom edge.
		if(rectOfSprites.right > stage.getWidth())
		{
			spriteWidth -= (rectOfSprites.right - stage.getWidth());
		}
		if(rectOfSprites.bottom > stage.getHeight())
		{
			spriteHeight -= (rectOfSprites.bottom - stage.getHeight());
		}
		
		if(spriteWidth != width)
		{
			float bx = (float)width / (float)spriteWidth * (float)(stage.getWidth() - spriteWidth);
			// This reduces to sx = width / spriteWidth. For example, width 200, spriteWidth 400
			// and stage width 800 give bx = 200 and sx = 400 / 800 = 0.5.
			sx = (width + bx) / (float)stage.getWidth();
		}
		
		if(spriteHeight != height)
		{		
			float by = (float)height / (float)spriteHeight * (float)(stage.getHeight() - spriteHeight);
			sy = (height + by) / (float)stage.getHeight();
		}
		
		Bitmap thumbnailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		offscreenCanvas.setBitmap(thumbnailBitmap);
		offscreenCanvas.save();
		
		offscreenCanvas.scale(sx, sy);
		// The translation is applied in stage units after the scale, so the area's top-left maps
		// to the bitmap origin.
		offscreenCanvas.translate(-rectOfSprites.left, -rectOfSprites.top);
		
		background.drawBackground(offscreenCanvas);
		onDraw(offscreenCanvas);
		
		offscreenCanvas.restore();
		
		return thumbnailBitmap;
	}

	/**
	 * Any AndroidRuntimeException from the view, such as one raised by a call made off the view's
	 * thread, is swallowed, so the repaint request is simply dropped.
	 */
	public void invalidate()
	{
		try
		{
			currentView.invalidate();
		}
		catch(AndroidRuntimeException e)
		{
		}
	}

	public void invalidate(Rect refreshArea)
	{
		try
		{
			currentView.invalidate(refreshArea);
		}
		catch(AndroidRuntimeException e)
		{
		}
	}

	public boolean isFixedBuffer() 
	{
		return currentMode.isFixedBuffer(this);
	}

	public boolean isRedoable() 
	{
		return stage.isRedoable();
	}

	public boolean isUndoable() 
	{
		return stage.isUndoable();
	}

	public void onActivate(boolean isActive) 
	{
		currentMode.onActivate(this, isActive);
	}

	public void onDraw(Canvas renderer) 
	{
		currentMode.onDraw(this, renderer);
	}

	public boolean onTouchEvent(MotionEvent event) 
	{
		return currentMode.onTouchEvent(this, event);
	}

	public void redo() 
	{
		currentMode.onPreUndo(this);
		stage.redo();
	}

	public void undo() 
	{
		currentMode.onPreUndo(this);
		stage.undo();
	}
	
	/**
	 * Disposes the stage and drops every reference, so any later forwarding call would hit a null
	 * field. The GC request is only a hint.
	 */
	public void dispose()
	{
		if(stage != null)
		{			
			stage.dispose();			
		}
		
		stage = null;
		currentMode = null;
		currentFactory = null;
		currentEdit = null;
		
		System.gc();
	}
	
	public void recycle()
	{
		if(stage != null)
		{
			stage.recycle();
		}
		System.gc();
	}
}
