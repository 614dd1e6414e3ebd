/*
 * A vertical six-step zoom control that draws a seek-point image on the step the user touches. At
 * construction, six stacked regions are built from dimension resources, each with a point
 * rectangle for the image. The control then shows the point for the host InkMemo's current
 * mProgress. Touches find the region under the finger and report step index + 4 back to
 * InkMemo.progressChanged. The context must be an InkMemo, and mProgress must be between 4 and 9.
 */
package com.cylazo.sketchmemo_p1000.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.InkMemo;

import java.util.ArrayList;

public class ZoomSeekBar extends View {
    
    /**
     * Touch regions and their matching image rectangles share indices.
     */
    private ArrayList<Rect> mZoomRects = new ArrayList<Rect>();
    private ArrayList<Rect> mZoomPoints = new ArrayList<Rect>();
    
    private int zoomRectWidth;
    private int zoomRectHeight;
    private int zoomPointOffsetTop;
        
    private Context m_Context;
    
    private Resources m_Res;
    
    private Bitmap m_SeekPoint;
    private Rect mCurRect;
    
    private int seekPointWidth;
    private int seekPointHeight;
    
    public ZoomSeekBar(Context context) {
        super(context);
        m_Context = context;
        setConstant();
        makeZoomRegion();
    }

    public ZoomSeekBar(Context context, AttributeSet attr) {
        super(context, attr);
        m_Context = context;
        setConstant();
        makeZoomRegion();
    }

    public ZoomSeekBar(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        m_Context = context;
        setConstant();
        makeZoomRegion();
    }
    
    private void setConstant() {
        m_Res = m_Context.getResources();
        zoomRectWidth = m_Res.getDimensionPixelSize(R.dimen.zoom_seekbar_width);
        zoomRectHeight = m_Res.getDimensionPixelSize(R.dimen.zoom_seekbar_height);
        zoomPointOffsetTop = m_Res.getDimensionPixelSize(R.dimen.zoom_point_offset_top);
        
        m_SeekPoint = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_point);
        seekPointWidth = m_SeekPoint.getWidth();
        seekPointHeight = m_SeekPoint.getHeight();
    }
    
    private void makeZoomRegion() {
        Rect rect;
        Rect pt;
        int bottom = 0;
        
        // regions are inserted at the front, so index 0 is the lowest one
        for (int i = 0 ; i < 6 ; i++) {
            // With a height of 20, the regions span y 0-20 up to 100-120. After the front inserts,
            // index 5 is y 0-20 and index 0 is y 100-120.
            rect = new Rect(0, bottom, zoomRectWidth, bottom+zoomRectHeight );
            mZoomRects.add(0, rect);
            
            pt = new Rect(rect.left, rect.top + zoomPointOffsetTop, seekPointWidth, bottom + zoomPointOffsetTop + seekPointHeight );
            mZoomPoints.add(0, pt);
            bottom += zoomRectHeight;
        }
        
        checkAndSetPoint();
    }
    
    /**
     * Rect.contains excludes the bottom and right edges, so a boundary y belongs to the region
     * below it. For example, with a height of 20, y = 30 hits index 4 and reports progress 8.
     */
    private void checkAndSetPoint(int x, int y) {
        int size = mZoomRects.size();
        Rect rect;
        
        for (int i = 0 ; i < size ; i++) {
            rect = mZoomRects.get(i);
            if (rect.contains(x, y)) {
                mCurRect = mZoomPoints.get(i);
                ((InkMemo)m_Context).progressChanged(i + 4);
            }
        }
    }
    
    public void checkAndSetPoint() {
        // Maps progress 4..9 to indices 0..5. Any other value throws IndexOutOfBoundsException.
        mCurRect = mZoomPoints.get(((InkMemo)m_Context).mProgress - 4); 
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                checkAndSetPoint((int)event.getX(), (int)event.getY());
                break;
        }        
        // The event is always consumed, so the move and up events keep arriving for dragging.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        if (canvas == null) return;
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The seek-point bitmap is scaled into the current point rectangle.
        canvas.drawBitmap(m_SeekPoint, null, mCurRect, paint);
    }
}
