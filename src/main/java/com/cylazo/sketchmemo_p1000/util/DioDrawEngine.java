/*
 * Wraps one shared drawing engine behind a lazily created singleton. The caller initializes it
 * with a Context and attaches a view, then forwards touches, drawing, undo and redo, mode changes
 * and thumbnail requests to the current ModeContext. Pen colors, widths, text settings and the
 * canvas and screen rectangles live in the shared Setting singleton, which this class reads and
 * writes. Most forwarding methods use m_CurrentMode directly, so they need initialEngine to have
 * run with no dispose since. Initialization, canvas resizing and touch handling lock on the
 * singleton instance so they do not interleave.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.cylazo.dionote.engine.IBackgroundDrawable;
import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.modes.IModeState;
import com.cylazo.sketchmemo_p1000.ui.DioNoteSetting;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.smartmemo.engine.modes.ModeContext;
import com.cylazo.smartmemo.engine.sprites.SpriteFactory;

public class DioDrawEngine {

    /**
     * Holder idiom: INSTANCE is built on the first call to getInstance, and class loading makes
     * that creation happen once, safely across threads.
     */
    private static class EngineHolder {
        private final static DioDrawEngine INSTANCE = new DioDrawEngine();
    }

    public static DioDrawEngine getInstance() { return EngineHolder.INSTANCE; }

    /**
     * Null before initialEngine and after dispose; isInitalized reports exactly this.
     */
    private ModeContext m_CurrentMode = null;
    private View m_OwnerView = null;
    private Context m_Context = null;
    private Setting setting = Setting.getInstance();

    /**
     * Only the first call after creation or dispose builds a ModeContext and sets the canvas and
     * screen rects. Later calls only reload pen and text settings from preferences through
     * getDefaultCanvasOption and leave the canvas size unchanged.
     */
    public void initialEngine(Context c) {
        synchronized(EngineHolder.INSTANCE) {
            m_Context = c;
            int[] WidthHeight = new int[2];

            if (null == m_CurrentMode) { // dispose() isn't called or initialEngine is called right after instance is made.
                if (this.getDefaultCanvasOption(WidthHeight)) {
                    setting.setCanvasRect(new Rect (0, 0, WidthHeight[0], WidthHeight[1]));
                }
                else {
                    setting.setCanvasRect(new Rect (0, 0, 10, 10));
                }
                setting.setScreenRect(new Rect (0, 0, 854, 480));
                m_CurrentMode = new ModeContext(null , new SpriteFactory());
            }
            else {
                this.getDefaultCanvasOption(WidthHeight);
            }
        }
    }

    public void dispose() {
        if(m_CurrentMode != null) {
            m_CurrentMode.dispose();
        }
        // Cleared even when already null, so dispose can be called repeatedly and a later
        // initialEngine rebuilds the mode.
        m_CurrentMode = null;
    }

    public boolean isInitalized() { return (m_CurrentMode != null); }

    public void setStrokeWidth(int w) { setting.setStrokeWidth(w); }
    public int getStrokeWidth() { return setting.getStrokeWidth(); }
    public void setTextColor(int color) { setting.setTextColor(color);}
    public int getTextColor() { return setting.getTextColor(); }
    public void setTextSize(int size) { setting.setTextSize(size); }
    public int getTextSize() { return setting.getTextSize(); }
    public void setStrokeColor(int color) {
        setting.setStrokeColor(color);
    }
    public int getStrokeColor() {
        return setting.getStrokeColor();
    }

    public void setFillPenColor(int color) {
        setting.setFillColor(color);
    }

    public int getFillPenColor() {
        return setting.getFillColor();
    }

    public void setFillPenWidth(int width) {
        setting.setFillWidth(width);
    }

    public int getFillPenWidth() {
        return setting.getFillWidth();
    }

    /**
     * Both arrays need at least four slots. Slot 1 is left untouched, slot 3 is zeroed, and slot 2
     * of the widths holds the text size rather than a width.
     */
    public void getAllColorsnWidths(int[] m_colors, int[] m_widths) {
        m_colors[0] = Setting.getInstance().getStrokeColor();
        m_widths[0] = Setting.getInstance().getStrokeWidth();
        m_colors[3] = 0 ;
        m_widths[3] = 0 ;
        m_colors[2] = Setting.getInstance().getTextColor();
        m_widths[2] = Setting.getInstance().getTextSize(); /* for compute, m_widths is changed to size not width, textcolor, textsize */
    }

    /**
     * Also writes zero into slot 3 of the caller's arrays, so the arrays are changed as well as
     * read.
     */
    public void setAllColorsnWidths(int[] m_colors, int[] m_widths) {
        Setting.getInstance().setStrokeColor(m_colors[0]);
        Setting.getInstance().setStrokeWidth(m_widths[0]);
        m_colors[3] = 0;
        m_widths[3] = 0;
        Setting.getInstance().setTextColor(m_colors[2]);
        Setting.getInstance().setTextSize(m_widths[2]); /* for compute, m_widths is changed to size not width, textcolor, textsize */
    }

    /**
     * Must follow initialEngine. The view kept here is later cast to IBackgroundDrawable for
     * thumbnails, so it has to implement that interface.
     */
    public void setCurrnetview(View OriginalView) {
        m_OwnerView = OriginalView;
        m_CurrentMode.setCurrentView(OriginalView);
    }

    public void setCanvasRect(Rect r) {
        if (r != null) {
            synchronized(EngineHolder.INSTANCE) {
                // An unchanged rect returns early, so the stage is not resized again for a
                // repeated size.
                if (!r.equals(setting.getCanvasRect())) {
                    setting.setCanvasRect(r);
                    ModeContext currentMode = m_CurrentMode;
                    // m_CurrentMode reads as null while the stage is resized, so isInitalized is
                    // false in that window; it is restored afterwards only if it was set.
                    m_CurrentMode = null;
                    if (currentMode != null) {
                        currentMode.stage.setCanvasRect(r);
                        m_CurrentMode = currentMode;
                    }
                }
            }
        }
    }

    /**
     * Returns a copy so callers cannot change the stored rect through it.
     */
    public Rect getCanvasRect() {
        return new Rect(setting.getCanvasRect());
    }

    /**
     * Stores a copy of the rect and, unlike setCanvasRect, takes no lock.
     */
    public void setScreenRect(Rect r) {
        if (r != null) {
            if (!r.equals(setting.getScreenRect())) {
                setting.setScreenRect(new Rect(r));

            }
        }
    }

    public Rect getScreenRect() {
        return new Rect(setting.getScreenRect());
    }

    /**
     * Returns false only when the array has fewer than two slots. Otherwise it fills in the size
     * and also loads stroke, fill and text settings from the "DioNoteCanvasSize" preferences into
     * Setting, with the fill width fixed at 12.
     */
    private boolean getDefaultCanvasOption(int[] nWidthHeight) {
        boolean ret = true;

        if (2 > nWidthHeight.length) {
            ret = false;
        }
        else {
            SharedPreferences option = m_Context.getSharedPreferences("DioNoteCanvasSize", Context.MODE_PRIVATE);
            // The option is fixed here, so the switch takes the FIT_TO_SCREEN branch and yields 10
            // by 10.
            DioNoteSetting.OptionType canvasSize = DioNoteSetting.OptionType.FIT_TO_SCREEN;

            switch(canvasSize) {
                case SIZE_854X480 :
                    nWidthHeight[0] = 854;
                    nWidthHeight[1] = 480;
                    break;
                case SIZE_800X480 :
                    nWidthHeight[0] = 800;
                    nWidthHeight[1] = 480;
                    break;
                case SIZE_480X320 :
                    nWidthHeight[0] = 480;
                    nWidthHeight[1] = 320;
                    break;
                case SIZE_A4 :
                    nWidthHeight[0] = 674;
                    nWidthHeight[1] = 1000;
                    break;
                case FIT_TO_SCREEN :
                default :
                    nWidthHeight[1] = 10;
                    nWidthHeight[0] = 10;
                    break;
            }

            // Defaults apply when a key is absent, for example stroke width 5 and text size 10;
            // colors are packed ARGB ints.
            int strokeColor = option.getInt(DioNoteSetting.STROKE_COLOR, DioNoteSetting.DEFAULT_STROKE_COLOR);
            int FillStrokeColor = option.getInt(DioNoteSetting.FILL_STROKE_COLOR, DioNoteSetting.DEFAULT_FILL_STROKE_COLOR);
            int textColor = option.getInt(DioNoteSetting.TEXT_COLOR, DioNoteSetting.DEFAULT_TEXT_COLOR);
            int strokeWidth = option.getInt(DioNoteSetting.STROKE_WIDTH, DioNoteSetting.DEFAULT_STROKE_WIDTH);
            int textSize = option.getInt(DioNoteSetting.TEXT_SIZE, DioNoteSetting.DEFAULT_TEXT_SIZE);

            setting.setStrokeColor(strokeColor);
            setting.setStrokeWidth(strokeWidth);
            setting.setTextColor(textColor);
            setting.setTextSize(textSize);
            setting.setFillColor(FillStrokeColor);
            setting.setFillWidth(DioNoteSetting.DEFAULT_FILL_STROKE_WIDTH);
        }
        return ret;
    }

    public void loadFromSlide(DioSlide stuff) {
        // A slide with zero or negative width or height falls back to a 600 by 847 canvas.
        Rect cRect = new Rect(0, 0, stuff.GetWidth(), stuff.GetHeight());
        if (cRect.width() <= 0 || cRect.height() <= 0) {
            cRect = new Rect(0, 0, 600, 847);
        }

        // The canvas is resized before the sprites and undo/redo stacks go to the stage. Then
        // panning is reset to the origin and the sprites are rendered before the mode invalidates.
        setCanvasRect(cRect);

        m_CurrentMode.stage.setData(stuff.listOfSprites, stuff.mUndoStack, stuff.mRedoStack );

        m_CurrentMode.stage.setPanning(new Point(0, 0));

        m_CurrentMode.stage.renderSprites(true);

        m_CurrentMode.invalidate();
    }

    public Bitmap getThumbImage(int w, int h) {
        return m_CurrentMode.getThumbnail((IBackgroundDrawable)m_OwnerView, w, h);
    }

    public Bitmap getThumbImageAroundSprites(int w, int h) {
        return m_CurrentMode.getThumbnailAroundSprites((IBackgroundDrawable)m_OwnerView, w, h);
    }

    /**
     * Renders at the full canvas size held in Setting, along the same path as getThumbImage.
     */
    public Bitmap getFullImage() {
        return m_CurrentMode.getThumbnail((IBackgroundDrawable)m_OwnerView, setting.getCanvasWidth(), setting.getCanvasHeight());
    }

    public IModeState getMode() {
        return m_CurrentMode.getMode();
    }
    public void setMode(IModeState state) { m_CurrentMode.changeModeTo(state); }

    /**
     * Locks like initialEngine and setCanvasRect, so a touch is not processed while the mode is
     * being built or resized.
     */
    public void onTouchEvent(MotionEvent event) {
        synchronized(EngineHolder.INSTANCE) {
            m_CurrentMode.onTouchEvent(event);
        }
    }

    public void setPanning(Point newPanning) {
        m_CurrentMode.stage.setPanning(newPanning);
    }

    public void onDraw(Canvas canvas) {
        m_CurrentMode.onDraw(canvas);
    }

    public void redo() {
        m_CurrentMode.redo();
    }

    public void undo() {
        m_CurrentMode.undo();
    }

    public boolean isUndoable() {
        return m_CurrentMode.isUndoable();
    }

    public boolean isRedoable() {
        return m_CurrentMode.isRedoable();
    }

    public void deSelectSprite() {
        // The event is an ACTION_DOWN at (-1, -1), a negative position outside the canvas, and the
        // same event is then resent as ACTION_UP.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1.0f, -1.0f, 0);

        m_CurrentMode.onTouchEvent(event);

        event.setAction(MotionEvent.ACTION_UP);
        m_CurrentMode.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Simulates a tap at (x, y) by sending one reused event as ACTION_DOWN and then ACTION_UP;
     * unlike onTouchEvent, it takes no lock.
     */
    public void addTouchEvent(int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        m_CurrentMode.onTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        m_CurrentMode.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Only stores the zoom factor in Setting; nothing here redraws.
     */
    public void setScale(float factor) {
        Setting.getInstance().setZoomFactor(factor);
    }
}
