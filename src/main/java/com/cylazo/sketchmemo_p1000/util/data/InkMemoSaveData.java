/*
 * Holds editor state kept across a save or restore: the current file and slide, canvas mode, pen
 * colours and sizes, selection colour and thickness, text style and alignment, and the conversion
 * and SD card flags.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.text.Layout;

import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;

public class InkMemoSaveData {
	
	public String currFileName;
	public boolean isFillPenMode;
	
	public int curSlideIndex;
	public CanvasView.CANVAS_MODE curMode;
	public int[] mColor;
	public int[] mSize;
	
	public int mSelColor;
	public int[] mSelThick;
	public int mTextAttribute;
	public Layout.Alignment mTextAlignment;
	
	public boolean isConverted;
	
	public boolean beforeStatusSDcard;
	

	public InkMemoSaveData() {
		currFileName = null;
		curSlideIndex = 0;
		curMode = CanvasView.CANVAS_MODE.DRAWING_MODE;

		// Four pen slots and two thickness values, all zero until they are filled.
		mColor = new int[4];
		mSize = new int[4];
		mSelThick = new int[2];
		
		isConverted = false;
		
		beforeStatusSDcard = true;
	
	}
}
