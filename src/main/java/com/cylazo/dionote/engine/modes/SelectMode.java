/*
 * Implements the selection tool. While nothing is selected, a touch either drags out a rubber-band
 * rectangle or, if it stays within tolerance, taps a single sprite, and the release selects the
 * sprites found. Once sprites are selected, a touch inside the selection drags them and a touch
 * outside drops the selection. During a drag the selected sprites are pre-rendered once into
 * cachedSprites, and each move blits that image onto the fluid layer. deltaPosition collects the
 * total offset, and moveSprites commits it on release. The stage's selected-sprite count decides
 * which branch each touch handler takes, and lastPosition carries the previous point from down
 * through move to up.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.sprites.AbstractSprite;

import java.util.ArrayList;

/**
 * Select mode implementation.
 */

public class SelectMode implements IModeState {

	/**
	 * Clears the fixed stroke bitmap to fully transparent (color 0).
	 */
	public void clearOffscreenBuffer(AbstractModeContext context) {
		context.stage.getFixedStroke().eraseColor(Color.TRANSPARENT);
	}

	/** Selected rectangle */
	protected Rect selectionRect;

	/** Selected sprites */
	ArrayList<AbstractSprite> selectedSprites;

	/** Most recently changed points */
	protected Point lastPosition;

	/**
	 * Total amount of sprite moved. It will be used when moving sprite to its
	 * position
	 */
	protected Point deltaPosition;

	/** Bitmap for saving selected sprites */
	protected Bitmap cachedSprites;

	/**
	 * Pixel slack used two ways: to tell a drag from a tap, and as a margin that keeps dragged
	 * sprites clear of the stage edges.
	 */
	protected final int TOUCH_TOLERANCE = 3;
	protected boolean isTouchSelection;

	/**
	 * Adjusts absolutePosition in place so that moving the selected sprites from lastPosition to
	 * it keeps their bounding rectangle on the stage. The point is first clamped to non-negative
	 * values. The sprite rectangle is then shifted by the proposed move, and each overshooting
	 * edge pushes the point back. Example: lastPosition.x is 50, the sprites' left edge is 10 and
	 * the touch x is 30, so left becomes -10. x is then set to 30 + 10 + 3 = 43, and the sprites
	 * end with left 3. With a stage width of 500, right may reach at most 497.
	 */
	private void correctSelectionRect(AbstractModeContext context,
			Point absolutePosition) {
		Rect selectedSpritesRect;

		absolutePosition.x = Math.max(0, absolutePosition.x);
		absolutePosition.y = Math.max(0, absolutePosition.y);

		selectedSpritesRect = context.stage.getRectOfSelectedSprite();
		selectedSpritesRect.offset(-lastPosition.x, -lastPosition.y);
		selectedSpritesRect.offset(absolutePosition.x, absolutePosition.y);

		if (selectedSpritesRect.left < 0) {
			absolutePosition.x += -selectedSpritesRect.left + TOUCH_TOLERANCE;
		}
		if (selectedSpritesRect.top < 0) {
			absolutePosition.y += -selectedSpritesRect.top + TOUCH_TOLERANCE;
		}
		if (selectedSpritesRect.right > context.stage.getWidth()
				- TOUCH_TOLERANCE) {
			absolutePosition.x -= selectedSpritesRect.right
					- (context.stage.getWidth() - TOUCH_TOLERANCE);
		}
		if (selectedSpritesRect.bottom > context.stage.getHeight()
				- TOUCH_TOLERANCE) {
			absolutePosition.y -= selectedSpritesRect.bottom
					- (context.stage.getHeight() - TOUCH_TOLERANCE);
		}
	}

	/**
	 * Drag sprite.
	 */
	private void dragSprites(AbstractModeContext context, Point absolutePosition) {
		// The corrected point becomes lastPosition below, so the next step is measured from where
		// the sprites actually stopped, not from the raw finger position.
		correctSelectionRect(context, absolutePosition);

		Point movedPoint = new Point(absolutePosition);
		movedPoint.offset(-lastPosition.x, -lastPosition.y);
		context.stage.moveSelectedSprites(movedPoint);
		selectionRect = context.stage.getRectOfSelectedSprite();
		// Sums every step of the drag: moves of (5,0) then (3,-2) leave (8,-2). It is reset to
		// zero only in onTouchDown, when a touch lands inside the selection.
		deltaPosition.offset(movedPoint.x, movedPoint.y);
		lastPosition = absolutePosition;

		// With a cache, the pre-rendered image is blitted at the updated selectionRect. Without
		// one, which happens when the selection rectangle was empty at select time, the selected
		// sprites are rendered directly.
		if (cachedSprites != null) {
			renderSprites(context);
		} else {
			context.stage.renderSprites(selectedSprites, false, true);
		}
	}

