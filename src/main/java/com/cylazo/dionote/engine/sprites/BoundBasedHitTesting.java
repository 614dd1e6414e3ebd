/*
 * Hit testing against a renderable's rectangular bounds only; with no per-pixel area, calculating
 * and translating the hit area do nothing.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

public class BoundBasedHitTesting implements IHittable {
	private IRenderable spriteRenderable;

	public BoundBasedHitTesting(IRenderable renderable) {
		spriteRenderable = renderable;
	}

	@Override
	public void calculateHitArea() {

	}

	@Override
	public void translateHitArea(Point offset) {

	}

	@Override
	public boolean isHitted(Point point) {
		// Bounds are recomputed on every test, so they follow the sprite without translateHitArea.
		Rect bounds = spriteRenderable.computeBounds();
		if (!spriteRenderable.isVisible() || !bounds.contains(point.x, point.y)) {
			return false;
		}

		return true;
	}

	@Override
	public boolean isHitted(Region region) {
		if (spriteRenderable.isVisible() == false) {
			return false;
		} else {
			Rect bounds = spriteRenderable.computeBounds();

			Region hittedRegion = new Region(region);
			// op returns whether the intersection is non-empty; working on a copy leaves the
			// caller's region untouched.
			return hittedRegion.op(bounds, Region.Op.INTERSECT);
		}
	}

}
