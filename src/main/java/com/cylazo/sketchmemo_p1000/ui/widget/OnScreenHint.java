/*
 * A toast-like hint that stays on the screen until cancel() is called. makeText only keeps the
 * context and the text; show() adds a small rounded text window, centred over the bottom part of
 * the screen, through the context's WindowManager (or updates its text when it is already shown),
 * and cancel() removes it. The window neither takes focus nor touches, so the screen below keeps
 * working. Callers may use it from any thread (DioMapview calls it from a Timer): every window
 * change is posted to the main thread, in call order.
 */
package com.cylazo.sketchmemo_p1000.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class OnScreenHint {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final WindowManager mWindowManager;

    /** Last text given; read on the main thread when the view is shown or updated. */
    private volatile String mText;

    /** Created on the main thread on the first show; mShown tells whether it is in a window. */
    private TextView mView;
    private boolean mShown = false;

    private OnScreenHint(Context context, String text) {
        mContext = context;
        mText = text;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static OnScreenHint makeText(Context context, String text) {
        return new OnScreenHint(context, text);
    }

    /**
     * Changes the text; a hint on the screen shows the new text at once.
     */
    public void setText(String text) {
        mText = text;
        mHandler.post(new Runnable() {
            public void run() {
                if (mView != null) {
                    mView.setText(mText);
                }
            }
        });
    }

    public void show() {
        mHandler.post(new Runnable() {
            public void run() {
                handleShow();
            }
        });
    }

    public void cancel() {
        mHandler.post(new Runnable() {
            public void run() {
                handleHide();
            }
        });
    }

    private void handleShow() {
        if (mView == null) {
            mView = createView();
        }
        mView.setText(mText);
        if (mShown || mWindowManager == null) {
            return;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.y = dp(64);
        params.setTitle("OnScreenHint");
        try {
            mWindowManager.addView(mView, params);
            mShown = true;
        } catch (RuntimeException e) {
            // The window is gone (activity finished): nothing to show the hint over.
        }
    }

    private void handleHide() {
        if (mShown && mView != null) {
            try {
                mWindowManager.removeView(mView);
            } catch (RuntimeException e) {
                // already removed with its window
            }
        }
        mShown = false;
    }

    private TextView createView() {
        TextView view = new TextView(mContext);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xCC, 0x20, 0x20, 0x20));
        background.setCornerRadius(dp(8));
        view.setBackgroundDrawable(background);
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }
}
