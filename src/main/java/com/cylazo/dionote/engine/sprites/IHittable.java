/*
 * Strategy that builds, shifts and tests a sprite's hit area against a point or a region.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Point;
import android.graphics.Region;

public interface IHittable {
	void calculateHitArea();
	void translateHitArea(Point translationOffset);
	boolean isHitted(Point point);
	boolean isHitted(Region region);
}