	/**
	 * Draws a selected area
	 * 
	 * @param canvas
	 */
	protected void drawOutline(Canvas canvas) {
		// Semi-transparent black 3-pixel outline drawn as 5-pixel dashes with 5-pixel gaps.
		Paint workPaint = new Paint();
		PathEffect dottedPath = new DashPathEffect(new float[] { 5.0f, 5.0f,
				5.0f, 5.0f }, 0.0f);

		workPaint.setColor(Color.argb(127, 0x00, 0x00, 0x00));
		workPaint.setStyle(Paint.Style.STROKE);
		workPaint.setStrokeWidth(3.0f);
		workPaint.setStrokeCap(Paint.Cap.ROUND);
		workPaint.setStrokeJoin(Paint.Join.ROUND);
		workPaint.setAntiAlias(true);
		workPaint.setPathEffect(dottedPath);
		canvas.drawRect(selectionRect, workPaint);
	}

	public boolean isFixedBuffer(AbstractModeContext context) {
		return false;
	}

	/**
	 * Burn sprite on selected area to the bitmap.
	 */
	private void makeSpritesCache(AbstractModeContext context) {
		// The cache is exactly the selection's size. Bitmap.createBitmap rejects a zero width or
		// height, which is why selectSprites calls this only for a non-empty rectangle.
		cachedSprites = Bitmap.createBitmap(selectionRect.width(),
				selectionRect.height(), Bitmap.Config.ARGB_8888);
		// Translating by the negated top-left maps the selection's corner to the cache's origin.
		// A Canvas of its own keeps it, as the shared renderer's setBitmap resets the matrix.
		Canvas cacheCanvas = new Canvas(cachedSprites);
		cacheCanvas.translate(-selectionRect.left, -selectionRect.top);
		for (AbstractSprite each : selectedSprites) {
			each.render(cacheCanvas);
		}
	}

	/**
	 * Move sprites' position.
	 */
	private void moveSprites(AbstractModeContext context) {
		// The sprites already sit where the drag left them. They are first shifted back by the
		// negated total offset with the flag false, then moved by the full offset with the flag
		// true. The net effect is one move of deltaPosition made through the flagged call.
		Point negatedPosition = new Point(deltaPosition);
		negatedPosition.negate();

		ArrayList<AbstractSprite> selectedSprites = context.stage
				.getSelectedSprites();

		context.stage.moveSprites(selectedSprites, negatedPosition, false);
		context.stage.moveSprites(selectedSprites, deltaPosition, true);

		// The fluid layer still holds the cached image, so it is wiped and all sprites are redrawn
		// before the selection is dropped.
		context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
		context.stage.renderSprites(true, true);

		context.stage.deselectSprites();
	};

	public void onActivate(AbstractModeContext context, boolean isActivation) {
		// A fresh empty rectangle stops onDraw from outlining a selection left over from earlier
		// use.
		selectionRect = new Rect();

		// When deactivated, the mode drops its selection so no sprite stays selected after the
		// switch.
		if (isActivation) {
			context.stage.renderSprites(true, true);
		} else {
			context.stage.deselectSprites();
			context.invalidate();
		}
	}

	public void onDraw(AbstractModeContext context, Canvas canvas) {
		// The fixed layer is drawn first and the fluid layer on top, both at the view origin.
		canvas.drawBitmap(context.stage.getFixedStroke(), 0, 0, new Paint());
		canvas.drawBitmap(context.stage.getFluidStroke(), 0, 0, new Paint());

		// While a rubber band is being dragged the rectangle is unsorted and may have a negative
		// width. Only a zero width or height suppresses the outline.
		if (selectionRect.width() != 0 && selectionRect.height() != 0) {
			drawOutline(canvas);
		}
	}

	public void onPreUndo(AbstractModeContext context) {
		// Clears the selection and its outline before an undo is carried out.
		context.stage.deselectSprites();
		selectionRect = new Rect();
	}

	/**
	 * Touch action listener. It is called when panel is touched.
	 */
	protected void onTouchDown(AbstractModeContext context,
			Point touchedPosition) {
		// selectionRect, lastPosition and deltaPosition are all kept in coordinates converted with
		// getPannedPoint.
		Point touchedAbsolutePosition = context.stage
				.getPannedPoint(touchedPosition);
		// If sprite is not selected, then do selection action
		if (context.stage.getCountOfSelectedSprites() == 0) {
			// A zero-size rectangle anchored at the touch; onTouchMove then moves only its right
			// and bottom edges.
			selectionRect = new Rect(touchedAbsolutePosition.x,
					touchedAbsolutePosition.y, touchedAbsolutePosition.x,
					touchedAbsolutePosition.y);
			lastPosition = touchedAbsolutePosition;
			// Only the area around the new anchor is invalidated, not the whole view.
			context.invalidate(context.stage.getPannedRect(selectionRect));
		}
		// Just change state to move sprite
		else {
			this.lastPosition = touchedAbsolutePosition;
			// A touch inside the selection starts a drag with a zeroed total offset. Any other
			// touch drops the selection, so the following moves draw a new rubber band instead.
			if (selectionRect.contains(touchedAbsolutePosition.x,
					touchedAbsolutePosition.y)) {
				deltaPosition = new Point(0, 0);
			} else {
				// If out of area selected, process clean-up work.
				context.stage.deselectSprites();
				selectionRect = new Rect(touchedAbsolutePosition.x,
						touchedAbsolutePosition.y, touchedAbsolutePosition.x,
						touchedAbsolutePosition.y);
				context.invalidate(context.stage.getPannedRect(selectionRect));
			}
		}
	}

	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
		// Fractional coordinates are truncated toward zero.
		Point touchedPosition = new Point((int) event.getX(),
				(int) event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(context, touchedPosition);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(context, touchedPosition);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(context, touchedPosition);
			break;
		}

