/*
 * Holds a note's stroke and string lists, both empty on construction.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import java.util.ArrayList;

public class InkData implements Cloneable {

	public ArrayList<DioStroke> strokelist;
	public ArrayList<DioString> stringlist;

	
	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		InkData newInkData = new InkData();
		// Both lists are copied shallowly: the copy shares the strokes and strings themselves.
		newInkData.strokelist = (ArrayList<DioStroke>) strokelist.clone();
		newInkData.stringlist = (ArrayList<DioString>) stringlist.clone();
		return newInkData;
	}

	public InkData() {
		strokelist = new ArrayList<DioStroke>();
		stringlist = new ArrayList<DioString>();
	}

}
