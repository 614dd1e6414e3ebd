/*
 * Draws a page thumbnail with a red rectangle that marks the part of the full canvas currently on
 * screen. setThumbBitmap must come first: it centers the bitmap and provides the sizes that
 * setCanvasRect uses to size the rectangle and its movement scale. Callers then shift the
 * rectangle with setCurrentArea, or set it directly, and keep it on the bitmap with checkArea.
 */
package com.cylazo.sketchmemo_p1000.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cylazo.dionote.engine.Setting;

public class ThumbCanvasView extends ImageView {

    private Bitmap mThumbBitmap;

    private float selX;     // SelectingView X좌표
    private float selY ;    // SelectingView Y좌표
    private float posX;
    private float posY;

    private float areaWidth;
    private float areaHeight;
    /**
     * Thumbnail pixels per canvas pixel along the width. It is applied to both axes.
     */
    private float moveScale;
    private static final float THUMB_LAYOUT_WIDTH = 91;
    private static final float THUMB_LAYOUT_HEIGHT = 68.25f;

    private Rect mCanvasRect;
    public ThumbCanvasView(Context context) {
        super(context);
    }

    public ThumbCanvasView(Context context, int width, int height) {
        super(context);
    }

    public ThumbCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ThumbCanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is drawn first so the selection outline lands on top of it.
        canvas.drawBitmap(mThumbBitmap, posX, posY,  null);
        drawBackground(canvas);
    }

    public void drawBackground(Canvas canvas) {
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.RED);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(2);
        canvas.drawRect(new RectF(selX, selY, selX+areaWidth, selY+areaHeight), bgPaint);

        // Calling invalidate at the end of every draw schedules another draw pass.
        invalidate();
    }

    public void setCurrentArea(int dx, int dy) {
        // Converts a canvas scroll into thumbnail pixels. With a 120 px bitmap and a 1200 px
        // canvas, moveScale is 0.1, so dx = 50 moves the rectangle 5 px.
        float moveX = dx * moveScale;
        float moveY = dy * moveScale;

        selX = selX + moveX;
        selY = selY + moveY;
    }

    public void checkArea() {
        // Clamps the rectangle inside the drawn bitmap. If the rectangle is larger than the
        // bitmap, the later right and bottom clamps win.
        if(selX <= posX) selX = posX;
        if(selY <= posY) selY = posY;

        if(selX+areaWidth >= posX+mThumbBitmap.getWidth()) selX = posX+mThumbBitmap.getWidth()-areaWidth;
        if(selY+areaHeight >= posY+mThumbBitmap.getHeight()) selY = posY+mThumbBitmap.getHeight()-areaHeight;
    }


    public void setThumbBitmap(Bitmap bmp) {
        mThumbBitmap = bmp;

        // center the bitmap inside the thumbnail layout
        float scale = getResources().getDisplayMetrics().density;
        // For a landscape bitmap at density 1.5, the layout is 102.375 px tall, so an 80 px tall
        // bitmap gets posY = 51.1875 - 40 = 11.1875.
        if( mThumbBitmap.getWidth() > mThumbBitmap.getHeight() ) {
            posX = 0;
            posY = (THUMB_LAYOUT_HEIGHT*scale)/2 - mThumbBitmap.getHeight()/2;
        } else {
            posX = (THUMB_LAYOUT_WIDTH*scale)/2 - mThumbBitmap.getWidth()/2;
            posY = 0;
        }
        // A zero coordinate is taken as not yet set, so only those positions start at the bitmap
        // corner.
        if(selX == 0)selX = posX;
        if(selY == 0)selY = posY;
    }
    public void setCanvasRect(Rect canvasRect) {
        final Setting setting = Setting.getInstance();
        mCanvasRect = new Rect(canvasRect);

        if(mCanvasRect != null) {
            // If the screen is wider than the canvas, the rectangle covers the whole bitmap width.
            // Otherwise it is scaled: a screen of 800, a canvas of 1600 and a bitmap of 120 give
            // 60.
            if(setting.getScreenWidth() > mCanvasRect.width())
                areaWidth = mThumbBitmap.getWidth();
            else
                areaWidth = (float)(setting.getScreenWidth()*mThumbBitmap.getWidth())/mCanvasRect.width();

            if(setting.getScreenHeight() > mCanvasRect.height())
                areaHeight = mThumbBitmap.getHeight();
            else
                areaHeight = (float)(setting.getScreenHeight()*mThumbBitmap.getHeight())/mCanvasRect.height();

            moveScale = (float)mThumbBitmap.getWidth()/mCanvasRect.width();
        }
    }
    public float getSelx() {
        return selX;
    }

    public float getSely() {
        return selY;
    }

    public void setSelPosition(float x, float y) {
        selX = x;
        selY = y;
    }
}
