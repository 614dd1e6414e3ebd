/*
 * Concrete mode context that also keeps a clipboard of sprites. Copy and cut store references to
 * the stage's selected sprites. Paste builds fresh sprites through the factory, places the group's
 * top-left at the panned paste point, nudges it to stay inside the canvas, hands the sprites to
 * the stage and empties the clipboard. deepCopySprites builds new sprites the same way but does
 * not move them. The five mode states are static, so their fields, such as the pen's current
 * stroke, are shared by every ModeContext.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.cylazo.dionote.engine.ITextEditable;
import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.Stage;
import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.ISpriteFactory;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;

import java.util.ArrayList;

public class ModeContext extends AbstractModeContext implements IMode, IModeTransition
{
	public final static IModeState PEN_MODE = new PenMode();
	public final static IModeState ERASER_MODE = new EraserMode();
	public final static IModeState FILL_MODE = new FillMode();
	public final static IModeState TEXT_MODE = new TextMode();	
	public final static IModeState SELECT_MODE = new SelectMode();
	
	private ArrayList<AbstractSprite> clippedSprites;
	
	public ModeContext(View parent, ISpriteFactory factory)
	{
		// The mode is set before the stage is built. The parent view must implement ITextEditable,
		// or the cast throws ClassCastException.
		currentMode = PEN_MODE;
		stage = Stage.createStage(this);
		
		currentView = parent;
		currentFactory = factory;
		currentEdit = (ITextEditable)parent;
		
		clippedSprites = new ArrayList<AbstractSprite>();
	}
	
	public void setCurrentView(View view)
	{
		currentView = view;
		currentEdit = (ITextEditable)currentView;
	}

	public void clearClippedSprites()
	{
		clippedSprites.clear();
	}
	
	public void copySprites() 
	{
		// Only references are kept, so later changes to a selected sprite show up in what is
		// pasted.
		clippedSprites.clear();
		
		for(AbstractSprite sprite : stage.getSelectedSprites())
		{
			clippedSprites.add(sprite);
		}
	}

	public void cutSprites() 
	{
		clippedSprites.clear();
		
		for(AbstractSprite sprite : stage.getSelectedSprites())
		{
			clippedSprites.add(sprite);
		}
		
		deleteSprites();
	}
	
	public Rect getClippedBound()
	{
		Rect clippedBound = new Rect();
		
		// The loop starts from an empty Rect, which union replaces with the first sprite's bounds;
		// an empty clipboard yields an empty rect.
		for(AbstractSprite sprite: clippedSprites)
		{
			clippedBound.union(sprite.getBounds());
		}
		
		return clippedBound;
	}
	
	public Point getDistanceFromRect(Rect rect, AbstractSprite sprite)
	{
		// This uses computeBounds rather than getBounds to measure the sprite's offset from the
		// group's top-left.
		Rect spriteRect = sprite.computeBounds();
		
		return new Point(spriteRect.left - rect.left, 
						 spriteRect.top - rect.top);
	}

	/**
	 * Because the clipboard is cleared at the end, a second paste with no new copy or cut adds
	 * nothing.
	 */
	public void pasteSprites(Point point)
	{
		Point pastePoint = stage.getPannedPoint(point);
		
		pastePoint = correctPastedBound(pastePoint);		

		ArrayList<AbstractSprite> pastedSprites = new ArrayList<AbstractSprite>();

		for(AbstractSprite sprite : clippedSprites)
		{
			// Sprites that are neither strokes nor text are skipped.
			if(sprite instanceof StrokeSprite)
			{
				StrokeSprite strokeSprite = (StrokeSprite)sprite;	
				
				pastedSprites.add(pasteStrokeSprite(strokeSprite, pastePoint));				
			}
			else if(sprite instanceof TextSprite)
			{
				TextSprite textSprite = (TextSprite)sprite;								
				
				pastedSprites.add(pasteTextSprite(pastePoint, textSprite));
			}
		}
		
		stage.pasteSprites(pastedSprites);
		clippedSprites.clear();
		stage.renderSprites(true);
	}

	private Point correctPastedBound(Point pastePoint)
	{
		Point computedPoint = new Point(pastePoint);
		
		Rect clippedBound = getClippedBound();
		
		// The group's bounding box is moved so its top-left sits on the paste point, then the
		// point is shifted back so the box ends between 0 and the canvas size minus one. For
		// example, a 300-wide group pasted at x 600 on an 800-wide canvas has right edge 900, so x
		// becomes 600 - 101 = 499.
		clippedBound.offset(-clippedBound.left, -clippedBound.top);
		clippedBound.offset(computedPoint.x, computedPoint.y);
		
		if(clippedBound.left < 0)
		{
			computedPoint.x -= clippedBound.left;
		}
		if(clippedBound.right > Setting.getInstance().getCanvasWidth() - 1)
		{
			computedPoint.x -= clippedBound.right - (Setting.getInstance().getCanvasWidth() - 1);
		}
		if(clippedBound.top < 0)
		{
			computedPoint.y -= clippedBound.top;
		}
		if(clippedBound.bottom > Setting.getInstance().getCanvasHeight() - 1)
		{
			computedPoint.y -= clippedBound.bottom - (Setting.getInstance().getCanvasHeight() - 1);
		}
		
		return computedPoint;
	}
	
	public boolean hasClipped()
	{
		return !clippedSprites.isEmpty();
	}
	
	public void deleteSprites()
	{
		ArrayList<AbstractSprite> deletedSprites = stage.getSelectedSprites();
		stage.deleteSelectedSprites();
		
		// Here the mode hook runs after the deletion, and then everything is re-rendered. The
		// text mode's hook shows the sprite it was editing again, so the deleted ones are hidden
		// once more.
		currentMode.onPreUndo(this);
		for(AbstractSprite sprite : deletedSprites)
			sprite.setVisible(false);
		stage.renderSprites(true);
	}
	
	public boolean hasSelected()
	{
		return stage.getCountOfSelectedSprites() != 0;
	}
	
	private AbstractSprite pasteTextSprite(Point pastePoint, TextSprite sprite) 
	{
		TextSprite pastedSprite = currentFactory.createTextSprite(sprite.getBounds().width(), 
																  sprite.getBounds().height(), 
																  sprite.getLayout().getAlignment(),
																  sprite.getText());

		Point distance = getDistanceFromRect(getClippedBound(), sprite);

		Point modifiedPoint = new Point(pastePoint);
		modifiedPoint.offset(distance.x, distance.y);
		
		stage.addSprite(pastedSprite, modifiedPoint, false);
		
		return pastedSprite;
	}

	private AbstractSprite pasteStrokeSprite(StrokeSprite sprite, Point pastePoint) 
	{
		StrokeSprite pastedSprite = currentFactory.createStrokeSprite(sprite.getType(), sprite.getWidth(), sprite.getColor());
		
		Rect clipedbound = getClippedBound();
		// This is the offset from the clipboard group's top-left to the paste point. It is applied
		// to the sprite's origin and to every recorded point, so positions within the group are
		// kept.
		Point drawPoint = new Point(pastePoint.x - clipedbound.left, pastePoint.y - clipedbound.top);
		
		Point newOriginPoint = new Point(sprite.getBounds().left + drawPoint.x, sprite.getBounds().top + drawPoint.y);
		stage.addSprite(pastedSprite, newOriginPoint, false);
		
		// The path and point series are emptied after addSprite, so the stroke holds only the
		// shifted copies of the source points with their original timestamps.
		pastedSprite.strokePath.rewind();
		pastedSprite.strokeSeries.clear();

		for(int i = 0; i < sprite.strokeSeries.size(); ++i)
		{			
			Point drawnPoint = new Point(sprite.strokeSeries.get(i).point);
			
			drawnPoint.offset(drawPoint.x, drawPoint.y); 
			pastedSprite.addPoint(drawnPoint, sprite.strokeSeries.get(i).timestamp);
		}
		
		pastedSprite.endStroke();
		
		return pastedSprite;
	}
	
	public ArrayList<AbstractSprite> deepCopySprites(ArrayList<AbstractSprite> listOfSprites)
	{
		ArrayList<AbstractSprite> newOne = new ArrayList<AbstractSprite>();

		for(AbstractSprite sprite : listOfSprites)
		{
			// Only visible sprites are copied; hidden ones are left out of the result.
			if(sprite.isVisible())
			{
				if(sprite instanceof StrokeSprite)
				{
					StrokeSprite strokeSprite = (StrokeSprite)sprite;		
					StrokeSprite clonedSprite = currentFactory.createStrokeSprite(strokeSprite.getType(), strokeSprite.getWidth(), strokeSprite.getColor());
					
					clonedSprite.strokePath.rewind();
					clonedSprite.strokeSeries.clear();
					
					for(int i = 0; i < strokeSprite.strokeSeries.size(); ++i)
					{
						clonedSprite.addPoint(strokeSprite.strokeSeries.get(i).point, strokeSprite.strokeSeries.get(i).timestamp);
					}
					
					clonedSprite.endStroke();		
					
					newOne.add(clonedSprite);			
				}
				else if(sprite instanceof TextSprite)
				{
					TextSprite textSprite = (TextSprite)sprite;								
					// The clone gets its own SpannableStringBuilder copy of the text and is then
					// shifted by the source's top-left.
					TextSprite clonedSprite = currentFactory.createTextSprite(textSprite.getBounds().width(), textSprite.getBounds().height(), textSprite.getLayout().getAlignment(), new SpannableStringBuilder(textSprite.getText()));					

					Point position = new Point(textSprite.getBounds().left, textSprite.getBounds().top);
					
					clonedSprite.moveBy(position);
					
					newOne.add(clonedSprite);
				}
			}
		}
		
		return newOne;
	}
}
