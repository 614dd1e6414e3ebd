/*
 * Records one pen trace as a fixed type, color and width, with parallel lists of points and
 * timestamps and an integer bounding rectangle. Points are added one at a time, offset moves the
 * points and the rectangle together, and the index getters read the lists by position.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class DioStroke {
	public final StrokeType type;
	public final int color;
	public final int width;
	
	private ArrayList<Point> point;
	private ArrayList<Long> timestamp;
	/**
	 * Only the String constructor starts this with an empty Rect; the other two leave it null
	 * until setRect is called, and offset needs it non-null.
	 */
	private Rect rect;
	
	public enum StrokeType {
    	PEN("pen"),
    	FILL("fill"),
    	ERASE("erase");
    	
    	public final String val;
    	private StrokeType(String str) {
    		val = str;
    	}
    }
	
  	/**
  	 * Width and color are fixed once built; the point and timestamp lists start empty.
  	 */
  	public DioStroke(StrokeType t, int c, int w) {
		this.type = t;
		this.color = c;
		this.width = w;
		this.point = new ArrayList<Point>();
		this.timestamp = new ArrayList<Long>();
		this.rect = null;
	}
	
  	public DioStroke(StrokeType t, int c, int w, Point p, long time) {
  		this(t, c, w);
  		this.addPoint(p, time);
	}
  	
  	/**
  	 * Matching ignores case, so "FILL" gives FILL; any text other than the fill name gives PEN.
  	 */
  	public DioStroke(String str, int c, int w) {
  		StrokeType t = StrokeType.PEN;
  		if(StrokeType.PEN.val.equalsIgnoreCase(str)) {
  			t = StrokeType.PEN;
  		} else if(StrokeType.FILL.val.equalsIgnoreCase(str)) {
  			t = StrokeType.FILL;
  		} else {
  			t = StrokeType.PEN;
  		}
		this.type = t;
		this.color = c;
		this.width = w;
		this.point = new ArrayList<Point>();
		this.timestamp = new ArrayList<Long>();
		this.rect = new Rect();
	}
	
  	/**
  	 * Each float edge is cast to int, which drops the fraction toward zero: 10.7 becomes 10 and
  	 * -0.5 becomes 0.
  	 */
  	public Rect setRect(RectF r) {
  		this.rect = new Rect((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
  		return this.rect;
  	}
  	
  	public Rect getRect() {
  		return this.rect;
  	}
  	
  	/**
  	 * Moves the stored Point objects in place, so anyone else who holds those points sees the move
  	 * too.
  	 */
  	public void offset(int x, int y) {
  		int nSize = point.size(); 
  		for(int i=0; i<nSize; i++) {
  			point.get(i).offset(x, y);
  		}
  		this.rect.offset(x, y);
  	}
  	
  	/**
  	 * Adds no timestamp, so after this call the two lists can differ in length and an index valid
  	 * for getPoint may not be valid for getTimeStamp.
  	 */
  	public void addPoint(Point p) {
  		this.point.add(p);
  	}
  	
  	public void addTimeStamp(long time) {
  		this.timestamp.add(time);
  	}
  	
  	public void addPoint(Point p, long time) {
  		this.point.add(p);
  		this.timestamp.add(time);
  	}
  	
  	public Point getPoint(int i) {
  		return this.point.get(i);
  	}
  	
  	public long getTimeStamp(int i) {
  		return this.timestamp.get(i);
  	}
  	
  	/**
  	 * Counts points only, not timestamps.
  	 */
  	public int size() {
  		return this.point.size();
  	}
}
