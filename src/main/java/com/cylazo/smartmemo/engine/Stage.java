/*
 * Keeps a memo's sprites and draws them into two full-canvas ARGB bitmaps that share one Canvas,
 * renderer. fixedStroke holds finished strokes and fluidStroke holds text and selected images.
 * renderer draws into either buffer by swapping its bitmap, and the view stacks image sprites,
 * then fixedStroke, then fluidStroke. renderSprite patches one dirty area, while the renderSprites
 * overloads clear and rebuild whole buffers. The mode held in context decides whether a stroke
 * lands in the fixed or the fluid buffer.
 */
package com.cylazo.smartmemo.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.ImageSprite;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;
import com.cylazo.smartmemo.engine.modes.ModeContext;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The Class Stage.
 */
public class Stage extends AbstractStage {

    /**
     * Its CLEAR transfer mode makes any shape drawn with it reset the covered pixels to fully
     * transparent, which is how renderSprite wipes a dirty area.
     */
    Paint delPaint;

    
    /**
     * Both buffers take their size from Setting when the stage is built, so a later change to
     * those settings does not resize an existing stage.
     */
    public static Stage createStage(AbstractModeContext context) {
        Stage createdStage     = new Stage();
        // One Canvas serves both buffers, so every drawing method must call setBitmap on the
        // target buffer before it draws.
        createdStage.renderer      = new Canvas();
        
        createdStage.fixedStroke = Bitmap.createBitmap(Setting.getInstance().getCanvasWidth(), Setting.getInstance().getCanvasHeight(), Bitmap.Config.ARGB_8888);
        createdStage.renderer.setBitmap(createdStage.fixedStroke);
        // SRC mode writes the transparent color over the pixels instead of blending it, which
        // leaves the new buffer fully cleared.
        createdStage.renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        
        createdStage.fluidStroke = Bitmap.createBitmap(Setting.getInstance().getCanvasWidth(), Setting.getInstance().getCanvasHeight(), Bitmap.Config.ARGB_8888);
        createdStage.renderer.setBitmap(createdStage.fluidStroke);
        createdStage.renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        
        createdStage.listOfSprites   = new ArrayList<AbstractSprite>();
        createdStage.listOfUndos   = new Stack<>();
        createdStage.listOfRedos   = new Stack<>();
        
        // set the mode context to the stage to operate mode of its context().
        createdStage.context               = context;
        
        createdStage.delPaint = new Paint();
        createdStage.delPaint.setColor(Color.TRANSPARENT);            // 0x00000000 : aRGB color -> full transparent
        createdStage.delPaint.setStyle(Paint.Style.FILL);
        createdStage.delPaint.setXfermode(new PorterDuffXfermode( android.graphics.PorterDuff.Mode.CLEAR ));

        // Starts with no panning, so at first stage coordinates equal view coordinates.
        createdStage.setPanning(new Point(0, 0));
        
        return createdStage;
    }
    
	/**
	 * Image sprites are kept in neither buffer and are painted straight onto the view canvas each
	 * frame. Selected ones are skipped because renderSprites paints them into the fluid buffer.
	 */
	@Override
	public void preRender(Canvas canvas)
	{
		//
		// Render the Image Elements
		//
		for (ImageSprite sprite : getImageSprites(false))
		{
			// not draw selected objects( only allowed ImageSprite )
			if (sprite.isSelected())
				continue;

			sprite.render(canvas, canvas.getClipBounds());
		}
	}
	
    @Override
    public void renderSprite(AbstractSprite sprite, Rect refreshRect) {
        renderer.setBitmap(fluidStroke);
        
        // clear the dirty rect area.
        renderer.save();
        // The clip limits the wipe below to the part of the sprite bounds inside refreshRect. For
        // bounds (0,0,300,300) and refreshRect (100,100,120,120), only that 20x20 square is
        // cleared.
        renderer.clipRect(refreshRect);
        
        // refresh a dirty area
        renderer.drawRect(sprite.getBounds(), delPaint);
        
        // in eraser mode the stroke is drawn straight into the fixed buffer
        if (context.getMode() == ModeContext.ERASER_MODE) {
            // Restoring before the bitmap swap and saving again afterwards keeps save and restore
            // paired, so the single restore further down balances either path. The eraser's
            // transparent stroke then overwrites pixels of finished ink in the fixed buffer.
            renderer.restore();
            renderer.setBitmap(fixedStroke);
            renderer.save();
            renderer.clipRect(refreshRect);
        }

        // Only stroke sprites are drawn here; for other sprite types this call just wipes the
        // area.
        if (sprite instanceof StrokeSprite) {
            
            sprite.render(renderer, refreshRect);
        }
        renderer.restore();
        
        // draw the text sprites
        {
        	// Text is redrawn into the fluid buffer each time because the wipe may have cleared
        	// text that overlaps the dirty area.
        	renderer.setBitmap(fluidStroke);
            for (AbstractSprite s : this.getSprites())
            {
            	if (s instanceof TextSprite)
            	{
					context.stage.renderSprite(s, false, false);
            	}
            }
        }
        
        
        // The whole sprite bounds, shifted by the panning offset, are invalidated rather than only
        // refreshRect.
        context.invalidate(getPannedRect(sprite.getBounds()));
    }

    @Override
    public void renderSprites(boolean isAll) {
        if (isAll) {
	        // A full rebuild clears the fixed buffer and draws every stroke into it again, for
	        // example after an undo has changed the stroke list.
	        renderer.setBitmap(fixedStroke);
	        fillTransparentColor();
	        for (StrokeSprite sprite : getStrokeSprites(false))
	            renderSprite(sprite, true, false);
        }
        // The fluid buffer is always cleared and rebuilt with selected images and all text,
        // whatever isAll is.
        renderer.setBitmap(fluidStroke);
        fillTransparentColor();
        
        for (ImageSprite sprite : getImageSprites(false)) 
        	if(sprite.isSelected()) renderSprite(sprite, false, false);

        // render the text sprites
        for (TextSprite sprite : getTextSprites(false)) 
			context.stage.renderSprite(sprite, false, false);
        
        // Invalidates the whole view because both buffers may have changed.
        context.invalidate();
    }

    /**
     * Lighter path that leaves the fixed buffer alone and rebuilds only the fluid buffer: selected
     * images and text.
     */
    @Override
    public void renderSprites(Rect refreshRect) {
        // render selected images and text sprites into fluid buffer

        renderer.setBitmap(fluidStroke);
        fillTransparentColor();

        for (ImageSprite sprite : getImageSprites(false)) 
        	if(sprite.isSelected()) renderSprite(sprite, false, false);

        for (TextSprite sprite : getTextSprites(false)) {
        	renderSprite(sprite, false, false);
		}

        context.invalidate(getPannedRect(refreshRect));
    }
}
