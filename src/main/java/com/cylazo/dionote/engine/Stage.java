/*
 * Builds and drives the drawing surface for a mode context. createStage allocates two transparent
 * ARGB bitmaps the size of the configured canvas, fixedStroke and fluidStroke, plus one Canvas
 * that setBitmap points at either of them. The render methods draw sprites into fluidStroke,
 * clipped to a dirty rectangle, and then ask the context to repaint that area shifted by the
 * current pan. The sprite list and the undo and redo stacks live in fields inherited from
 * AbstractStage and start empty here.
 */
package com.cylazo.dionote.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.sprites.AbstractSprite;

import java.util.ArrayList;
import java.util.Stack;

public class Stage extends AbstractStage
{
	public static Stage createStage(AbstractModeContext context)
	{
		Stage thisStage = new Stage();
		
		thisStage.renderer = new Canvas();
		
		thisStage.fixedStroke = 
			Bitmap.createBitmap(Setting.getInstance().getCanvasWidth(), 
								Setting.getInstance().getCanvasHeight(), Bitmap.Config.ARGB_8888);
		thisStage.fluidStroke = 
			Bitmap.createBitmap(Setting.getInstance().getCanvasWidth(), 
								Setting.getInstance().getCanvasHeight(), Bitmap.Config.ARGB_8888);
		
		thisStage.renderer.setBitmap(thisStage.fixedStroke);
		// SRC mode replaces every pixel, alpha included, so each bitmap starts fully transparent
		// instead of being blended over.
		thisStage.renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		thisStage.renderer.setBitmap(thisStage.fluidStroke);
		thisStage.renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		
		thisStage.listOfSprites = new ArrayList<>();
		
		thisStage.listOfUndos = new Stack<>();
		thisStage.listOfRedos = new Stack<>();
		
		thisStage.context = context;
		
		thisStage.setPanning(new Point(0, 0));
		
		return thisStage;		
	}
	
	@Override
	public void preRender(Canvas renderer)
	{	
	}

	@Override
	public void renderSprite(AbstractSprite affectedSprite, Rect refreshRect)
	{
		renderer.setBitmap(fluidStroke);
		// The single renderer is shared by both bitmaps, so save/restore keeps this clip from
		// affecting later draws on either of them.
		renderer.save();
		renderer.clipRect(refreshRect);

		fillTransparentColor();
		
		affectedSprite.render(renderer, refreshRect);
		
		renderer.restore();
		
		context.invalidate(getPannedRect(affectedSprite.getBounds()));
	}
	
	@Override
	public void renderSprites(boolean refresh)
	{
		// The overload's first argument comes from the active mode: pen and fill modes report
		// true, the eraser reports false.
		renderSprites(context.isFixedBuffer(), true);		
	}
	
	@Override
	public void renderSprites(Rect refreshRect)
	{
		renderer.setBitmap(fluidStroke);
		renderer.save();
		renderer.clipRect(refreshRect);
		
		fillTransparentColor();
		
		for(AbstractSprite sp : listOfSprites)
		{
			sp.render(renderer, refreshRect);
		}
		
		renderer.restore();
		
		context.invalidate(getPannedRect(refreshRect));
	}
}
