/*
 * Records a freehand stroke as timestamped points plus a smoothed Path built from quadratic
 * segments, then draws it live, once complete, or into an offscreen bitmap. Callers feed points
 * through addPoint, which returns the area to redraw, and finish with endStroke, which closes the
 * path and registers the sprite with SpriteRegion for hit testing. Paint width pads every bounds
 * rectangle, and Type picks the mask filter. The static scratch objects are shared by every
 * instance.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cylazo.dionote.engine.Setting;

import java.util.ArrayList;

public class StrokeSprite extends AbstractSprite {

	public enum Type {
		WRITE, MARK, FILL, TEXT, BLUR, EMBOSS;

		@Override
		public String toString() {
			return name().toLowerCase();
		}
	};

	public class Data {
		public Point point; // Stroke(Path) Vertices.
		public long timestamp; // Stroke Vertex Timestamp.

		Data(final Point point, final long timestamp) {
			this.point = point;
			this.timestamp = timestamp;
		}
	};

	// Pre-allocated parameters to avoid per-call allocations.
	private final static Point lastQpoint = new Point();
	private final static Rect old_refreshRect = new Rect();
	private final static MaskFilter mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
	private final static BlurMaskFilter blur = new BlurMaskFilter(3, BlurMaskFilter.Blur.INNER);

	/** Reusable structure to compute the current stroke bounds quickly. */
	private RectF strokeBounds = new RectF();

	private Paint strokePaint;
	private Type strokeType;

	public Path strokePath;
	public ArrayList<Data> strokeSeries;
	public boolean completeStroke;

	public StrokeSprite() {
		initializePathSeries();
		initializeStrokeAttributes();
	}

	/**
	 * Appends a point and returns the area to redraw. That area is the new segment's box padded by
	 * the stroke width, unioned with the previous segment's box, because adding a midpoint moves
	 * where the prior curve ends. The caller's Point is clamped in place and stored, not copied.
	 * The result is an empty Rect for a stroke's first point or after dispose.
	 */
	public Rect addPoint(final Point point, final long time) {
		final Rect refreshRect;
		if (strokeSeries == null) {
			refreshRect = new Rect();
		}
		else {
			final int nStrokeSize = strokeSeries.size();

			Point lastPoint = null;
			if (nStrokeSize > 0) {
				lastPoint = strokeSeries.get(nStrokeSize - 1).point;
			}

			final Rect canvasRect = Setting.getInstance().getCanvasRect();

			// region[ Boundary
			point.x = Math.max(0, point.x);
			point.y = Math.max(0, point.y);
			// Clamp into the canvas, e.g. on an 800x600 canvas (-5, 700) becomes (0, 599).
			point.x = Math.min(canvasRect.width() - 1, point.x);
			point.y = Math.min(canvasRect.height() - 1, point.y);
			// endregion ]

			if (nStrokeSize == 0) {
				// Set start point.
				strokePath.moveTo(point.x, point.y);
				old_refreshRect.set(0, 0, 0, 0); // Reset(1st point only).
			}
			else {
				// Build quadratic curves.
				lastQpoint.set((lastPoint.x + point.x) / 2, (lastPoint.y + point.y) / 2);
				strokePath.quadTo(lastPoint.x, lastPoint.y, lastQpoint.x, lastQpoint.y);
			}

			strokeSeries.add(new Data(point, time));
			final int nWidth = (int) strokePaint.getStrokeWidth();

			// Compute Union if position is changed and redraw.
			if (nStrokeSize >= 1) {
				refreshRect = new Rect(lastPoint.x, lastPoint.y, point.x, point.y);
				refreshRect.sort();
				// With width 4 the box (10,20)-(30,40) grows to (6,16)-(34,44); padding by the
				// full width covers the half-width on each side plus the round caps.
				refreshRect.left -= nWidth;
				refreshRect.top -= nWidth;
				refreshRect.right += nWidth;
				refreshRect.bottom += nWidth;
			}
			else {
				refreshRect = new Rect();
			}

			computeBounds(); // Return AbstractSprite Bounds

			final Rect r = new Rect();
			r.set(refreshRect);
			// The copy is taken before the union, so the saved rectangle covers only this segment
			// and the chain of unions does not keep growing.
			refreshRect.union(old_refreshRect);
			old_refreshRect.set(r);
		}

		return refreshRect;
	}

	@Override
	public Rect computeBounds() {
		if (strokePath == null) {
			return new Rect();
		}
		else {
			// Approximate bounds computed from the path's control points,
			// widened by the stroke width.

			strokePath.computeBounds(strokeBounds, false);
			bounds.set((int) strokeBounds.left, (int) strokeBounds.top, (int) strokeBounds.right,
					(int) strokeBounds.bottom);

			final int nWidth = (int) strokePaint.getStrokeWidth();
			bounds.sort();
			bounds.left -= nWidth;
			bounds.top -= nWidth;
			bounds.right += nWidth;
			bounds.bottom += nWidth;
		}

		return bounds;
	}

	public void endStroke() {
		if (strokeSeries != null) {
			final int size = strokeSeries.size();
			// The curve chain stops at the last midpoint; this line reaches the final point,
			// shifted one pixel right (in the stored point too), so even a single-point stroke
			// gets a nonzero segment.
			Point point = strokeSeries.get(size - 1).point;
			point.offset(1, 0);
			strokePath.lineTo(point.x, point.y);
			completeStroke = true;
			computeBounds();

			// To prevent accumulation of Mark strokes.
			if (strokeType == Type.MARK) {
				// Mark strokes keep only their path, which is all that render and renderOffscreen
				// draw once the stroke is complete.
				strokeSeries.clear();
			}
			SpriteRegion.getInstance().addSprite(this);
		}
	}

	public int getColor() {
		return strokePaint.getColor();
	}

	public Paint getPaint() {
		return strokePaint;
	}

	public Type getType() {
		return strokeType;
	}

	public int getWidth() {
		return (int) strokePaint.getStrokeWidth();
	}

	private void initializePathSeries() {
		strokePath = new Path();
		strokeSeries = new ArrayList<Data>();
	}

	private void initializeStrokeAttributes() {
		strokePaint = new Paint();
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);

		completeStroke = false;
	}

	@Override
	public Rect render(final Canvas canvas, final Rect refreshRect) {

		if (strokeSeries == null) {
			return new Rect();
		}

		if (isHitted(refreshRect, false) == false) {
			return new Rect();
		}

		final Paint workPaint = new Paint(getPaint());

		// Colour 0 is fully transparent; SRC mode writes it straight over existing pixels, so the
		// stroke erases instead of blending to nothing.
		if (getColor() == Color.TRANSPARENT) { // Transparent Setting.
			workPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			setType(Type.WRITE);
		}
		else {
			setType(strokeType);
		}

		final int nSize = strokeSeries.size();

		// While drawing is still in progress the path ends at the last midpoint, so a temporary
		// copy extends it to the newest point and leaves strokePath untouched.
		if (completeStroke == false && nSize >= 2) {
			Point point = strokeSeries.get(nSize - 1).point;

			Path p = new Path(strokePath);
			p.lineTo(point.x, point.y);
			canvas.drawPath(p, workPaint);
			p.reset();
		}
		else {
			canvas.drawPath(strokePath, workPaint);
		}

		return refreshRect;
	}

	@Override
	public Bitmap renderOffscreen() {
		Bitmap strokeBitmap = null;

		if (strokePath == null) {
			return null;
		}

		Canvas canvas = new Canvas();
		Path normalizedPath = new Path(strokePath);
		// Shift the path so the top-left corner of bounds lands at the bitmap origin; bounds must
		// be current, which addPoint and endStroke keep via computeBounds.
		normalizedPath.offset(-bounds.left, -bounds.top);

		strokeBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		canvas.setBitmap(strokeBitmap);

		canvas.drawPath(normalizedPath, strokePaint);

		return strokeBitmap;
	}

	public void setColor(final int color) {
		strokePaint.setColor(color);
	}

	public void setType(final Type type) {
		this.strokeType = type;

		switch (type) {
		// Unknown types fall through to WRITE and get no mask filter; only BLUR and EMBOSS attach
		// the shared static filters.
		default:
		case WRITE:
			strokePaint.setMaskFilter(null);
			break;

		case MARK:
			strokePaint.setMaskFilter(null);
			break;

		case FILL:
			strokePaint.setMaskFilter(null);
			break;

		case TEXT:
			strokePaint.setMaskFilter(null);
			break;

		case BLUR:
			strokePaint.setMaskFilter(blur);
			break;

		case EMBOSS:
			strokePaint.setMaskFilter(mEmboss);
			break;
		}
	}

	public void setWidth(final int width) {
		strokePaint.setStrokeWidth(width);
	}

	@Override
	public void dispose() {
		// With both fields null afterwards, addPoint and render return empty Rects and
		// renderOffscreen returns null.
		if (strokeSeries != null) {
			strokeSeries.clear();
		}

		if (strokePath != null) {
			strokePath.reset();
		}

		strokeSeries = null;
		strokePath = null;
	}
}
