/*
 * Runs the select mode for a drawing stage. A touch down picks the topmost non-stroke sprite under
 * the finger, or steps to the next sprite in stage order when both coordinates are negative. A
 * later touch on the already selected sprite starts either a move (inside it) or a resize (on one
 * of eight handles, image sprites only). Move events change the sprite live through stage calls
 * whose final flag is false. Touch up undoes that live change and applies the whole gesture again
 * in one call with the flag true. Fields are shared state across events: onTouchDown must run
 * before move and up, because it sets lastPosition, deltaPosition, originalRect and the gesture
 * flags.
 */
package com.cylazo.smartmemo.engine.modes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.modes.IModeState;
import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.ImageSprite;
import com.cylazo.dionote.engine.sprites.StrokeSprite;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectMode implements IModeState {
	/**
	 * Selection bounds in stage coordinates. They are reloaded from the stage on every draw and
	 * after each move step, and edited directly while a handle is dragged.
	 */
	protected Rect selectionRect;
	protected Bitmap cachedSprites;
	/**
	 * isMoving and isDragging are never both set by onTouchDown. Both are cleared by touch up,
	 * activation changes and undo.
	 */
	protected boolean isMoving;
	protected boolean isDragging;
	/**
	 * Running sum of the clamped offsets applied since the move began; endMoving replays this
	 * total.
	 */
	protected Point deltaPosition;
	/**
	 * Stage point of the previous event; each move step measures its offset from here.
	 */
	protected Point lastPosition;
	protected AbstractSprite selectedSprite;
	/**
	 * Handle captured by startDragging; refineSelectionRect switches on it for every move event of
	 * the drag.
	 */
	protected HitDirection hittedDirection;
	/**
	 * Copy of the selection at drag start, used by endDragging to put the sprite back before the
	 * final resize.
	 */
	protected Rect originalRect;
	/**
	 * Smallest width or height a handle drag may leave before the stage-bounds clamp.
	 */
	protected static final int MIN_SELECTION_SIZE = 25;
	protected static final int TOUCH_AREA_SIZE = 3;
	
	/**
	 * INNER must stay first: the code treats values()[0] as "not on a handle" and loops from index
	 * 1 over the eight handles.
	 */
	public enum HitDirection
	{
		INNER,
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		LEFT_TOP,
		RIGHT_TOP,
		LEFT_BOTTOM,
		RIGHT_BOTTOM		
	}
	
	/**
	 * Returns a square of side 2*areaSize centred on the chosen corner or edge midpoint. Example:
	 * selection (100,100)-(200,160) with areaSize 5 and LEFT gives (95,125)-(105,135). INNER
	 * matches no case and gets a plain copy of the selection. A new Rect is returned each call, so
	 * callers may change it.
	 */
	protected Rect calculateDirectionArea(HitDirection direction)
	{
		Rect projected = new Rect(selectionRect);
		int halfHeight = selectionRect.height() / 2;
		int halfWidth = selectionRect.width() / 2;
		int areaSize = Setting.getInstance().getTouchBoxSize();
		
		switch(direction)
		{
		case LEFT:
			projected = new Rect(
					selectionRect.left - areaSize, 
					selectionRect.top + halfHeight - areaSize, 
					selectionRect.left + areaSize, 
					selectionRect.top + halfHeight + areaSize);
			break;
		case TOP:
			projected = new Rect(
					selectionRect.left + halfWidth - areaSize, 
					selectionRect.top - areaSize, 
					selectionRect.left + halfWidth + areaSize, 
					selectionRect.top + areaSize);
			break;
		case RIGHT:
			projected = new Rect(
					selectionRect.right - areaSize, 
					selectionRect.top + halfHeight - areaSize, 
					selectionRect.right + areaSize, 
					selectionRect.top + halfHeight + areaSize);
			break;
		case BOTTOM:
			projected = new Rect(
					selectionRect.left + halfWidth - areaSize, 
					selectionRect.bottom - areaSize, 
					selectionRect.left + halfWidth + areaSize, 
					selectionRect.bottom + areaSize);
			break;
		case LEFT_TOP:
			projected = new Rect(
					selectionRect.left - areaSize, 
					selectionRect.top - areaSize, 
					selectionRect.left + areaSize, 
					selectionRect.top + areaSize);
			break;
		case RIGHT_TOP:
			projected = new Rect(
					selectionRect.right - areaSize, 
					selectionRect.top - areaSize, 
					selectionRect.right + areaSize, 
					selectionRect.top + areaSize);
			break;
		case LEFT_BOTTOM:
			projected = new Rect(
					selectionRect.left - areaSize, 
					selectionRect.bottom - areaSize, 
					selectionRect.left + areaSize, 
					selectionRect.bottom + areaSize);
			break;
		case RIGHT_BOTTOM:
			projected = new Rect(
					selectionRect.right - areaSize, 
					selectionRect.bottom - areaSize, 
					selectionRect.right + areaSize, 
					selectionRect.bottom + areaSize);
			break;
		}
		
		return projected;
	}
	
	@Override
	public void clearOffscreenBuffer(AbstractModeContext context) {
		// Wipes the fixed-stroke bitmap to fully transparent pixels.
		context.stage.getFixedStroke().eraseColor(Color.TRANSPARENT);
	}

	@Override
	public boolean isFixedBuffer(AbstractModeContext context) {
		return false;
	}
	
	/**
	 * Keeps a pending move inside the stage by trimming movedPoint. It shifts absolutePosition by
	 * the same amount, so the trimmed excess is not counted again when the next step measures from
	 * lastPosition. Example: left edge at 10 and a move of -25 gives projected left -15.
	 * movedPoint.x becomes -10 and absolutePosition.x gains 15. Both points are changed in place.
	 */
	private void correctMovingPosition(AbstractModeContext context, Point absolutePosition, Point movedPoint)
	{
		Rect projected = new Rect(selectionRect);
		
		projected.offset(movedPoint.x, movedPoint.y);
		
		int width = context.stage.getWidth();
		int height = context.stage.getHeight();
				
		if(projected.left < 0)
		{
			movedPoint.x -= projected.left;
			absolutePosition.x -= projected.left;
		}
		if(projected.top < 0)
		{
			movedPoint.y -= projected.top;
			absolutePosition.y -= projected.top;
		}		
		if(projected.right > width)
		{
			int diffPosition = projected.right - width; 
			movedPoint.x -= diffPosition;
			absolutePosition.x -= diffPosition;
		}		
		if(projected.bottom > height)
		{
			int diffPosition = projected.bottom - height;
			movedPoint.y -= diffPosition;
			absolutePosition.y -= diffPosition;
		}
	}
		
	/**
	 * Reads the sprite's real bounds back after a resize. Top and bottom are taken as given, while
	 * left and right take the larger of the requested and actual values.
	 */
	private void correctSelectionRect(AbstractModeContext context)
	{
		Rect changedRect = context.stage.getRectOfSelectedSprite();
		
		selectionRect.left = Math.max(selectionRect.left, changedRect.left);
		selectionRect.top = changedRect.top;
		selectionRect.right = Math.max(selectionRect.right, changedRect.right);
		selectionRect.bottom = changedRect.bottom;
	}
		
	/**
	 * Steps must run in this order: edit the rect from the finger, resize the sprite live, then
	 * sync the rect with what the sprite became.
	 */
	private void draggingSprite(AbstractModeContext context, Point absolutePosition)
	{
		refineSelectionRect(context, absolutePosition);
		// A separate Rect instance is passed, so later edits to selectionRect stay apart from the
		// argument.
		context.stage.resizeSprite(selectedSprite, new Rect(selectionRect), false);
		correctSelectionRect(context);
	}
	
	/**
	 * Fills the eight handle squares with the caller's paint, skipping index 0 (INNER); nothing is
	 * drawn for non-image sprites. In debug mode a green box shows each handle grown by the touch
	 * tolerance and clamped to the canvas size minus one.
	 */
	protected void drawControlBox(Canvas canvas, Paint paint)
	{
		paint.setStyle(Paint.Style.FILL);
		Rect rect;
		HitDirection direction[] = HitDirection.values();
		
		if(!(selectedSprite instanceof ImageSprite))
			return;
		
		for(int i = 1; i < direction.length; i++)
		{
			rect = calculateDirectionArea(direction[i]);
			canvas.drawRect(rect, paint);	
			
			if(Setting.getInstance().isDebugMode())
			{
				Paint workPaint = new Paint();
				workPaint.setColor(Color.GREEN);
				workPaint.setStyle(Paint.Style.STROKE);
				workPaint.setStrokeWidth(1.f);
				workPaint.setStrokeCap(Cap.SQUARE);
				workPaint.setStrokeJoin(Join.MITER);
				
				int hitTolerance = Setting.getInstance().getTouchTolerance();
				Rect workRect = new Rect(calculateDirectionArea(direction[i]));
				workRect.left = Math.max(0, workRect.left - hitTolerance);
				workRect.top = Math.max(0, workRect.top - hitTolerance);
				workRect.right = Math.min(Setting.getInstance().getCanvasWidth() - 1, workRect.right + hitTolerance);
				workRect.bottom = Math.min(Setting.getInstance().getCanvasHeight() - 1, workRect.bottom + hitTolerance);
				
				canvas.drawRect(workRect, workPaint);
			}
		}		
	}
	
	/**
	 * Reconfigures the caller's paint into a one-pixel white dashed stroke and draws the selection
	 * outline with it. The same paint is returned and reused for the handles, which keep its white
	 * colour.
	 */
	protected Paint drawOutline(Canvas canvas, Paint paint)
	{		
		PathEffect pathEffect = new DashPathEffect(new float[] {
				2 ,// DASH
				2,// SPACE
				2,// DASH
				2,// SPACE
				2 // DASH
			}, 0);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.f);
		paint.setStrokeCap(Cap.SQUARE);
		paint.setStrokeJoin(Join.MITER);
		paint.setAntiAlias(false);
		paint.setPathEffect(pathEffect);
		
		canvas.drawRect(selectionRect, paint);	
		
		return paint;
	}
	
	/**
	 * Puts the first selected sprite back to originalRect with the flag false, then resizes it to
	 * the final selection with the flag true. The stage thus gets one flagged change from start to
	 * end rect. A drag only starts with a sprite selected, so the list is expected to be
	 * non-empty.
	 */
	private void endDragging(AbstractModeContext context)
	{
		ArrayList<AbstractSprite> listOfSprites = context.stage.getSelectedSprites();	
		context.stage.resizeSprite(listOfSprites.get(0), originalRect, false);
		context.stage.resizeSprite(listOfSprites.get(0), selectionRect, true);
		
		isDragging = false;
	}
	
	/**
	 * Same pattern for moves. Example: steps of (10,4) and (5,-1) give a delta of (15,3). The
	 * sprites are moved by (-15,-3) unflagged, then by (15,3) flagged.
	 */
	private void endMoving(AbstractModeContext context)
	{
		Point negativePoint = new Point(deltaPosition);
		negativePoint.negate();
		ArrayList<AbstractSprite> listOfSprites = context.stage.getSelectedSprites();	
		context.stage.moveSprites(listOfSprites, negativePoint, false);
		context.stage.moveSprites(listOfSprites, deltaPosition, true);
		
		isMoving = false;
	}
	
	/**
	 * Non-image sprites skip the handle test and report INNER. Otherwise each handle area, grown
	 * by tolerance on all sides, is tested in enum order and the first hit wins. Where areas
	 * overlap on a small selection, the edge handles are tested before the corners. A point in no
	 * area, even outside the selection, yields INNER.
	 */
	protected HitDirection hitTestFromBox(Point absolutePoint, int tolerance)
	{				
		HitDirection direction[] = HitDirection.values();
		boolean isSelectedImageSprite = selectedSprite instanceof ImageSprite;		
		Rect rect;
		
		if(!isSelectedImageSprite)
			return direction[0];
		
		for(int i = 1; i < direction.length; i++)
		{
			rect = calculateDirectionArea(direction[i]);
			rect.left -= tolerance;
			rect.top -= tolerance;
			rect.right += tolerance;
			rect.bottom += tolerance;
			
			if(rect.contains(absolutePoint.x, absolutePoint.y))
				return direction[i];
		}

		return direction[0];
	}
	
	/**
	 * Offset is current point minus last point, e.g. last (50,50) and now (58,47) give (8,-3). The
	 * offset is clamped, applied, added to the running delta, and the clamped point becomes the
	 * new last point.
	 */
	private void movingSprite(AbstractModeContext context, Point absolutePosition)
	{
		Point projectedPoint = new Point(absolutePosition);
		projectedPoint.offset(-lastPosition.x, -lastPosition.y); 
		correctMovingPosition(context, absolutePosition, projectedPoint);
		context.stage.moveSelectedSprites(projectedPoint);
				
		selectionRect = context.stage.getRectOfSelectedSprite();
		deltaPosition.offset(projectedPoint.x, projectedPoint.y);
		lastPosition = absolutePosition;
	}
	
	@Override
	public void onActivate(AbstractModeContext context, boolean isActive) {
		// Leaving the mode drops the selection and redraws. Both paths clear the gesture flags, so
		// an unfinished gesture ends without its flagged final step.
		if(!isActive)
		{
			context.stage.deselectSprites();
			context.invalidate();
		}
		
		isMoving = false;
		isDragging = false;
	}

	@Override
	public void onDraw(AbstractModeContext context, Canvas canvas) {
		// Lets the stage prepare the canvas, then composites the fixed and fluid stroke bitmaps at
		// the origin.
		context.stage.preRender(canvas);
		
		Paint paint = new Paint();
		canvas.drawBitmap(context.stage.getFixedStroke(), 0, 0, paint);
		canvas.drawBitmap(context.stage.getFluidStroke(), 0, 0, paint);
		
		// draw a outline		
		selectionRect = context.stage.getRectOfSelectedSprite();		
		// A zero width or height, as in an empty Rect, skips the outline and handles.
		boolean isEmptyRect = (selectionRect.width() == 0 || selectionRect.height() == 0);
		if(!isEmptyRect)
		{
			drawOutline(canvas, paint);			
			drawControlBox(canvas, paint);
		}
		// Debug overlay for each non-stroke sprite: red shows the bounds grown by the selected-hit
		// tolerance, blue the bounds grown by the plain hit tolerance, both clamped to the canvas.
		if(Setting.getInstance().isDebugMode())
		{
			Paint workPaint;
			for(AbstractSprite sprite : context.stage.getSprites())
			{
				if(!(sprite instanceof StrokeSprite))
				{
					workPaint = new Paint();
					
					Rect workRect = new Rect(sprite.getBounds());
					workPaint.setColor(Color.RED);
					workPaint.setStyle(Paint.Style.STROKE);
					workPaint.setStrokeWidth(1.f);
					workPaint.setStrokeCap(Cap.SQUARE);
					workPaint.setStrokeJoin(Join.MITER);
					
					int hitTolerance = Setting.getInstance().getSelectedHitTolerance();
					workRect.left = Math.max(0, workRect.left - hitTolerance);
					workRect.top = Math.max(0, workRect.top - hitTolerance);
					workRect.right = Math.min(Setting.getInstance().getCanvasWidth() - 1, workRect.right + hitTolerance);
					workRect.bottom = Math.min(Setting.getInstance().getCanvasHeight() - 1, workRect.bottom + hitTolerance);
					
					canvas.drawRect(workRect, workPaint);
					
					workRect = new Rect(sprite.getBounds());
					workPaint.setColor(Color.BLUE);
					hitTolerance = Setting.getInstance().getHitTolerance();
					workRect.left = Math.max(0, workRect.left - hitTolerance);
					workRect.top = Math.max(0, workRect.top - hitTolerance);
					workRect.right = Math.min(Setting.getInstance().getCanvasWidth() - 1, workRect.right + hitTolerance);
					workRect.bottom = Math.min(Setting.getInstance().getCanvasHeight() - 1, workRect.bottom + hitTolerance);
					
					canvas.drawRect(workRect, workPaint);
				}
			}
		}
	}

	@Override
	public void onPreUndo(AbstractModeContext context) {
		// Clears selection and gesture state before an undo, so no gesture keeps working on a
		// sprite the undo may change.
		context.stage.deselectSprites();
		selectionRect = new Rect();
		selectedSprite = null;
		
		isMoving = false;
		isDragging = false;
	}
	
	private boolean isNextObjectEvent(Point point)
	{
		// Only a point with both coordinates negative counts; one negative coordinate is handled
		// as a normal touch.
		return point.x < 0 && point.y < 0;
	}
	
	/**
	 * Returns the first visible non-stroke sprite in stage order, or null when there is none.
	 */
	private AbstractSprite getFirstObject(AbstractModeContext context)
	{
		AbstractSprite firstObject = null;
		
		for(AbstractSprite sprite : context.stage.getSprites())
		{
			if(!(sprite instanceof StrokeSprite))
			{
				if(sprite.isVisible())
				{
					firstObject = sprite;
					break;
				}
			}
		}
		
		return firstObject;
	}
	
	protected void onTouchDown(AbstractModeContext context, Point point)
	{
		if(isNextObjectEvent(point))
		{
			// The sprite after the current selection in the full list is taken whatever its type
			// or visibility. With nothing selected, or the last sprite selected, it falls back to
			// getFirstObject. Example: [stroke A, image B, image C] with C selected gives index 3,
			// equal to the size, so B is chosen.
			ArrayList<AbstractSprite> selected = context.stage.getSelectedSprites();
			ArrayList<AbstractSprite> listOfSprites = context.stage.getSprites();
						
			AbstractSprite prevObject = null;
			if(!selected.isEmpty())
				prevObject = selected.get(0);
			
			context.stage.deselectSprites();
			AbstractSprite firstObject = getFirstObject(context);
			
			if(prevObject != null)
			{
				int index = listOfSprites.indexOf(prevObject) + 1;
				if(index < listOfSprites.size())
					firstObject = listOfSprites.get(index);
			}
			
			selectedSprite = firstObject;
			if(firstObject != null)
				firstObject.select();
			selectionRect = context.stage.getRectOfSelectedSprite();

			context.stage.renderSprites(false);
			context.invalidate();
			
			return;
		}
		
		// Hits are looked up in stage coordinates, so the screen point is converted first.
		Point absolutePoint = context.stage.getPannedPoint(point);
		ArrayList<AbstractSprite> listOfSprites = context.stage.getHits(absolutePoint, false);
		Iterator<AbstractSprite> iter;

		boolean deselect = false;
		iter = listOfSprites.iterator();
		AbstractSprite firstObject = null;
		
		AbstractSprite hitObject = null;
		// Keeps the last non-stroke hit, but stops as soon as the current selection is reached. A
		// touch on the selected sprite therefore keeps it even when other sprites also cover the
		// point.
		while(iter.hasNext())
		{
			AbstractSprite sprite = iter.next();
			
			if(!(sprite instanceof StrokeSprite))
				hitObject = sprite;
			
			if(selectedSprite != null && selectedSprite == sprite) 
				break;
		}
		firstObject = hitObject;
		
		// A different sprite, or no hit at all, replaces the selection. A touch that only makes a
		// new selection starts no gesture; moving or resizing needs a second touch on it.
		if(selectedSprite != firstObject || firstObject == null)
			deselect = true;
		
		if(deselect)
		{
			context.stage.deselectSprites();
			selectedSprite = firstObject;
			if(firstObject != null)
				firstObject.select();
			selectionRect = context.stage.getRectOfSelectedSprite();
		}
		else if(selectedSprite != null)
		{
			HitDirection direction = hitTestFromBox(absolutePoint, Setting.getInstance().getTouchTolerance());
			if(direction == HitDirection.INNER)
				startMoving();
			else
				startDragging(direction);
			
			// Seeds the gesture: later move steps measure from this point, and the delta starts at
			// zero.
			lastPosition = absolutePoint;
			deltaPosition = new Point(0, 0);
		}
		
		context.stage.renderSprites(false);
		context.invalidate();
	}
	
	@Override
	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
		// Float coordinates are truncated to whole pixels. Actions other than down, up and move
		// are ignored, and the event is always consumed.
		Point point = new Point((int) event.getX(), (int) event.getY());
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			onTouchDown(context, point);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(context, point);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(context, point);
			break;
		}
		
		return true;
	}
	
	protected void onTouchMove(AbstractModeContext context, Point point)
	{
		Point absolutePoint = context.stage.getPannedPoint(point); 
		// Does nothing unless onTouchDown started a move or a drag on a selected sprite.
		if(selectedSprite != null)
		{
			if(isMoving)
			{
				movingSprite(context, absolutePoint);
				context.stage.renderSprites(false);
				context.invalidate();
			}				
			else if(isDragging)
			{
				draggingSprite(context, absolutePoint);
				context.stage.renderSprites(false);
				context.invalidate();
			}
		}
	}

	protected void onTouchUp(AbstractModeContext context, Point point)
	{
		// The redraw below also runs when no gesture was active.
		if(isMoving)
			endMoving(context);
		else if(isDragging)
			endDragging(context);

		context.stage.renderSprites(false);
		context.invalidate();
	}
	
	/**
	 * Moves the dragged edge or edges to the finger, keeping the opposite edge fixed. If that
	 * leaves a side at or below MIN_SELECTION_SIZE, the dragged edge is pushed back to exactly
	 * that size. Example: right at 200 and LEFT dragged to x=190 gives width 10, so left becomes
	 * 175. Dragging past the opposite edge gives a negative width, which the same check catches.
	 */
	protected void refineSelectionRect(AbstractModeContext context, Point absolute)
	{
		switch(hittedDirection)
		{
		case LEFT:
			selectionRect.left = absolute.x;
			if(selectionRect.width() <= MIN_SELECTION_SIZE)
				selectionRect.left = selectionRect.right - MIN_SELECTION_SIZE;
			break;
		case TOP:
			selectionRect.top = absolute.y;
			if(selectionRect.height() <= MIN_SELECTION_SIZE)
				selectionRect.top = selectionRect.bottom - MIN_SELECTION_SIZE;
			break;
		case RIGHT:
			selectionRect.right = absolute.x;
			if(selectionRect.width() <= MIN_SELECTION_SIZE)
				selectionRect.right = selectionRect.left + MIN_SELECTION_SIZE;
			break;
		case BOTTOM:
			selectionRect.bottom = absolute.y;
			if(selectionRect.height() <= MIN_SELECTION_SIZE)
				selectionRect.bottom = selectionRect.top + MIN_SELECTION_SIZE;
			break;
		case LEFT_TOP:
			selectionRect.left = absolute.x;
			selectionRect.top = absolute.y;
			if(selectionRect.width() <= MIN_SELECTION_SIZE)
				selectionRect.left = selectionRect.right - MIN_SELECTION_SIZE;			
			if(selectionRect.height() <= MIN_SELECTION_SIZE)
				selectionRect.top = selectionRect.bottom - MIN_SELECTION_SIZE;
			break;
		case RIGHT_TOP:
			selectionRect.right = absolute.x;
			selectionRect.top = absolute.y;
			if(selectionRect.width() <= MIN_SELECTION_SIZE)
				selectionRect.right = selectionRect.left + MIN_SELECTION_SIZE;			
			if(selectionRect.height() <= MIN_SELECTION_SIZE)
				selectionRect.top = selectionRect.bottom - MIN_SELECTION_SIZE;
			break;
		case LEFT_BOTTOM:
			selectionRect.left = absolute.x;
			selectionRect.bottom = absolute.y;
			if(selectionRect.width() <= MIN_SELECTION_SIZE)
				selectionRect.left = selectionRect.right - MIN_SELECTION_SIZE;			
			if(selectionRect.height() <= MIN_SELECTION_SIZE)
				selectionRect.bottom = selectionRect.top + MIN_SELECTION_SIZE;
			break;
		case RIGHT_BOTTOM:
			selectionRect.right = absolute.x;
			selectionRect.bottom = absolute.y;
			if(selectionRect.width() <= MIN_SELECTION_SIZE)
				selectionRect.right = selectionRect.left + MIN_SELECTION_SIZE;			
			if(selectionRect.height() <= MIN_SELECTION_SIZE)
				selectionRect.bottom = selectionRect.top + MIN_SELECTION_SIZE;
			break;
		}
		
		// Clamping runs last, so at a stage border it wins over the minimum size.
		selectionRect.left = Math.max(0, selectionRect.left);
		selectionRect.left = Math.min(context.stage.getWidth(), selectionRect.left);
		selectionRect.top = Math.max(0, selectionRect.top);
		selectionRect.top = Math.min(context.stage.getHeight(), selectionRect.top);
		selectionRect.right = Math.max(0, selectionRect.right);
		selectionRect.right = Math.min(context.stage.getWidth(), selectionRect.right);
		selectionRect.bottom = Math.max(0, selectionRect.bottom);
		selectionRect.bottom = Math.min(context.stage.getHeight(), selectionRect.bottom);
	}
	
	private void startDragging(HitDirection direction)
	{		
		isDragging = true;
		// The snapshot is taken before any edit of this drag, so endDragging can restore the exact
		// starting bounds.
		originalRect = new Rect(selectionRect);
		hittedDirection = direction;
	}
	
	private void startMoving()
	{
		// Only the flag is set here; onTouchDown sets lastPosition and deltaPosition right after
		// this returns.
		isMoving = true;
	}

}
