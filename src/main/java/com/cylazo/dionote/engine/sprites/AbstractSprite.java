/*
 * Base sprite that keeps visibility and a bounds rectangle, and hands hit testing, moving and
 * resizing, and selection to three behavior objects installed by setBehavior. A move goes through
 * moveBy, which checks the canvas limits, then lets the drag behavior shift the sprite's own data,
 * shifts the hit area by the same offset and recomputes bounds, so all three stay in step.
 * setBehavior must run before any forwarding method, because the behavior fields start null.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import com.cylazo.dionote.engine.Setting;

public abstract class AbstractSprite implements IRenderable, IHittable, IDraggable, ISelectable {
	/* strategies */
	public IHittable hitBehavior;
	public IDraggable dragBehavior;
	public ISelectable selectBehavior;

	/* states */
	protected boolean isVisible;
	protected boolean isSelected;
	protected Rect bounds = new Rect();

	/* constructor */
	public AbstractSprite() {
		setVisible(true);
	}

	public abstract void dispose();

	@Override
	public Rect render(Canvas canvas) {
		// Uses the cached bounds as the refresh rectangle, so the whole sprite is redrawn.
		return render(canvas, bounds);
	}

	public Rect getBounds() {
		return bounds;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	// SpriteRegion's worker builds the hit area while the UI thread may move the sprite; the two
	// take turns, so neither works from bounds or a hit area that the other is changing.
	@Override
	public synchronized void calculateHitArea() {
		hitBehavior.calculateHitArea();
	}

	@Override
	public void translateHitArea(Point offset) {
		hitBehavior.translateHitArea(offset);
	}

	@Override
	public boolean isHitted(Point point) {
		return hitBehavior.isHitted(point);
	}

	@Override
	public boolean isHitted(Region region) {
		return hitBehavior.isHitted(region);
	}

	/**
	 * Rectangle selection test. With isIncluded the bounds must lie wholly inside rect; otherwise
	 * any overlap counts. Text and image sprites first have their bounds grown by the hit
	 * tolerance, which is larger when selected, and clamped to the canvas; e.g. left 10 and right
	 * 50 with tolerance 5 are tested as 5 and 55.
	 */
	public boolean isHitted(Rect rect, boolean isIncluded) {
		if (!isVisible())
			return false;

		Rect selectionRect = rect;
		// Works on a copy so the tolerance widening never changes the stored bounds.
		Rect boundRect = new Rect(bounds);

		if (this instanceof TextSprite || this instanceof ImageSprite) { // for text/image sprite
			int iHitTolerence;
			if (isSelected()) { // selected sprite
				iHitTolerence = Setting.getInstance()
						.getSelectedHitTolerance();
			} else {
				iHitTolerence = Setting.getInstance().getHitTolerance();
			}

			boundRect.left = Math.max(0, boundRect.left - iHitTolerence);
			boundRect.top = Math.max(0, boundRect.top - iHitTolerence);
			boundRect.right = Math.min(Setting.getInstance().getCanvasWidth() - 1,
					boundRect.right + iHitTolerence);
			boundRect.bottom = Math.min(Setting.getInstance().getCanvasHeight() - 1,
					boundRect.bottom + iHitTolerence);
		}

		if (isIncluded) {
			if (selectionRect.contains(boundRect))
				return true;
		} else {
			if (boundRect.intersects(selectionRect.left, selectionRect.top,
					selectionRect.right, selectionRect.bottom))
				return true;
		}

		return false;
	}

	@Override
	public synchronized void moveBy(Point offset) {
		// An offset that would push a non-text sprite off the canvas is dropped whole rather than
		// clamped, leaving path, hit area and bounds unchanged.
		if (isMovedBoundsValid(offset)) {
			dragBehavior.moveBy(offset);
			translateHitArea(offset);
			computeBounds();
		}
	}

	/**
	 * newPosition is absolute: the sprite is moved by newPosition less its top-left in one step,
	 * so a target off the canvas leaves it in place; e.g. left 10 and a target of 30 give +20.
	 */
	public void moveTo(Point newPosition) {
		Point moveOffset = new Point(bounds.left, bounds.top);
		moveOffset.negate();
		moveOffset.offset(newPosition.x, newPosition.y);
		this.moveBy(moveOffset);
	}

	public boolean isMovedBoundsValid(Point offset) {
		if (this instanceof TextSprite) {
			return true;
		}

		if (bounds.left + offset.x < 0 || bounds.top + offset.y < 0)
			return false;

		if (bounds.right + offset.x > Setting.getInstance().getCanvasWidth() - 1
				|| bounds.bottom + offset.y > Setting
						.getInstance().getCanvasHeight() - 1)
			return false;

		return true;
	}

	@Override
	public void resizeTo(Rect newBounds) {
		// sort swaps inverted edges so width and height are non-negative before the size is
		// applied; moveTo then places the top-left corner.
		newBounds.sort();
		dragBehavior.resizeTo(newBounds);

		Point newPosition = new Point(newBounds.left, newBounds.top);
		moveTo(newPosition);
	}

	@Override
	public boolean isSelected() {
		return selectBehavior.isSelected();
	}

	@Override
	public void select() {
		selectBehavior.select();
	}

	@Override
	public void deselect() {
		selectBehavior.deselect();
	}

	public void setBehavior(IHittable ht, IDraggable dr, ISelectable se) {
		hitBehavior = ht;
		dragBehavior = dr;
		selectBehavior = se;
	}
}
