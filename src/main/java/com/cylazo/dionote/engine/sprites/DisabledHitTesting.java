/*
 * Hit testing that never reports a hit, so a sprite using it cannot be picked by point or region;
 * the hit-area calls do nothing.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Region;

public class DisabledHitTesting implements IHittable {

	@Override
	public void calculateHitArea() {

	}

	@Override
	public void translateHitArea(Point translationOffset) {

	}

	@Override
	public boolean isHitted(Point point) {
		return false;
	}

	@Override
	public boolean isHitted(Region region) {
		return false;
	}

}
