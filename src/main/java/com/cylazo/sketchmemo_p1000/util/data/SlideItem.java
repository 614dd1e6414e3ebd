/*
 * Carries one slide's number, thumbnail bitmap and background colour; only the colour can change
 * after construction. The bitmap is kept by reference, so recycling it elsewhere affects this item
 * too.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.graphics.Bitmap;

public class SlideItem {
    private int mSlideNum;
    private int mSlideBgColor;

    /**
     * Null is accepted and returned unchanged by getSlideThumb.
     */
    private Bitmap mSlideThumb;

    /*
    * Slide Thumbnail Data Class
    *
    * @param   number : Slide Number
    * @param   bm : Slide Thumbnail Bitmap
    * @param   color : Slide BackgroundColor
    * @return  None
    *
    */
    public SlideItem(int number, Bitmap bm, int color) {
        mSlideNum = number;
        mSlideThumb = bm;
        mSlideBgColor = color;
    }

    /*
    * Get Slide Number
    *
    * @param   None
    * @return  Slide Number
    *
    */
    public int getSlideNum() {
        return mSlideNum;
    }

    /*
    * Set Slide BackgroundColor
    *
    * @param   color : Slide BackgroundColor
    * @return  None
    *
    */
    public void setSlideBgColor(int color) {
        mSlideBgColor = color;
    }

    /*
    * Get Slide BackgroundColor
    *
    * @param   None
    * @return  Slide BackgroundColor
    *
    */
    public int getSlideBgColor() {
        return mSlideBgColor;
    }

    /*
    * Get Slide Thumbnail
    *
    * @param   None
    * @return  Slide Thumbnail
    *
    */
    public Bitmap getSlideThumb() {
        return mSlideThumb;
    }


}
