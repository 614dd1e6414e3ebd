/*
 * Holds copied slides, checkbox flags and paste and storage-state flags as public fields.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import java.util.ArrayList;

public class EditPageSaveData {
	public ArrayList<DioSlide> slideClip = new ArrayList<DioSlide>();
	public boolean[] CheckBoxFlagArray;
	public boolean PASTEMODE;
	public boolean beforeStatusSDcard = true;
}
