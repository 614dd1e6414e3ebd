/*
 * One piece of a route drawn on the map through the map's projection. Mode 1 draws the start point
 * as a dot at the first GeoPoint, mode 2 a line from the first GeoPoint to the second in the
 * overlay's colour, mode 3 the end point as a dot at the second GeoPoint. The three-argument
 * constructor uses the default colour (blue). Drawn in the map's second (non-shadow) pass.
 */
package com.cylazo.sketchmemo_p1000.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class PathOverlay extends Overlay {

    public static final int MODE_START = 1;
    public static final int MODE_SEGMENT = 2;
    public static final int MODE_END = 3;

    private static final int DEFAULT_COLOR = Color.BLUE;
    private static final float POINT_RADIUS = 6;
    private static final float LINE_WIDTH = 5;

    private final GeoPoint gp1;
    private final GeoPoint gp2;
    private final int mode;
    private final int color;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PathOverlay(GeoPoint gp1, GeoPoint gp2, int mode) {
        this(gp1, gp2, mode, DEFAULT_COLOR);
    }

    public PathOverlay(GeoPoint gp1, GeoPoint gp2, int mode, int color) {
        this.gp1 = gp1;
        this.gp2 = gp2;
        this.mode = mode;
        this.color = color;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();

        if (mode == MODE_START || mode == MODE_END) {
            Point p = projection.toPixels(mode == MODE_START ? gp1 : gp2, null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, POINT_RADIUS + 2, paint);
            paint.setColor(color);
            canvas.drawCircle(p.x, p.y, POINT_RADIUS, paint);
        } else if (mode == MODE_SEGMENT) {
            Point p1 = projection.toPixels(gp1, null);
            Point p2 = projection.toPixels(gp2, null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(LINE_WIDTH);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        }
    }
}
