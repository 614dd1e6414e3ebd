/*
 * Hosts a drawing canvas view that passes touch input to the shared DioDrawEngine and draws the
 * slide background and the engine's content, shifted by a pan offset and scaled by a zoom factor.
 * m_CanvasRect holds both values: left/top are the pan offset and its size is the slide size times
 * m_CanvasScale. setDrawingPosition clamps and centers that rect and sends the offset to the
 * engine. In text mode the view also runs a floating EditText and a move button in the parent
 * AbsoluteLayout, which the engine drives through the ITextEditable callbacks. InitCanvas needs a
 * laid-out size, and scaling or background calls need slide info first.
 */
package com.cylazo.sketchmemo_p1000.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.dionote.engine.IBackgroundDrawable;
import com.cylazo.dionote.engine.ITextEditable;
import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.modes.IModeState;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.util.DioDrawEngine;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;
import com.cylazo.smartmemo.engine.modes.ModeContext;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CanvasView extends View implements ITextEditable, IBackgroundDrawable{
    private DioDrawEngine   m_DrawEngine = DioDrawEngine.getInstance();

    private boolean         m_bIgnoreTouchEvent = false;
    /**
     * Default size only; onLayout replaces it with the view's real size and the constructor taking
     * a width and height replaces it at once.
     */
    private Rect            m_ScreenRect = new Rect(0, 0, 854, 480);
    /**
     * left/top are the pan offset, which onDraw subtracts, and width/height are the scaled slide
     * size. Most text-box and button placement math reads this rect.
     */
    private Rect            m_CanvasRect = m_DrawEngine.getCanvasRect();
    private Bitmap          m_BackgroundImage;
    /**
     * Scale-then-translate transform built by setBackgroundBitmap so the image fits inside the
     * slide and is centered.
     */
    private Matrix          m_BgImageMatrix = new Matrix();

    public enum CANVAS_MODE {MODE_NONE, DRAWING_MODE, FILL_MODE, TEXT_MODE, DELETE_MODE, SELECT_MODE, PANNING_MODE}
    private CANVAS_MODE     m_Mode = CANVAS_MODE.MODE_NONE;

    //text mode parameters
    private EditText        m_EditText;
    private ImageButton     m_BoxMoveBtn;
    /**
     * Pixel size of the move-button drawable, read once in makeEditText and used to place the
     * button beside the text box.
     */
    private int             m_MoveBtnWidth;
    private int             m_MoveBtnHeight;
    /**
     * Last raw screen position seen by the move-button listener; each MOVE event measures its
     * delta from here and then stores the new position.
     */
    private int             m_MoveBtnX;
    private int             m_MoveBtnY;

    private boolean         m_bInit = false;
    private Context         m_Context;
    public enum EDIT_RECT {NONE, RIGHT, BOTTOM, BOTTOM_RIGHT}
    /**
     * Which edge of the text box is being dragged to resize it; set on DOWN and cleared on UP, and
     * MOVE events resize only while it is not NONE.
     */
    private EDIT_RECT       m_ResizeSpot;

    public enum EDIT_MOVE {NONE, LT, RT, LB, RB, LU, LL, RR, RD, IR, ILT, IRB}
    private EDIT_MOVE       m_MoveMode = EDIT_MOVE.NONE;

    private ImageButton     m_ExpandBtn;
    /**
     * When false, the canvas is drawn unscaled and is not centered by setDrawingPosition, and the
     * expand button may be shown instead.
     */
    private boolean         m_bSetScale = true;
    private float           m_CanvasScale = 1;
    /**
     * Zoom chosen by setFitToScreen, kept so callers can return to the fitted zoom through
     * getInitScale.
     */
    private float           m_InitScale = 1;

    private DioSlide        m_CurSlideInfo;
    private FileInfo        m_FileInfo;
    private View.OnTouchListener    m_PostTouchListener;
    /**
     * True while text is loaded into the box by code; the text watcher then skips its
     * revert-on-overflow step so loaded text is never rejected.
     */
    private boolean         m_bSetText = false;
    /**
     * Shared span objects, by index: 0 color, 1 bold, 2 italic, 3 underline, 4 strikethrough, 5
     * absolute size in pixels. Reusing the same instances lets setSpan move an existing span
     * instead of stacking duplicates.
     */
    private Object[]        m_TextAttributeSpans = new Object[6];
    private int             m_nOldX, m_nOldY;
    private int             m_editSelectin;
    /**
     * Snapshot of the text and cursor taken before each edit, so an edit that overflows the canvas
     * can be undone.
     */
    private Editable        m_preText;
    /**
     * Set just before the watcher restores the snapshot, so that restore's beforeTextChanged does
     * not overwrite the snapshot. beforeTextChanged clears it again.
     */
    private boolean         m_LockEdit;
    /**
     * Greatest height the text box may reach, measured from its top to the bottom of the canvas;
     * recomputed whenever the box moves or is resized.
     */
    private int             m_nMaxTextHeight;

    private ThumbCanvasView m_ThumbView;
    private ImageButton     m_ImageDeleteBtn;
    /**
     * Bit flags: 0x01 bold, 0x02 italic, 0x04 underline, 0x08 strikethrough. They match the span
     * slots 1 to 4.
     */
    private int             m_TextAttribute = 0;
    private Layout.Alignment    m_TextAlignment = Layout.Alignment.ALIGN_NORMAL;
    private int             m_nDeviceDPI;
    /**
     * Thumbnail frame size in density-independent units; setThumbCanvas multiplies by the display
     * density to get pixels.
     */
    private static final float THUMB_LAYOUT_WIDTH = 91.0f;
    private static final float THUMB_LAYOUT_HEIGHT = 68.25f;
    public boolean  isFromPreview = false;
    private onLayoutListener    m_onLayoutListener;
    /**
     * Pointer IDs of the tracked finger and pen across events of one gesture; -1 means none. Reset
     * when that pointer lifts.
     */
    int             nFirstTouchID = -1;
    int             nPenTouchID = -1;

    public enum TEXT_ATTRIBUTE {BOLD, ITALIC, UNDER_LINE}

    public CanvasView(Context context)
    {
        super(context);
        m_Context = context;
    }

    /**
     * Unlike the other constructors this one knows its size up front, so it initializes the canvas
     * at once instead of waiting for onLayout.
     */
    public CanvasView(Context context, int width, int height)
    {
        super(context);
        m_Context = context;
        m_ScreenRect = new Rect(0, 0, width, height);
        InitCanvas();
    }

    public CanvasView(Context context, AttributeSet attr)
    {
        super(context, attr);
        m_Context = context;
    }

    public CanvasView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
        m_Context = context;
    }

    /**
     * Engine mode saved while ALT plus pen switches to the eraser, restored on the matching UP.
     */
    IModeState mPrevMode;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs before every edit. It saves the text and cursor unless the change is this class
        // restoring its own snapshot.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            if(m_LockEdit == false)
            {
                m_preText = new SpannableStringBuilder(m_EditText.getText());
                m_editSelectin = m_EditText.getSelectionStart();
            }
            m_LockEdit = false;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Only measures once the box has a real width; a zero width would give a layout with
            // no usable wrap width.
            if(m_EditText.getWidth() > 0)
            {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_EditText.getLayoutParams();
                int nCount = 0;
                DynamicLayout tempLayout = null;
                if( m_EditText.getText() != null)
                {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(m_EditText.getText());
                    char[] cLast = new char[2];
                    if(ssb.length() > 0)
                    {
                        // Reads only the last character. On empty text cLast stays zero, so the
                        // newline test is false.
                        ssb.getChars(ssb.length() - 1, ssb.length(), cLast, 0);
                    }
                    if(cLast[0] == '\n')
                    {
                        // A trailing newline starts an empty last line; appending a space makes
                        // the measuring layout count that line so the box grows as soon as Enter
                        // is pressed.
                        ssb.append(" ");
                    }
                    // Measures the text with a fresh layout at the box's inner width (width minus
                    // horizontal padding) so wrapping matches what the EditText shows.
                    tempLayout = new DynamicLayout( ssb,
                            new TextPaint(), m_EditText.getWidth() - (m_EditText.getPaddingLeft() + m_EditText.getPaddingRight()),
                            m_EditText.getLayout() != null ? m_EditText.getLayout().getAlignment() : null, 1.0f, 0, false);
                    nCount = tempLayout.getLineCount();
                }
                if(nCount > 0 && tempLayout != null)
                {
                    Rect bounds = new Rect();
                    int nPadding = m_EditText.getPaddingBottom() + m_EditText.getPaddingTop();
                    tempLayout.getLineBounds(nCount - 1, bounds);
                    // Acts only when the text's required height (last line bottom plus vertical
                    // padding) exceeds the box's current height. Example: padding 10+10, last line
                    // bottom 120, box height 100 gives 140 needed.
                    if(m_EditText.getHeight() < bounds.bottom + nPadding)
                    {
                        // Room below the box: grow it to the needed height. With a 300 maximum,
                        // the example above sets height to 140.
                        if(bounds.bottom + nPadding < m_nMaxTextHeight)
                        {
                            params.height = bounds.bottom + nPadding;
                            if(params.height > m_nMaxTextHeight)
                                params.height = m_nMaxTextHeight - 10;
                            m_EditText.setLayoutParams(params);
                        }
                        else if(bounds.bottom + nPadding + m_CanvasRect.top < m_CanvasRect.height() && m_EditText.getHeight() < bounds.bottom + nPadding)
                        {
                            Rect tbounds = new Rect();
                            m_EditText.getLineBounds(0, tbounds);
                            params.y -= tbounds.height();
                            if(params.y < 0)
                            {
                                params.y = 0;
                            }
                            m_nMaxTextHeight = m_CanvasRect.height() - params.y - m_CanvasRect.top;
                            params.height = m_nMaxTextHeight - 10;
                            m_EditText.setLayoutParams(params);
                        }
                        else if(m_preText.length() != s.length())
                        {
                            if(!m_bSetText)
                            {
                                // Set before setText so the restore's own watcher callbacks do not
                                // overwrite the snapshot being restored.
                                m_LockEdit = true;
                                m_EditText.setText(m_preText);
                                m_EditText.setSelection(m_editSelectin);
                                Toast.makeText(getContext(), R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }

    };

    private View.OnFocusChangeListener editTextOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Shows the soft keyboard when the box gains focus and hides it when the box loses
            // focus.
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if(hasFocus)
            {
                imm.showSoftInput(v, 0);
            }
            else
            {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    };

    private View.OnTouchListener moveBtnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the button moves under the finger, so
                // its local coordinates would shift with every layout change.
                m_MoveBtnX = (int) event.getRawX();
                m_MoveBtnY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                int x_offset = x - m_MoveBtnX;
                int y_offset = y - m_MoveBtnY;
                // Mirrors the canvas rect into view coordinates: left becomes -left and right
                // becomes width-left. Example: canvas (100,50,1100,850) gives (-100,-50,900,750),
                // the canvas area as it appears on screen after the pan.
                Rect r = new Rect(m_CanvasRect);
                r.offset(-r.left * 2, -r.top * 2);

                AbsoluteLayout.LayoutParams layoutText = (AbsoluteLayout.LayoutParams)m_EditText.getLayoutParams();
                AbsoluteLayout.LayoutParams layoutMove = (AbsoluteLayout.LayoutParams)m_BoxMoveBtn.getLayoutParams();

                // Moves the box by the drag delta but pins it inside the mirrored canvas rect on
                // each axis; at an edge the box is placed against it instead.
                if(layoutText.x + x_offset < r.left)
                {
                    layoutText.x = r.left;
                    x_offset = r.left - m_MoveBtnX;
                }
                else if(layoutText.x + layoutText.width + x_offset > r.right)
                {
                    layoutText.x = r.right - layoutText.width;
                    x_offset = r.right - layoutText.width - m_MoveBtnX;
                }
                else
                    layoutText.x += x_offset;

                if(layoutText.y + y_offset < r.top)
                {
                    layoutText.y = r.top;
                    y_offset = r.top - m_MoveBtnX;
                }
                else if(layoutText.y + layoutText.height + y_offset > r.bottom)
                {
                    layoutText.y = r.bottom - layoutText.height;
                    y_offset = r.bottom - layoutText.height - m_MoveBtnY;
                }
                else
                    layoutText.y += y_offset;

                // The move button sits above-left of the box; if that falls off the top-left it
                // flips to the box's far side, then it is clamped to the screen.
                layoutMove.x = layoutText.x - m_MoveBtnWidth;
                layoutMove.y = layoutText.y - m_MoveBtnHeight;

                layoutMove.width = m_MoveBtnWidth;
                layoutMove.height = m_MoveBtnHeight;
                if(layoutMove.x < 0)
                    layoutMove.x = layoutText.x + layoutText.width;
                if(layoutMove.y < 0)
                    layoutMove.y = layoutText.y + layoutText.height;

                if(layoutMove.x < m_ScreenRect.left)
                    layoutMove.x = m_ScreenRect.left;
                if(layoutMove.x + layoutMove.width > m_ScreenRect.right)
                    layoutMove.x = m_ScreenRect.right - m_MoveBtnWidth;
                if(layoutMove.y < m_ScreenRect.top)
                    layoutMove.y = m_ScreenRect.top;
                if(layoutMove.y + layoutMove.height > m_ScreenRect.bottom)
                    layoutMove.y = m_ScreenRect.bottom - m_MoveBtnHeight;

                // Stores this event's position as the base for the next MOVE delta.
                m_MoveBtnX = x;
                m_MoveBtnY = y;

                m_BoxMoveBtn.setLayoutParams(layoutMove);
                m_EditText.setLayoutParams(layoutText);
                // After a move the space left below the box changes, so the growth limit the text
                // watcher uses is recomputed from the new top.
                m_nMaxTextHeight = m_CanvasRect.height() - layoutText.y - m_CanvasRect.top;
                break;
            }
            // Returns false so the button's own touch handling still runs.
            return false;
        }
    };

    private View.OnTouchListener editTextOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
            {
                boolean right = false, bottom = false;
                // Event coordinates are local to the box; a 10-pixel band at the right or bottom
                // edge (ignoring left/top padding) counts as a resize handle.
                int h = v.getHeight() - v.getPaddingTop();
                int w = v.getWidth() - v.getPaddingLeft();
                if(h-10 < event.getY())
                    bottom = true;
                if(w-10 < event.getX())
                    right = true;
                if(right && bottom)
                    m_ResizeSpot = EDIT_RECT.BOTTOM_RIGHT;
                else if(right)
                    m_ResizeSpot = EDIT_RECT.RIGHT;
                else if(bottom)
                    m_ResizeSpot = EDIT_RECT.BOTTOM;
                else
                    m_ResizeSpot = EDIT_RECT.NONE;
                if(m_ResizeSpot != EDIT_RECT.NONE)
                {
                    // Grabbing a handle cancels any pending long press, and the event is consumed
                    // so text selection does not start.
                    v.cancelLongPress();
                    return true;
                }
            }
                break;
            case MotionEvent.ACTION_UP:
                m_ResizeSpot = EDIT_RECT.NONE;
                ((EditText)v).setLongClickable(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if(m_ResizeSpot != EDIT_RECT.NONE)
                {
                    AbsoluteLayout.LayoutParams layoutText = (AbsoluteLayout.LayoutParams)m_EditText.getLayoutParams();
                    // Left/top hold the position but right/bottom hold width and height, not
                    // edges; checkLayoutParams reads the rect the same way.
                    Rect layoutRect = new Rect(layoutText.x, layoutText.y, layoutText.width, layoutText.height);

                    if(m_ResizeSpot == EDIT_RECT.RIGHT || m_ResizeSpot == EDIT_RECT.BOTTOM_RIGHT)
                        layoutRect.right = (int)event.getX();

                    if(m_ResizeSpot == EDIT_RECT.BOTTOM || m_ResizeSpot == EDIT_RECT.BOTTOM_RIGHT)
                        layoutRect.bottom = (int)event.getY();

                    // Applied only when checkLayoutParams accepts it; the check may shrink or grow
                    // the proposed size first, so its adjusted values are used.
                    if(checkLayoutParams(layoutRect))
                    {
                        layoutText.width = layoutRect.right;
                        layoutText.height = layoutRect.bottom;
                    }
                    // Once the box is resized, the move button is placed again with the same
                    // above-left, flip and screen clamping rules as for a drag.
                    m_EditText.setLayoutParams(layoutText);
                    AbsoluteLayout.LayoutParams layoutMove = (AbsoluteLayout.LayoutParams)m_BoxMoveBtn.getLayoutParams();
                    layoutMove.x = layoutText.x - m_MoveBtnWidth;
                    layoutMove.y = layoutText.y - m_MoveBtnHeight;

                    layoutMove.width = m_MoveBtnWidth;
                    layoutMove.height = m_MoveBtnHeight;

                    if(layoutMove.x < 0)
                        layoutMove.x = layoutText.x + layoutText.width;
                    if(layoutMove.y < 0)
                        layoutMove.y = layoutText.y + layoutText.height;

                    if(layoutMove.x < m_ScreenRect.left)
                        layoutMove.x = m_ScreenRect.left;
                    if(layoutMove.x + layoutMove.width > m_ScreenRect.right)
                        layoutMove.x = m_ScreenRect.right - m_MoveBtnWidth;
                    if(layoutMove.y < m_ScreenRect.top)
                        layoutMove.y = m_ScreenRect.top;
                    if(layoutMove.y + layoutMove.height > m_ScreenRect.bottom)
                        layoutMove.y = m_ScreenRect.bottom - m_MoveBtnHeight;
                    try{
                        m_BoxMoveBtn.setLayoutParams(layoutMove);
                    }
                    catch(Exception e)
                    {

                    }
                    // Resize drags are consumed so the EditText does not also treat them as
                    // selection drags.
                    return true;
                }
                break;
            }
            return false;
        }

    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed)
        {
            // The screen rect becomes the view's own size, shared with the engine; the first sized
            // layout also runs InitCanvas, which needs that size.
            m_ScreenRect = new Rect(0, 0, right - left, bottom - top);
            m_DrawEngine.setScreenRect(m_ScreenRect);
            if(!m_bInit)
                InitCanvas();
            if(m_onLayoutListener != null)
                m_onLayoutListener.OnLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Indices of the tracked finger and pen pointers inside this event; pointer order can
        // change between events, so they are looked up each time by ID.
        int nFirstIdx = -1;
        int nPenIdx  = -1;
        int nAction = event.getAction() ;

        int nTouchedCount = event.getPointerCount();
        // tool type of the touch: 128 = pen, 4 = finger
        int toolType = 0;

        // A fresh gesture always starts by tracking its first pointer as the finger.
        if (nAction == MotionEvent.ACTION_DOWN) // First Touch
            nFirstTouchID = event.getPointerId(0);

        for (int i = 0; i < nTouchedCount; i++)
        {
            if( nFirstTouchID == event.getPointerId(i) ) // finger Touch
            {
                nFirstIdx = i;
            }

            if( nPenTouchID == event.getPointerId(i) )   // pen Touch
            {
                nPenIdx = i;
            }
        }

        // Events for untracked pointers only (for example a second finger) are rejected.
        if ( nFirstIdx == -1 && nPenIdx == -1 ) // ALL target touch up!
            return false;

        // For a pen, a new pointer going down becomes the pen pointer; if a finger was down, the
        // engine gets a cancel so the finger stroke is dropped, and finger tracking ends.
        if ( toolType == 128 )
        {
            if( nAction == MotionEvent.ACTION_DOWN                             ||
                    nAction == MotionEvent.ACTION_POINTER_DOWN                     ||
                    nAction == (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
                    nAction == (MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
                    nAction == (MotionEvent.ACTION_POINTER_DOWN | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
                    nAction == (MotionEvent.ACTION_POINTER_DOWN | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) )
            {
                nPenTouchID = event.getPointerId( nTouchedCount - 1 );  // New pen touch!

                if ( nTouchedCount > 1 && nFirstIdx != -1 )             // finger canceled!
                {
                    MotionEvent evt = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0 );
                    m_DrawEngine.onTouchEvent( evt );
                }

                nFirstTouchID = -1;
                nFirstIdx = -1;  // first Touch pointer is disappeared!

                // The pen pointer's index is looked up again now that its ID changed.
                for (int i = 0; i < nTouchedCount; i++) // re-allocation of pen touch pointer
                {
                    if( nPenTouchID == event.getPointerId(i) )   // pen Touch
                        nPenIdx = i;
                }
            }
        }

        // Turns the tracked pointers' POINTER_DOWN/POINTER_UP (indices 0 to 4 encoded in the
        // action) into plain DOWN/UP, so the engine sees a single-pointer stream. Example: pen as
        // pointer 1 gives POINTER_DOWN with index 1, sent on as DOWN.
        if( nPenIdx == event.getActionIndex() &&
            ( nAction == MotionEvent.ACTION_DOWN                            ||
              nAction == MotionEvent.ACTION_POINTER_DOWN                    ||
              nAction == (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
              nAction == (MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
              nAction == (MotionEvent.ACTION_POINTER_DOWN | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
              nAction == (MotionEvent.ACTION_POINTER_DOWN | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ) )
        {
            nAction = MotionEvent.ACTION_DOWN;
            event.setAction( nAction );
        }
        else if( (nFirstIdx == event.getActionIndex() || nPenIdx == event.getActionIndex()) &&
            ( nAction == MotionEvent.ACTION_UP                                  ||
              nAction == MotionEvent.ACTION_POINTER_UP                          ||
              nAction == (MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
              nAction == (MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
              nAction == (MotionEvent.ACTION_POINTER_UP | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ||
              nAction == (MotionEvent.ACTION_POINTER_UP | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) ) )

        {
            nAction = MotionEvent.ACTION_UP;
            event.setAction( nAction );
        }

        // The pen's position wins over the finger's when both are tracked; -1 remains when neither
        // applies.
        float x = -1, y= -1;
        if( nFirstIdx != -1 )
        {
            x = event.getX(nFirstIdx);
            y = event.getY(nFirstIdx);
        }
        if( nPenIdx != -1 )
        {
            x = event.getX(nPenIdx);
            y = event.getY(nPenIdx);
        }

        // ALT + Pen touch down event => Eraser Mode
        if( m_Mode == CANVAS_MODE.DRAWING_MODE &&
            nPenIdx != -1 &&
            (event.getMetaState() & KeyEvent.META_ALT_ON) == KeyEvent.META_ALT_ON )
        {
            // ALT held with the pen while drawing switches the engine to the eraser for this
            // stroke; the mode is restored after the UP is handled below.
            if( nAction == MotionEvent.ACTION_DOWN )
            {
                mPrevMode = m_DrawEngine.getMode();     // save current mode for changing previous mode when action up event.
                m_DrawEngine.setMode( ModeContext.ERASER_MODE );

                isAltOn = true;
            }
        }

        // Moves from the wrong tool type for the tracked pointer are ignored.
        if( (nAction == MotionEvent.ACTION_MOVE) && (toolType == 128) &&  nPenIdx == -1 ||
           (nAction == MotionEvent.ACTION_MOVE) && (toolType == 4) &&  nPenIdx != -1 )
            return false;           // palm touch, pending touch. etc...

        // With no canvas mode, touches are consumed but nothing is drawn.
        if(m_Mode == CANVAS_MODE.MODE_NONE )
            return true;

        if(m_Mode == CANVAS_MODE.TEXT_MODE)
        {
            if(isShowTextBox())
            {
                // Right/bottom of the text box in this view's coordinates; touches within 10
                // pixels outside those edges start a resize.
                int r = m_EditText.getRight() - 1;
                int b = m_EditText.getBottom() - 1;
                switch (nAction)
                {
                case MotionEvent.ACTION_DOWN:
                {
                    boolean right = false, bottom = false;

                    if(x > r && x < r + 10)
                        right = true;
                    if(y > b && y < b + 10)
                        bottom = true;

                    if(right && bottom)
                        m_ResizeSpot = EDIT_RECT.BOTTOM_RIGHT;
                    else if(right)
                        m_ResizeSpot = EDIT_RECT.RIGHT;
                    else if(bottom)
                        m_ResizeSpot = EDIT_RECT.BOTTOM;
                    else
                        m_ResizeSpot = EDIT_RECT.NONE;
                    if(m_ResizeSpot != EDIT_RECT.NONE)
                    {
                        m_EditText.cancelLongPress();
                        return true;
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                    m_ResizeSpot = EDIT_RECT.NONE;
                    m_EditText.setLongClickable(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(m_ResizeSpot != EDIT_RECT.NONE)
                    {

                        AbsoluteLayout.LayoutParams layoutText = (AbsoluteLayout.LayoutParams)m_EditText.getLayoutParams();
                        Rect layoutRect = new Rect(layoutText.x, layoutText.y, layoutText.width, layoutText.height);

                        // Converts the view-coordinate touch into a width or height by subtracting
                        // the box's left or top.
                        if(m_ResizeSpot == EDIT_RECT.RIGHT || m_ResizeSpot == EDIT_RECT.BOTTOM_RIGHT)
                            layoutRect.right = ((int) x - m_EditText.getLeft());

                        if(m_ResizeSpot == EDIT_RECT.BOTTOM || m_ResizeSpot == EDIT_RECT.BOTTOM_RIGHT)
                            layoutRect.bottom = ((int) y - m_EditText.getTop());

                        if(checkLayoutParams(layoutRect))
                        {
                            layoutText.width = layoutRect.right;
                            layoutText.height = layoutRect.bottom;
                        }
                        m_EditText.setLayoutParams(layoutText);
                        // Resize drags are consumed here and never reach the drawing engine.
                        return true;
                    }
                    break;
                }
            }
        }
        else if(m_Mode == CANVAS_MODE.PANNING_MODE)
        {
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                m_nOldX = (int) x;
                m_nOldY = (int) y;
                break;
            case MotionEvent.ACTION_MOVE:
            {
                // Difference from the previous point, reversed: a finger moving right by 20 gives
                // dx=-20, lowering the rect's left so content is drawn 20 pixels further right.
                int dx = m_nOldX - (int) x;
                int dy = m_nOldY - (int) y;
                m_CanvasRect.offset(dx, dy);
                m_nOldX = (int) x;
                m_nOldY = (int) y;
                if(m_ThumbView != null)
                {
                    m_ThumbView.setCanvasRect(m_CanvasRect);
                    m_ThumbView.setCurrentArea(dx, dy);
                }
                // The delete-image button is hidden while panning and repositioned on release.
                if(m_BackgroundImage != null)
                {
                    if(m_ImageDeleteBtn != null)
                        m_ImageDeleteBtn.setVisibility(View.GONE);
                }
                invalidate();
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                int dx = m_nOldX - (int) x;
                int dy = m_nOldY - (int) y;
                m_CanvasRect.offset(dx, dy);
                // On release the pan is clamped and centered by setDrawingPosition, which also
                // sends it to the engine; during MOVE only the local rect changes.
                setDrawingPosition();
                if(m_ThumbView != null)
                {
                    m_ThumbView.setCurrentArea(dx, dy);
                    m_ThumbView.checkArea();
                }
                if(m_BackgroundImage != null)
                {
                    if(m_ImageDeleteBtn != null)
                    {
                        m_ImageDeleteBtn.setVisibility(View.VISIBLE);
                        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_ImageDeleteBtn.getLayoutParams();
                        Rect mRect = new Rect(m_CanvasRect);
                        // Negative offsets (a centered canvas) are mirrored to positive so the
                        // rect describes where the canvas appears on screen; the button then sits
                        // near the bottom-right corner, clamped to the screen.
                        if(mRect.left < 0)
                        {
                            int left = Math.abs(mRect.left);
                            int width = mRect.width();
                            mRect.left = left;
                            mRect.right = mRect.left + width;
                        }
                        if(mRect.top < 0)
                        {
                            int top = Math.abs(mRect.top);
                            int height = mRect.height();
                            mRect.top = top;
                            mRect.bottom = mRect.top + height;
                        }
                        if(mRect.right > m_ScreenRect.width())
                            params.x = m_ScreenRect.width() - 50;
                        else
                            params.x = mRect.right - 50;
                        if(mRect.bottom > m_ScreenRect.height())
                            params.y = m_ScreenRect.height() - 51;
                        else
                            params.y = mRect.bottom - 51;
                    }
                }

                invalidate();
            }
            break;
            }
            // Panning never reaches the drawing engine or the post-touch listener.
            return true;
        }
        if(!m_bIgnoreTouchEvent )
        {
            if(m_Mode == CANVAS_MODE.TEXT_MODE)
                removeJunkSpan();
            // Divides the coordinates by the zoom so the engine gets slide coordinates. Example:
            // at scale 0.5 a touch at x=200 becomes 400.
            event.scale(1/m_CanvasScale);
            if(m_DrawEngine.isInitalized())
                m_DrawEngine.onTouchEvent(event);
        }

        // The post listener gets the same, already scaled and normalized event.
        if(m_PostTouchListener != null)
            m_PostTouchListener.onTouch(this, event);

        if( isAltOn )
        {
            if( nAction == MotionEvent.ACTION_UP )
            {
                m_DrawEngine.setMode( mPrevMode );
                mPrevMode = null;
                isAltOn  = false;
            }
        }

        // A tracked pointer lifting ends its tracking so the next gesture can assign it again.
        if ( (event.getActionIndex() == nFirstIdx) && ( nAction == MotionEvent.ACTION_UP ) )
            nFirstTouchID = -1;

        if ( (event.getActionIndex() == nPenIdx) && ( nAction == MotionEvent.ACTION_UP ) )
            nPenTouchID = -1;

        return true;
    }

    /**
     * Places the delete-image button near the bottom-right of the visible canvas area with the
     * same mirroring and screen clamping used after a pan.
     */
    public void setDeleteImageBtnPos()
    {
        if(m_BackgroundImage != null)
        {
            if(m_ImageDeleteBtn != null)
            {
                m_ImageDeleteBtn.setVisibility(View.VISIBLE);
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_ImageDeleteBtn.getLayoutParams();
                Rect mRect = new Rect(m_CanvasRect);
                if(mRect.left < 0)
                {
                    int left = Math.abs(mRect.left);
                    int width = mRect.width();
                    mRect.left = left;
                    mRect.right = mRect.left + width;
                }
                if(mRect.top < 0)
                {
                    int top = Math.abs(mRect.top);
                    int height = mRect.height();
                    mRect.top = top;
                    mRect.bottom = mRect.top + height;
                }
                if(mRect.right > m_ScreenRect.width())
                    params.x = m_ScreenRect.width() - 50;
                else
                    params.x = mRect.right - 50;
                if(mRect.bottom > m_ScreenRect.height())
                    params.y = m_ScreenRect.height() - 51;
                else
                    params.y = mRect.bottom - 51;
                m_ImageDeleteBtn.setLayoutParams(params);

                invalidate();
            }
        }
    }

    /**
     * Scales the longer canvas side to the thumbnail frame. Example: density 1.5 and canvas
     * 1200x800 give fScale=91*1.5/1200=0.11375, a 136x91 thumbnail, centered in the thumb view,
     * with the pan offset shown scaled by the same factor.
     */
    public void setThumbCanvas(ThumbCanvasView v)
    {
        m_ThumbView = v;
        float fDensity = getResources().getDisplayMetrics().density;
        float fScale = 0;
        if(m_CanvasRect.width() > m_CanvasRect.height())
            fScale = THUMB_LAYOUT_WIDTH * fDensity / m_CanvasRect.width();
        else
            fScale = THUMB_LAYOUT_HEIGHT * fDensity / m_CanvasRect.height();

        int xThumb = (int)(m_CanvasRect.width() * fScale);
        int yThumb = (int)(m_CanvasRect.height() * fScale);

        int ix = (m_ThumbView.getWidth() - xThumb)/2;
        int iy = (m_ThumbView.getHeight() - yThumb)/2;

        m_ThumbView.setSelPosition(m_CanvasRect.left * fScale + ix, m_CanvasRect.top * fScale + iy);
        m_ThumbView.setThumbBitmap(m_DrawEngine.getThumbImage(xThumb, yThumb));
        m_ThumbView.setCanvasRect(m_CanvasRect);
        m_ThumbView.checkArea();
    }

    /**
     * Re-attaches the thumbnail, places its box at the current pan and sends it the current canvas
     * rect without rebuilding the thumbnail image.
     */
    public void thumbUpdate(ThumbCanvasView v)
    {
        m_ThumbView = v;
        float fDensity = getResources().getDisplayMetrics().density;
        float fScale = m_CanvasRect.width() > m_CanvasRect.height() ? THUMB_LAYOUT_WIDTH * fDensity / m_CanvasRect.width()
            : THUMB_LAYOUT_HEIGHT * fDensity / m_CanvasRect.height();
        m_ThumbView.setSelPosition(m_CanvasRect.left * fScale + (m_ThumbView.getWidth() - (int)(m_CanvasRect.width() * fScale))/2,
            m_CanvasRect.top * fScale + (m_ThumbView.getHeight() - (int)(m_CanvasRect.height() * fScale))/2);
        m_ThumbView.setCanvasRect(m_CanvasRect);
        m_ThumbView.checkArea();
    }

    /**
     * Checks a proposed text-box size whose right/bottom hold width/height; it may change those
     * values in place. Returns false when the width leaves no room after padding or the text would
     * need more than the allowed height.
     */
    private boolean checkLayoutParams(Rect layoutRect)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder(m_EditText.getText());
        TextPaint textPaint = new TextPaint();
        boolean bRet = true;
        // The allowed height depends on the proposed top, so it is reset here for the text watcher
        // to reuse.
        m_nMaxTextHeight = m_CanvasRect.height() - layoutRect.top - m_CanvasRect.top;

        if(layoutRect.right - (m_EditText.getPaddingLeft() + m_EditText.getPaddingRight()) < 0)
        {
            bRet = false;
        }
        else
        {
            if(ssb.length() <= 0)
            {
                // An empty box is measured as one space so the layout has a line to give bounds
                // for.
                ssb.append(" ");
            }

            int paddingTop = m_EditText.getPaddingTop();
            int paddingBottom = m_EditText.getPaddingBottom();
            DynamicLayout layout = new DynamicLayout(ssb,
                    textPaint, layoutRect.right - (m_EditText.getPaddingLeft() + m_EditText.getPaddingRight()),
                    m_EditText.getLayout() == null ? null : m_EditText.getLayout().getAlignment(), 1.0f, 0, false);

            Rect bounds = new Rect();
            layout.getLineBounds(layout.getLineCount() - 1, bounds);

            // Width is trimmed so the box cannot extend past the right edge of the canvas.
            if(m_CanvasRect.left + layoutRect.left + layoutRect.right > m_CanvasRect.width())
                layoutRect.right = m_CanvasRect.width() - m_CanvasRect.left - layoutRect.left;

            // If the text is taller than the proposed inner height, the box is grown to fit when
            // under the limit, or the size is refused; otherwise a proposed height above the limit
            // is clamped down.
            if(bounds.bottom > layoutRect.bottom - (paddingTop + paddingBottom))
            {
                if(bounds.bottom < m_nMaxTextHeight - (paddingTop + paddingBottom))
                    layoutRect.bottom = bounds.bottom + (paddingTop + paddingBottom);
                else
                    bRet = false;
            }
            else if(layoutRect.bottom > m_nMaxTextHeight - (paddingTop + paddingBottom))
            {
                layoutRect.bottom = m_nMaxTextHeight - (paddingTop + paddingBottom);
            }
        }
        return bRet;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        if( canvas != null )
        {
            // The canvas is shifted by minus the pan offset, then scaled, so the background and
            // engine both draw in slide coordinates; the background comes first so strokes stay on
            // top.
            canvas.save();
            canvas.translate(-m_CanvasRect.left, -m_CanvasRect.top);

            if(m_bSetScale)
                canvas.scale(m_CanvasScale, m_CanvasScale);

            drawBackground(canvas);
            m_DrawEngine.onDraw(canvas);
            canvas.restore();
        }
    }

    /**
     * Reloads the background image of the current slide, doing nothing until a slide is set.
     */
    public void updateBackground()
    {
        if(m_CurSlideInfo != null)
            setBackgroundBitmap(loadBackgroundBitmap(m_CurSlideInfo));
    }

    /**
     * Loads the slide's image media object, if any, as a bitmap sized close to the slide. The
     * previous background is recycled first. On failure the media object is cleared, a toast is
     * shown and null is returned.
     */
    public Bitmap loadBackgroundBitmap(DioSlide sInfo)
    {
        int i = DioSlide.mediaType.TYPE_IMAGE.ordinal();
        Bitmap back_bitmap = null;

        if(m_BackgroundImage != null)
        {
            m_BackgroundImage.recycle();
        }

        if(sInfo.mMediaObjects[i] != null)
        {
            ParcelFileDescriptor pFD = null;

            // External images are opened through the content resolver from their URI.
            if(sInfo.mMediaObjects[i].isExternalData())
            {
                try {
                    pFD = m_Context.getContentResolver().openFileDescriptor(Uri.parse(sInfo.mMediaObjects[i].getUri()), "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sInfo.mMediaObjects[i] = null;
                    Toast.makeText(getContext(), R.string.cannot_insert, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // Without file info the embedded image cannot be read, so null is returned with no
                // message.
                if(m_FileInfo == null)
                    return null;

                byte[] mbyte = DioNoteFileHandler.getMediaObject(m_FileInfo, sInfo.mMediaObjects[i].getID());
                if(mbyte == null)
                {
                    Toast.makeText(getContext(), R.string.cannot_insert, Toast.LENGTH_SHORT).show();
                    return null;
                }

                // the embedded image is written to a temp file so it can be decoded through a file descriptor
                DataOutputStream out = null;
                try
                {
                    File file = DioNoteFileHandler.getFileInDioTempFolder(".tmp");
                    out = new DataOutputStream(new FileOutputStream(file));
                    out.write(mbyte);
                    mbyte = null;
                    // The media object is replaced by one pointing at the temp file, so later
                    // loads take the external branch instead of extracting again.
                    sInfo.mMediaObjects[i] = new MediaObject(i, Uri.fromFile(file).toString());
                    try {
                        pFD = m_Context.getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                    } catch (FileNotFoundException e) {
                        pFD = null;
                        e.printStackTrace();
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if(pFD != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the image size; that size picks the sample factor for the
                // second, real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(pFD.getFileDescriptor(), null, options);
                options.inJustDecodeBounds = false;
                computeImageBound(sInfo.GetWidth(), sInfo.GetHeight(), options);
                back_bitmap = BitmapFactory.decodeFileDescriptor(pFD.getFileDescriptor(), null, options);
                try {
                    pFD.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(back_bitmap == null)
            {
                sInfo.mMediaObjects[i] = null;
                Toast.makeText(getContext(), R.string.cannot_insert, Toast.LENGTH_SHORT).show();
            }
        }
        return back_bitmap;
    }

    /**
     * Picks a whole-number sample factor from the fit ratio. Example: image 2000x1500 for an
     * 800x600 slide gives scale 0.4, 1/0.4=2.5, so inSampleSize is 2 and the decode is about
     * 1000x750. Images already inside the slide keep factor 1.
     */
    private void computeImageBound(int vwidth, int vheight, BitmapFactory.Options option)
    {
        int dwidth = option.outWidth;
        int dheight = option.outHeight;

        float scale = 1.f;

        if (dwidth > vwidth || dheight > vheight)
        {
            scale = Math.min((float) vwidth/ (float) dwidth, (float) vheight/ (float) dheight);
        }
        option.inSampleSize = (int) (1/scale);
    }

    /**
     * Creates the text box and move button once, only when the parent is an AbsoluteLayout; both
     * start invisible. The text box is skipped in preview.
     */
    private void makeEditText()
    {
        if(getParent() instanceof AbsoluteLayout)
        {
            AbsoluteLayout canvasLayout = (AbsoluteLayout)getParent();
            AbsoluteLayout.LayoutParams params;

            if(m_EditText == null && !isFromPreview)
            {
                m_EditText = new EditText(m_Context);
                m_EditText.setHint(getResources().getString(R.string.insert_text));
                m_EditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                m_EditText.setGravity(Gravity.TOP);
                m_EditText.addTextChangedListener(textWatcher);

                m_EditText.setBackgroundResource(R.drawable.textbox_bg);
                if(canvasLayout != null)
                {
                    params = new AbsoluteLayout.LayoutParams(150, 100 ,0 , 0 );
                    canvasLayout.addView(m_EditText, params);
                }
                m_EditText.setOnTouchListener(editTextOnTouchListener);
                m_EditText.setOnFocusChangeListener(editTextOnFocusChangeListener);
                m_EditText.setVisibility(View.INVISIBLE);
            }
            if(m_BoxMoveBtn == null)
            {
                m_BoxMoveBtn = new ImageButton(m_Context);
                m_BoxMoveBtn.setBackgroundColor(Color.TRANSPARENT);
                m_BoxMoveBtn.setBackgroundResource(R.drawable.bt_text_move);
                if(canvasLayout != null)
                {
                    params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT , 0 , 0 );
                    canvasLayout.addView(m_BoxMoveBtn, params);
                    // The button's size comes from decoding its drawable, since WRAP_CONTENT gives
                    // no size before layout.
                    Bitmap moveBtnImg = BitmapFactory.decodeResource(getResources(), R.drawable.bt_text_move);
                    m_MoveBtnWidth = moveBtnImg.getWidth();
                    m_MoveBtnHeight = moveBtnImg.getHeight();
                }
                m_BoxMoveBtn.setOnTouchListener(moveBtnTouchListener);
                m_BoxMoveBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Puts the expand button at the canvas's bottom-right corner, pulled in by 50 pixels on an
     * axis that lands exactly on the screen edge.
     */
    private void setExpandButton()
    {
        if(m_ExpandBtn != null)
        {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) m_ExpandBtn.getLayoutParams();
            Rect canvasRect = m_DrawEngine.getCanvasRect();
            params.x = canvasRect.right;
            params.y = canvasRect.bottom;

            if(params.x == m_ScreenRect.width())
                params.x -= 50;
            if(params.y == m_ScreenRect.height())
                params.y -= 50;

            m_ExpandBtn.setLayoutParams(params);
            m_ExpandBtn.setVisibility(View.VISIBLE);
        }
    }

    public void recycleBgImage()
    {
        if(m_BackgroundImage != null)
        {
            m_BackgroundImage.recycle();
            m_BackgroundImage = null;
        }
    }

    public void setIgnoreTouchEvent(boolean bSet)
    {
        m_bIgnoreTouchEvent = bSet;
    }

    /**
     * Fills the slide-sized area with the slide color and draws the fitted image over it;
     * coordinates are in slide space because onDraw has already shifted and scaled the canvas.
     */
    @Override
    public void drawBackground(Canvas canvas)
    {
        if(m_CurSlideInfo != null)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(m_CurSlideInfo.mBgColor);
            Rect r = m_DrawEngine.getCanvasRect();
            canvas.drawRect(new RectF(0, 0, r.width(), r.height()), paint);
            if(m_BackgroundImage != null)
                canvas.drawBitmap(m_BackgroundImage, m_BgImageMatrix, null);
        }
    }

    /**
     * Order matters: the engine mode is set, the slide is loaded, the rect is sized by the zoom,
     * then the text widgets and spans are built. m_bInit is set last, and setDrawingPosition does
     * nothing until then.
     */
    private void InitCanvas()
    {
        updateCurrentMode();
        if(m_CurSlideInfo != null)
        {
            m_DrawEngine.loadFromSlide(m_CurSlideInfo);
            m_CanvasRect = m_DrawEngine.getCanvasRect();
            if(m_bSetScale)
            {
                m_CanvasRect.right = m_CanvasRect.left + (int)(m_CurSlideInfo.GetWidth() * m_CanvasScale);
                m_CanvasRect.bottom = m_CanvasRect.top + (int)(m_CurSlideInfo.GetHeight() * m_CanvasScale);
            }
        }
        m_DrawEngine.setScale(m_CanvasScale);
        makeEditText();
        InitTextModeParameter();
        m_bInit = true;
    }

    public void setBackgroundBitmap(Bitmap bmp)
    {
        setBackgroundBitmap(bmp, true);
    }

    /**
     * Takes ownership of bmp and recycles the previous image. Null clears the background and hides
     * the delete button.
     */
    public void setBackgroundBitmap(Bitmap bmp, boolean setDeleteLocation)
    {
        try{
            if(m_BackgroundImage != null)
            {
                m_BackgroundImage.recycle();
            }

            m_BackgroundImage = bmp;
            if(m_BackgroundImage == null)
            {
                if(m_ImageDeleteBtn != null)
                    m_ImageDeleteBtn.setVisibility(View.GONE);
                invalidate();
                return;
            }

            int vwidth = m_CurSlideInfo.GetWidth();
            int vheight = m_CurSlideInfo.GetHeight();
            int dwidth = bmp.getWidth();
            int dheight = bmp.getHeight();

            int dx, dy;
            float scale;
            // Images inside the slide keep their size; larger ones shrink by the tighter axis
            // ratio.
            if (dwidth <= vwidth && dheight <= vheight) {
                scale = 1.0f;
            } else {
                scale = Math.min((float) vwidth/ (float)dwidth,
                        (float) vheight/ (float)dheight);
            }

            // Centers the scaled image in the slide. Example: an 800x600 slide with a 400x300
            // bitmap gives scale 1, dx=200, dy=150; a 1000x750 bitmap gives scale 0.8 and dx=dy=0.
            dx = (int) (vwidth - dwidth * scale) >> 1;
            dy = (int) (vheight - dheight * scale) >> 1;

            m_BgImageMatrix.setScale(scale, scale);
            m_BgImageMatrix.postTranslate(dx, dy);

            if(m_ImageDeleteBtn != null && setDeleteLocation)
            {
                m_ImageDeleteBtn.setVisibility(View.VISIBLE);
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_ImageDeleteBtn.getLayoutParams();
                // The delete button goes 50/51 pixels in from the canvas's bottom-right, or from
                // the screen's if the canvas is larger than the screen.
                if(m_CanvasRect.width()  > m_ScreenRect.width())
                    params.x = m_ScreenRect.width() - 50;
                else
                    params.x = m_CanvasRect.width() - 50;

                if(m_CanvasRect.height() > m_ScreenRect.height())
                    params.y = m_ScreenRect.height() - 51;
                else
                    params.y = m_CanvasRect.height() - 51;
                try
                {
                    m_ImageDeleteBtn.setLayoutParams(params);
                    m_ImageDeleteBtn.invalidate();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
            
            invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Bitmap getBackgroundBitmap()
    {
        return m_BackgroundImage;
    }

    /**
     * A width or height of -1 marks an unsized slide, which then takes the screen size. The expand
     * button appears only for unscaled canvases smaller than the screen.
     */
    public void setSlideInfo(DioSlide sInfo)
    {
        if(sInfo.GetWidth() == -1 || sInfo.GetHeight() == -1)
            sInfo.setSlideSize(m_ScreenRect.width(), m_ScreenRect.height());
        setSlideInfo(sInfo, true);
        if(!m_bSetScale)
            if(m_ScreenRect.contains(m_CanvasRect) && !m_ScreenRect.equals(m_CanvasRect))
                setExpandButton();
    }

    public void setMiniMemoSlideInfo(DioSlide sInfo)
    {
        if(sInfo.GetWidth() == -1 || sInfo.GetHeight() == -1)
            sInfo.setSlideSize(m_ScreenRect.width(), m_ScreenRect.height());
        setMiniMemoSlideInfo(sInfo, true);
        if(!m_bSetScale)
            if(m_ScreenRect.contains(m_CanvasRect) && !m_ScreenRect.equals(m_CanvasRect))
                setExpandButton();
    }

    /**
     * Keeps the current m_CanvasRect, so the pan from before the pause survives the engine reload.
     */
    public void setSlideInfoOnResume(DioSlide sInfo)
    {
        m_CurSlideInfo = sInfo;

        if(m_CurSlideInfo != null)
        {
            m_DrawEngine.loadFromSlide(m_CurSlideInfo);

            setBackgroundBitmap(loadBackgroundBitmap(m_CurSlideInfo));
            m_DrawEngine.setPanning(new Point(-m_CanvasRect.left, -m_CanvasRect.top));
            setDrawingPosition();
            invalidate();
        }
    }

    /**
     * Takes the canvas rect from the engine after loading, so the pan resets to the engine's value
     * before setDrawingPosition clamps it.
     */
    public void setSlideInfo(DioSlide sInfo, boolean setDeleteLocation)
    {
        m_CurSlideInfo = sInfo;
        
        if(m_CurSlideInfo != null)
        {
            m_DrawEngine.loadFromSlide(m_CurSlideInfo);
            m_CanvasRect = m_DrawEngine.getCanvasRect();
            
            setDrawingPosition();
            setBackgroundBitmap(loadBackgroundBitmap(m_CurSlideInfo), setDeleteLocation);
            if(setDeleteLocation)
                invalidate();
        }
    }

    public void setMiniMemoSlideInfo(DioSlide sInfo, boolean setDeleteLocation)
    {
        m_CurSlideInfo = sInfo;

        if(m_CurSlideInfo != null)
        {
            m_DrawEngine.loadFromSlide(m_CurSlideInfo);

            // Unlike setSlideInfo, the current pan offset is carried over onto the engine's new
            // rect.
            Point ptPanning = new Point(m_CanvasRect.left, m_CanvasRect.top);
            m_CanvasRect = m_DrawEngine.getCanvasRect();
            m_CanvasRect.offset(ptPanning.x, ptPanning.y);

            setDrawingPosition();
            setBackgroundBitmap(loadBackgroundBitmap(m_CurSlideInfo), setDeleteLocation);
            if(setDeleteLocation)
                invalidate();
        }
    }

    public DioSlide getSlideInfo()
    {
        return m_CurSlideInfo;
    }

    public void setDeviceDPI( int DPI)
    {
        m_nDeviceDPI = DPI;
    }

    public int getDeviceDPI()
    {
        return m_nDeviceDPI;
    }

    boolean isAltOn = false;
    /**
     * Maps canvas modes to engine modes; FILL, SELECT, PANNING and NONE leave the engine's mode
     * unchanged.
     */
    private void updateCurrentMode()
    {
        if(m_Mode == CANVAS_MODE.DRAWING_MODE)
        {
            m_DrawEngine.setMode(ModeContext.PEN_MODE);
        }
        else if(m_Mode == CANVAS_MODE.DELETE_MODE)
        {
            m_DrawEngine.setMode(ModeContext.ERASER_MODE);
        }
        else if(m_Mode == CANVAS_MODE.TEXT_MODE)
        {
            m_DrawEngine.setMode(ModeContext.TEXT_MODE);
        }
    }

    public void setFileInfo(FileInfo fInfo)
    {
        m_FileInfo = fInfo;
    }

    public void SetMode(CANVAS_MODE m)
    {
        m_Mode = m;
        updateCurrentMode();
    }

    public  CANVAS_MODE GetMode()
    {
        return m_Mode;
    }

    /**
     * Clamps the pan so the canvas never scrolls past its edges, and centers a canvas smaller than
     * the screen by a negative offset. Example: screen width 854 and canvas width 600 give xOffset
     * 127 and left=-127, so onDraw shifts content 127 pixels right. The result goes to the engine.
     */
    public void setDrawingPosition()
    {
        int xOffset = 0;
        int yOffset = 0;

        if(m_bInit)
        {
            Setting setting = Setting.getInstance();
            
            if(m_CanvasRect.left < 0)
                m_CanvasRect.offset(-m_CanvasRect.left, 0);
            if(m_CanvasRect.top < 0)
                m_CanvasRect.offset(0, -m_CanvasRect.top);

            if(m_CanvasRect.width() > m_ScreenRect.width() && m_CanvasRect.left > m_CanvasRect.width() - m_ScreenRect.width())
                m_CanvasRect.offset(m_CanvasRect.width() - m_ScreenRect.width() - m_CanvasRect.left, 0);
            else if(m_CanvasRect.width() <= setting.getScreenWidth())
                m_CanvasRect.offset(-m_CanvasRect.left, 0);

            if(m_CanvasRect.height() > m_ScreenRect.height() && m_CanvasRect.top > m_CanvasRect.height() - m_ScreenRect.height())
                m_CanvasRect.offset(0, m_CanvasRect.height() - m_ScreenRect.height() - m_CanvasRect.top);
            else if(m_CanvasRect.height() <= m_ScreenRect.height())
                m_CanvasRect.offset(0, -m_CanvasRect.top);

            if(m_CanvasRect.width() < m_ScreenRect.width())
            {
                xOffset = (m_ScreenRect.width() - m_CanvasRect.width())/2;
                m_CanvasRect.offset(-m_CanvasRect.left, 0);
            }
            if(m_CanvasRect.height() < m_ScreenRect.height())
            {
                yOffset = (m_ScreenRect.height() - m_CanvasRect.height())/2;
                m_CanvasRect.offset(0, -m_CanvasRect.top);
            }

            // Centering applies only to scalable canvases; unscaled ones stay at the top-left.
            if(m_bSetScale)
                m_CanvasRect.offset(-xOffset, -yOffset);

            m_DrawEngine.setPanning(new Point(m_CanvasRect.left, m_CanvasRect.top));
        }
    }

    /**
     * Panning is possible only when some part of the canvas lies outside the screen.
     */
    public boolean isPanningAble()
    {
        return !m_ScreenRect.contains(m_CanvasRect);
    }

    public void setPostTouchListener(View.OnTouchListener l)
    {
        m_PostTouchListener = l;
    }

    public void setExpandCanvasBtn(ImageButton btn)
    {
        m_ExpandBtn = btn;
    }

    public void setDeleteImageBtn(ImageButton btn)
    {
        m_ImageDeleteBtn = btn;
    }

    public float getInitScale()
    {
        return m_InitScale;
    }

    /**
     * Resizes the canvas rect from the slide size at the new zoom, keeping left/top, then clamps.
     * Example: an 800x600 slide at 0.5 gives 400x300. Needs slide info set first.
     */
    public void setScale(float scale)
    {
        m_CanvasScale = scale;
        m_CanvasRect.right = m_CanvasRect.left + (int)(m_CurSlideInfo.GetWidth() * scale);
        m_CanvasRect.bottom = m_CanvasRect.top + (int)(m_CurSlideInfo.GetHeight() * scale);
        m_DrawEngine.setScale(m_CanvasScale);
        setDrawingPosition();
        invalidate();
    }

    public float getScale()
    {
        return m_CanvasScale;
    }

    public Rect getCanvasRect()
    {
        return m_CanvasRect;
    }

    public void setScaleable(boolean bSet)
    {
        m_bSetScale = bSet;
    }

    /**
     * Shrinks the zoom so the canvas's longer side fits the screen. Example: 1200 wide on an 854
     * screen multiplies the zoom by 854/1200. The rect itself is resized later by setScale or
     * InitCanvas.
     */
    public void setFitToScreen()
    {
        if(m_bSetScale)
        {
            if(m_CanvasRect.height() > m_CanvasRect.width())
            {
                if(m_CanvasRect.height() > m_ScreenRect.height())
                    m_CanvasScale *= (float)m_ScreenRect.height()/m_CanvasRect.height();
            }
            else
            {
                if(m_CanvasRect.width() > m_ScreenRect.width())
                    m_CanvasScale *= (float)m_ScreenRect.width()/m_CanvasRect.width();
            }
            m_InitScale = m_CanvasScale;
        }
    }

    public void InitTextModeParameter()
    {
        m_TextAttributeSpans[0] = new ForegroundColorSpan(m_DrawEngine.getTextColor());
        m_TextAttributeSpans[1] = new StyleSpan(Typeface.BOLD);
        m_TextAttributeSpans[2] = new StyleSpan(Typeface.ITALIC);
        m_TextAttributeSpans[3] = new UnderlineSpan();
        m_TextAttributeSpans[4] = new StrikethroughSpan();
        // Engine text size is in points; multiplying by DPI/72 gives pixels. Example: 12 at 160
        // DPI gives 1920/72=26 after integer division.
        m_TextAttributeSpans[5] = new AbsoluteSizeSpan(m_DrawEngine.getTextSize() * m_nDeviceDPI / 72);
    }

    /**
     * Stores the color in the engine and replaces the color span over the whole visible text;
     * INCLUSIVE_INCLUSIVE makes new typing take the color too.
     */
    public void setTextColor(int color)
    {
        m_DrawEngine.setTextColor(color);

        m_TextAttributeSpans[0] = new ForegroundColorSpan(color);
        if(isShowTextBox())
        {
            SpannableStringBuilder ssb = (SpannableStringBuilder)m_EditText.getText();
            ForegroundColorSpan[] colorSpans = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);
            if(colorSpans.length > 0)
                ssb.removeSpan(colorSpans[0]);

            ssb.setSpan(m_TextAttributeSpans[0], 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            m_EditText.invalidate();
        }
    }

    /**
     * Same as setTextColor but for the pixel size span in slot 5.
     */
    public void setTextSize(int size)
    {
        m_DrawEngine.setTextSize(size);
        m_TextAttributeSpans[5] = new AbsoluteSizeSpan(size * m_nDeviceDPI / 72);
        if(isShowTextBox())
        {
            SpannableStringBuilder ssb = (SpannableStringBuilder)m_EditText.getText();
            AbsoluteSizeSpan[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
            if(sizeSpans.length > 0)
                ssb.removeSpan(sizeSpans[0]);

            ssb.setSpan(getBoxSizeSpan(), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            m_EditText.invalidate();
        }
    }

    /**
     * The size span for the box: the setting's size times the zoom, as the slide draws the text.
     */
    private AbsoluteSizeSpan getBoxSizeSpan()
    {
        return new AbsoluteSizeSpan(Math.round(((AbsoluteSizeSpan)m_TextAttributeSpans[5]).getSize() * Setting.getInstance().getZoomFactor()));
    }

    /**
     * Updates the flags, then rebuilds the style spans on the visible text: existing
     * bold/italic/underline/strikethrough spans are removed and the shared spans are reapplied
     * over the whole text for each set flag.
     */
    public void setTextAttribute(int nAttr, boolean bSet )
    {
        if(bSet)
            m_TextAttribute |= nAttr;
        else
            m_TextAttribute &= ~nAttr;

        if(isShowTextBox())
        {
            SpannableStringBuilder ssb = (SpannableStringBuilder)m_EditText.getText();
            Object[] spans = ssb.getSpans(0, ssb.length(), StyleSpan.class);
            for(int i = 0; i < spans.length; i++)
            {
                if(((StyleSpan)spans[i]).getStyle() == Typeface.BOLD)
                    ssb.removeSpan(spans[i]);
            }
            if((m_TextAttribute & 0x01) == 0x01)
                ssb.setSpan(m_TextAttributeSpans[1], 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            for(int i = 0; i < spans.length; i++)
            {
                if(((StyleSpan)spans[i]).getStyle() == Typeface.ITALIC)
                    ssb.removeSpan(spans[i]);
            }
            if((m_TextAttribute & 0x02) == 0x02)
                ssb.setSpan(m_TextAttributeSpans[2], 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // Underline and strikethrough read the spans again; only the first of each is removed
            // before reapplying.
            spans = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
            if(spans.length > 0)
                ssb.removeSpan(spans[0]);
            if((m_TextAttribute & 0x04) == 0x04)
                ssb.setSpan(m_TextAttributeSpans[3], 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            spans = ssb.getSpans(0, ssb.length(), StrikethroughSpan.class);
            if(spans.length > 0)
                ssb.removeSpan(spans[0]);
            if((m_TextAttribute & 0x08) == 0x08)
                ssb.setSpan(m_TextAttributeSpans[4], 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            m_EditText.invalidate();
        }
    }

    public int getTextAttribute()
    {
        return m_TextAttribute;
    }

    /**
     * Returns the size in pixels, not points: the box's span when visible, else the stored span,
     * else 9 points at the device DPI.
     */
    public int getTextSize()
    {
        if(isShowTextBox())
        {
            SpannableStringBuilder ssb = (SpannableStringBuilder)m_EditText.getText();
            AbsoluteSizeSpan[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
            if(sizeSpans.length > 0)
            {
                return sizeSpans[0].getSize();
            }
        }
        
        return m_TextAttributeSpans[5] != null ? ((AbsoluteSizeSpan)m_TextAttributeSpans[5]).getSize():
                                                 m_nDeviceDPI * 9 / 72;
    }

    public int getTextColor()
    {
        if(isShowTextBox())
        {
            SpannableStringBuilder ssb = (SpannableStringBuilder)m_EditText.getText();
            ForegroundColorSpan[] colorSpans = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);
            if(colorSpans.length > 0)
            {
                return colorSpans[0].getForegroundColor();
            }
        }
        return m_TextAttributeSpans[0] != null ? ((ForegroundColorSpan)m_TextAttributeSpans[0]).getForegroundColor() : Color.BLACK;
    }

    /**
     * Gravity changes only while the box is visible or being filled by createTextBox; otherwise
     * just the stored alignment changes.
     */
    public void setTextAlignment(Layout.Alignment nAlign)
    {
        m_TextAlignment = nAlign;
        if(m_bSetText || isShowTextBox())
        {
            switch(nAlign)
            {
            case ALIGN_CENTER:
                m_EditText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                break;
            case ALIGN_NORMAL:
                m_EditText.setGravity(Gravity.TOP | Gravity.LEFT);
                break;
            case ALIGN_OPPOSITE:
                m_EditText.setGravity(Gravity.TOP | Gravity.RIGHT);
                break;
            }
        }
    }

    /**
     * Opens the box on existing text whose content area is rect: padding is taken off the position
     * and added to the size, so getTextBoxPosition/Width give rect back. m_bSetText shields the
     * load from the overflow revert.
     */
    @Override
    public void createTextBox(Rect rect, Editable ed, Layout.Alignment nAlign)
    {
        AbsoluteLayout canvasLayout = (AbsoluteLayout)getParent();

        m_bSetText = true;
        if(canvasLayout != null)
        {
            AbsoluteLayout.LayoutParams LayoutText = (AbsoluteLayout.LayoutParams)m_EditText.getLayoutParams();
            LayoutText.x = rect.left - m_EditText.getPaddingLeft();
            LayoutText.y = rect.top - m_EditText.getPaddingTop();
            LayoutText.width = rect.width() + m_EditText.getPaddingLeft() + m_EditText.getPaddingRight();
            LayoutText.height = rect.height() + m_EditText.getPaddingTop() + m_EditText.getPaddingBottom();

            // The box is trimmed to the canvas's right and bottom edges.
            if(m_CanvasRect.left + LayoutText.x + LayoutText.width > m_CanvasRect.width())
                LayoutText.width = m_CanvasRect.width() - LayoutText.x - m_CanvasRect.left;

            if(m_CanvasRect.top + LayoutText.y + LayoutText.height > m_CanvasRect.height())
                LayoutText.height = m_CanvasRect.height() - LayoutText.y - m_CanvasRect.top;

            m_nMaxTextHeight = m_CanvasRect.height() - (rect.top + m_CanvasRect.top);

            m_EditText.setLayoutParams(LayoutText);

            setTextAlignment(nAlign);
            m_EditText.setText(ed, TextView.BufferType.SPANNABLE);
            // Attribute flags are rebuilt from the loaded spans so the toolbar state matches the
            // text.
            Object[] attributes = ed.getSpans(0, ed.length(), StyleSpan.class);
            int nAttr = 0;
            for(int i = 0; i < attributes.length; i++)
            {
                if(((StyleSpan)attributes[i]).getStyle() == Typeface.BOLD)
                    nAttr |= 0x01;
                else if(((StyleSpan)attributes[i]).getStyle() == Typeface.ITALIC)
                    nAttr |= 0x02;
            }
            attributes = ed.getSpans(0, ed.length(), UnderlineSpan.class);
            if(attributes.length > 0)
                nAttr |= 0x04;
            attributes = ed.getSpans(0, ed.length(), StrikethroughSpan.class);
            if(attributes.length > 0)
                nAttr |= 0x08;

            m_EditText.setVisibility(View.VISIBLE);

            AbsoluteLayout.LayoutParams LayoutMove = (AbsoluteLayout.LayoutParams)m_BoxMoveBtn.getLayoutParams();
            LayoutMove.x = LayoutText.x - m_MoveBtnWidth;
            LayoutMove.y = LayoutText.y - m_MoveBtnHeight;

            LayoutMove.width = m_MoveBtnWidth;
            LayoutMove.height = m_MoveBtnHeight;

            if(LayoutMove.x < 0)
                LayoutMove.x = LayoutText.x + LayoutText.width;
            if(LayoutMove.y < 0)
                LayoutMove.y = LayoutText.y + LayoutText.height;

            if(LayoutMove.x < m_ScreenRect.left)
                LayoutMove.x = m_ScreenRect.left;
            if(LayoutMove.x + LayoutMove.width > m_ScreenRect.right)
                LayoutMove.x = m_ScreenRect.right - m_MoveBtnWidth;
            if(LayoutMove.y < m_ScreenRect.top)
                LayoutMove.y = m_ScreenRect.top;
            if(LayoutMove.y + LayoutMove.height > m_ScreenRect.bottom)
                LayoutMove.y = m_ScreenRect.bottom - m_MoveBtnHeight;
            
            try{
                m_BoxMoveBtn.setLayoutParams(LayoutMove);
            }catch(Exception e)
            {

            }

            m_BoxMoveBtn.setVisibility(View.VISIBLE);
            
            m_EditText.setSelection(m_EditText.getText().length());
            // Flags are cleared first so the OR in setTextAttribute leaves exactly nAttr.
            m_TextAttribute = 0;
            setTextAttribute(nAttr, true);
            m_EditText.requestFocus();
            m_EditText.invalidate();
        }
        m_bSetText = false;
    }

    /**
     * Opens an empty 150x100 box at a point inside the visible canvas, moved in so it stays
     * inside. Each span is set as a zero-length INCLUSIVE_INCLUSIVE span on the empty text, so
     * typed characters take the current style.
     */
    @Override
    public void createTextBox(Point pt)
    {
        Rect r = new Rect(m_CanvasRect);
        r.offset(-r.left * 2, -r.top * 2);
        if( r.contains(pt.x, pt.y) )
        {
            AbsoluteLayout canvasLayout = (AbsoluteLayout)getParent();
            if(canvasLayout != null)
            {
                AbsoluteLayout.LayoutParams LayoutText = (AbsoluteLayout.LayoutParams)m_EditText.getLayoutParams();
                LayoutText.x = pt.x;
                LayoutText.y = pt.y;
                LayoutText.width = 150;
                LayoutText.height = 100;

                if(LayoutText.x + LayoutText.width > r.right)
                    LayoutText.x = r.right - LayoutText.width;
                if(LayoutText.y + LayoutText.height > r.bottom)
                    LayoutText.y = r.bottom - LayoutText.height;
                m_nMaxTextHeight = m_CanvasRect.height() - LayoutText.y - m_CanvasRect.top;

                try
                {
                    m_EditText.setLayoutParams(LayoutText);
                    m_EditText.setText("");
                }
                catch(Exception e)
                {

                }

                SpannableStringBuilder ssb = new SpannableStringBuilder(m_EditText.getText());
                int length = ssb.length();
                
                ssb.setSpan(m_TextAttributeSpans[0], 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                if((m_TextAttribute & 0x01) == 0x01)
                    ssb.setSpan(m_TextAttributeSpans[1], 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                if((m_TextAttribute & 0x02) == 0x02)
                    ssb.setSpan(m_TextAttributeSpans[2], 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                if((m_TextAttribute & 0x04) == 0x04)
                    ssb.setSpan(m_TextAttributeSpans[3], 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                if((m_TextAttribute & 0x08) == 0x08)
                    ssb.setSpan(m_TextAttributeSpans[4], 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                ssb.setSpan(getBoxSizeSpan(), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                m_EditText.setText(ssb);

                m_EditText.setVisibility(View.VISIBLE);

                AbsoluteLayout.LayoutParams LayoutMove = (AbsoluteLayout.LayoutParams)m_BoxMoveBtn.getLayoutParams();
                LayoutMove.x = LayoutText.x - m_MoveBtnWidth;
                LayoutMove.y = LayoutText.y - m_MoveBtnHeight;

                LayoutMove.width = m_MoveBtnWidth;
                LayoutMove.height = m_MoveBtnHeight;

                if(LayoutMove.x < 0)
                    LayoutMove.x = LayoutText.x + LayoutText.width;
                if(LayoutMove.y < 0)
                    LayoutMove.y = LayoutText.y + LayoutText.height;

                if(LayoutMove.x < m_ScreenRect.left)
                    LayoutMove.x = m_ScreenRect.left;
                if(LayoutMove.x + LayoutMove.width > m_ScreenRect.right)
                    LayoutMove.x = m_ScreenRect.right - m_MoveBtnWidth;
                if(LayoutMove.y < m_ScreenRect.top)
                    LayoutMove.y = m_ScreenRect.top;
                if(LayoutMove.y + LayoutMove.height > m_ScreenRect.bottom)
                    LayoutMove.y = m_ScreenRect.bottom - m_MoveBtnHeight;

                try{
                    m_BoxMoveBtn.setLayoutParams(LayoutMove);
                }catch(Exception e)
                {

                }

                m_BoxMoveBtn.setVisibility(View.VISIBLE);
                switch(m_TextAlignment)
                {
                case ALIGN_CENTER:
                    m_EditText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    break;
                case ALIGN_NORMAL:
                    m_EditText.setGravity(Gravity.TOP | Gravity.LEFT);
                    break;
                case ALIGN_OPPOSITE:
                    m_EditText.setGravity(Gravity.TOP | Gravity.RIGHT);
                    break;
                }
                m_EditText.requestFocus();
            }
        }
    }

    /**
     * Removes every underline span except the shared one in slot 3.
     */
    public void removeJunkSpan()
    {
        Editable ed = m_EditText.getText();
        Object[]  spans = ed.getSpans(0, ed.length(), UnderlineSpan.class);
        for(Object span : spans)
        {
            if( span != m_TextAttributeSpans[3] )
                ed.removeSpan(span);
        }
    }

    /**
     * Hiding also clears the text; the move button follows the box's visibility.
     */
    @Override
    public void showTextBox(boolean bShow)
    {
        if( m_EditText != null )
        {
            if(!bShow)
                m_EditText.setText("");
            m_EditText.setVisibility( bShow ? View.VISIBLE : View.INVISIBLE);

            if(m_BoxMoveBtn != null)
                m_BoxMoveBtn.setVisibility(m_EditText.getVisibility());
        }
    }

    @Override
    public Editable getTextBoxText()
    {
        return  (m_EditText == null) ? new SpannableStringBuilder() : m_EditText.getText();
    }

    @Override
    public Layout.Alignment getTextBoxAlignment()
    {
        return  m_TextAlignment;
    }

    /**
     * Creates the box on demand; returns the content origin (layout position plus padding),
     * matching how createTextBox places it. (0,0) if no box can be made.
     */
    @Override
    public Point getTextBoxPosition()
    {
        if(m_EditText == null)
            makeEditText();
        Point pt;
        if( m_EditText == null )
            pt = new Point(0,0);
        else
        {
            AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams)m_EditText.getLayoutParams();
            pt = new Point(param.x + m_EditText.getPaddingLeft(), param.y + m_EditText.getPaddingTop());
        }
        return pt;
    }

    @Override
    public int getTextBoxWidth()
    {
        return m_EditText == null ? 0 : m_EditText.getWidth() - m_EditText.getPaddingLeft() - m_EditText.getPaddingRight();
    }

    /**
     * Returns the content height. When the last line reaches into the bottom padding, returns
     * m_nMaxTextHeight if that is smaller than the line bottom plus padding, else the line bottom.
     */
    @Override
    public int getTextBoxHeight()
    {
        if( m_EditText == null )
            return 0;
        else
        {
            Rect bounds = new Rect();
            int nCount = m_EditText.getLineCount();
            if( nCount > 0 )
            {
                m_EditText.getLineBounds(m_EditText.getLineCount()-1, bounds);
                if( bounds.bottom > m_EditText.getHeight() - m_EditText.getPaddingBottom() )
                    return m_nMaxTextHeight < bounds.bottom + m_EditText.getPaddingBottom() ? m_nMaxTextHeight : bounds.bottom;
                else
                    return m_EditText.getHeight() - m_EditText.getPaddingTop() - m_EditText.getPaddingBottom();
            }
            else
                return m_EditText.getHeight() - m_EditText.getPaddingTop() - m_EditText.getPaddingBottom();
        }
    }

    /**
     * Finds the largest size that still fits by raising the engine's size one point at a time
     * until the last line reaches the height limit, then returning the previous size. Example:
     * from 12, if 20 first reaches the limit it returns 19. Returns 30 when there is no visible
     * text.
     */
    public int getMaxTextSize()
    {
        if( isShowTextBox() )
        {
            if(m_EditText.getText().length() > 0 && m_EditText.getLineCount() > 0)
            {
                SpannableStringBuilder ssb = new SpannableStringBuilder(m_EditText.getText());
                Canvas c = new Canvas();
                Rect r = new Rect(0, 0, m_EditText.getWidth() - m_EditText.getPaddingLeft() - m_EditText.getPaddingRight(), m_EditText.getHeight());
                Rect bounds = new Rect();
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                DynamicLayout layout = new DynamicLayout( ssb,
                        textPaint, r.width(),
                        m_EditText.getLayout() != null ? m_EditText.getLayout().getAlignment() : null, 1.0f, 0, false);

                AbsoluteSizeSpan sizeSpan = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class)[0];
                int nPadding = m_EditText.getPaddingTop() + m_EditText.getPaddingBottom();
                int nTextSize = m_DrawEngine.getTextSize();
                // grow the size until the text no longer fits the maximum height
                do
                {
                    nTextSize++;
                    ssb.removeSpan(sizeSpan);
                    sizeSpan = new AbsoluteSizeSpan(nTextSize * m_nDeviceDPI / 72);
                    ssb.setSpan(sizeSpan, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    layout.draw(c);
                    layout.getLineBounds(layout.getLineCount()-1, bounds);
                }while(bounds.bottom < m_nMaxTextHeight - nPadding);
                return (nTextSize - 1);
            }
        }
        return 30;
    }

    @Override
    public boolean isShowTextBox()
    {
        boolean bRet = false;
        if(m_EditText == null)
            bRet = false;
        else if(m_EditText.getVisibility() == View.VISIBLE)
            bRet = true;
        else
            bRet = false;

        return bRet;
    }

    public EditText getEditText()
    {
        return m_EditText;
    }
    
    public void setTextBoxHeight(int height)
    {
        AbsoluteLayout.LayoutParams LayoutText = (AbsoluteLayout.LayoutParams) m_EditText.getLayoutParams();
        LayoutText.height = height;
        m_EditText.setLayoutParams(LayoutText);
    }

    public void setLayoutListener(onLayoutListener l)
    {
        m_onLayoutListener = l;
    }

    /**
     * Lets an owner react after this view's layout has set the screen rect and, on first layout,
     * initialized the canvas.
     */
    public static interface onLayoutListener
    {
        public void OnLayout(boolean changed, int left, int Top, int right, int bottom);
    }
}