		// Every event is reported as handled, including actions this switch ignores.
		return true;
	}

	/**
	 * True once either axis is more than 3 pixels from lastPosition. From (10,10), the point
	 * (12,14) counts as a drag because y moved by 4.
	 */
	protected boolean isTouchDragging(Point touchedAbsolutePosition) {
		return Math.abs(lastPosition.x - touchedAbsolutePosition.x) > TOUCH_TOLERANCE ? true
				: Math.abs(lastPosition.y - touchedAbsolutePosition.y) > TOUCH_TOLERANCE;
	}

	/**
	 * Touch action listener. It is called when panel is moved.
	 */
	protected void onTouchMove(AbstractModeContext context,
			Point touchedPosition) {
		Point touchedAbsolutePosition = context.stage
				.getPannedPoint(touchedPosition);
		// If sprite is not selected, then do selection action
		if (context.stage.getCountOfSelectedSprites() == 0) {
			// Dragging up or left can put right and bottom before left and top; onTouchUp sorts
			// the rectangle.
			selectionRect.right = touchedAbsolutePosition.x;
			selectionRect.bottom = touchedAbsolutePosition.y;
			// No repaint happens for jitter within tolerance of the starting point.
			if (isTouchDragging(touchedAbsolutePosition)) {
				context.invalidate();
			}
		}
		// If sprite is selected, do move sprites action
		else {
			dragSprites(context, touchedAbsolutePosition);
			context.invalidate();
		}
	}

	/**
	 * Touch action listener. It is called when panel is un-touched.
	 */
	protected void onTouchUp(AbstractModeContext context,
			Point touchedPosition) {
		Point touchedAbsolutePosition = context.stage
				.getPannedPoint(touchedPosition);
		// If sprite is not selected, then process sprite selection
		if (context.stage.getCountOfSelectedSprites() == 0) {
			// sort() swaps edges so that left ≤ right and top ≤ bottom before the rectangle is
			// used.
			selectionRect.sort();
			// A release within tolerance of the down point is a tap. Hit-testing then uses
			// lastPosition, the down point, rather than the release point.
			if (!isTouchDragging(touchedAbsolutePosition)) {
				selectedSprites = context.stage.getHits(lastPosition, true);

				int countOfSprites = selectedSprites.size();

				if (countOfSprites == 0) {
					lastPosition = null;
					selectionRect = new Rect();
					context.invalidate();
					return;
				} else if (countOfSprites != 1) {
					// Keep only the last hit sprite
					for (int i = 0; i < countOfSprites - 1; i++) {
						// Removing index 0 countOfSprites - 1 times leaves only the last element;
						// with three hits, the first two are dropped.
						selectedSprites.remove(0);
					}
				}

				// A tap marks its sprite selected here; an area selection gets its sprites from
				// selectSpritesFromArea.
				selectedSprites.get(0).select();
			} else {
				selectedSprites = context.stage
						.selectSpritesFromArea(selectionRect);
			}
			// If the area caught nothing, the rectangle is emptied so no outline remains.
			if (!selectedSprites.isEmpty()) {
				selectSprites(context);
			} else {
				selectionRect = new Rect();
			}
			context.invalidate();
		}
		// If sprite is selected, process moving sprite
		else {
			// Dropping the cache and the rectangle first means the commit repaints from the
			// sprites themselves and onDraw draws no outline.
			cachedSprites = null;
			selectionRect = new Rect();
			moveSprites(context);
			context.invalidate();
		}

		// Cleared so a stale down point never carries into the next gesture.
		lastPosition = null;
	}

	/**
	 * Duplicate selected sprites to the fluid stroke layer.
	 * 
	 * @param context
	 */
	private void renderSprites(AbstractModeContext context) {
		// The fluid layer is wiped, and the cached image is drawn at the selection's current
		// top-left. The picture therefore follows the sprites as selectionRect is updated during a
		// drag.
		context.stage.renderer.setBitmap(context.stage.getFluidStroke());
		context.stage.fillTransparentColor();
		context.stage.renderer.drawBitmap(cachedSprites, selectionRect.left,
				selectionRect.top, new Paint());
	}

	/**
	 * Select sprites
	 */
	private void selectSprites(AbstractModeContext context) {
		// From here on the rectangle bounds the selected sprites rather than the rubber band that
		// was drawn.
		selectionRect = context.stage.getRectOfSelectedSprite();

		// The unselected sprites are rendered separately; the selected ones then appear only
		// through the cache on the fluid layer.
		context.stage.renderOtherSprites(selectedSprites, true, true);

		// A cache left from an earlier selection is dropped, so an empty rectangle has none.
		cachedSprites = null;
		if (!selectionRect.isEmpty()) {
			makeSpritesCache(context);
			renderSprites(context);
		}
	}
}
