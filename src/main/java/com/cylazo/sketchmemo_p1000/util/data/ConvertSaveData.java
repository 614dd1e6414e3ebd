/*
 * Carries editor state as public fields for another part of the program to fill and read; the
 * arrays sized here start zeroed, and the others stay null until assigned.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.text.Layout;

public class ConvertSaveData {
	public int lastMode = -1;
	public int lastScope 	= -1;
	public int curSlideIndex =	0;
	public int mColors[] = new int[4];
	public int mWidths[] = new int[4];
	public Layout.Alignment m_TextAlignment[];
	public int m_TextAttribute[];
	public Object m_TextAttributeSpans[] = new Object [6];
	public int mResultTextSize[];		//font size
	public int mResultTextColor[];		//font color
	public boolean beforeStatusSDcard = true;
}
