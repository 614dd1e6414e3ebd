/*
 * Plain holder for one note row's thumbnail, name, date, size and alarm and tag flags; the
 * constructor delegates to UpdateItem, so both set all six public fields the same way.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.graphics.Bitmap;

import java.util.Date;

public class NoteListItem {
	public Bitmap thumbImg;
	public String fileName;
	public Date lastModify;
	public int       fileSize;
	public boolean   hasAlarm;
	public boolean   hasTag;
	
	public NoteListItem(Bitmap img, String fName, Date date, int size, boolean alarm, boolean tag)
	{
		UpdateItem(img, fName, date, size, alarm, tag);
	}
	
	public void UpdateItem(Bitmap img, String fName, Date date, int size, boolean alarm, boolean tag)
	{
		thumbImg = img;
		fileName = fName;
		lastModify = date;
		fileSize = size;
		hasAlarm = alarm;
		hasTag = tag;
	}
}
