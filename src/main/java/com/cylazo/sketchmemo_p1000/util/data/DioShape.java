/*
 * Describes one recognised shape: a fixed type, an outline color, a fill color, arrow styles for
 * both ends of a line, a rate, and the stroke and text sprites that go with it. Each enum carries
 * a lower-case text name for its constants.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.graphics.Color;

import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;

public class DioShape {
	public final ShapeType type;
	/**
	 * Starts black here, but both constructors overwrite it with the passed color.
	 */
	private int color = Color.BLACK;
	/**
	 * Stays 0 until setFillColor is called.
	 */
	private int fillcolor;
	private LineArrowType linehead = LineArrowType.NONE;
	private LineArrowType lineend = LineArrowType.NONE;
	private float rate;
	private double rotateAngle;
	public StrokeSprite stroke;
    public TextSprite text;
	
	public enum ShapeType {
    	POLYGON("polygon"),
    	CIRCLE("circle"),
    	LINE("line");
    	
    	public final String val;
    	private ShapeType(String str) {
    		val = str;
    	}
    }
    
    public enum LineArrowType {
    	NONE("none"),
    	ARROW("arrow"),
    	OPENARROW("openarrow");
    	
    	public final String val;
    	private LineArrowType(String str) {
    		val = str;
    	}
    }
	

	
	/**
	 * The arrow styles start as NONE and the rate as 0.
	 */
	public DioShape(ShapeType t, int c) {
		this.type = t;
		this.color = c;
	}
	
	public void setRate(float r) {
		this.rate = r;
	}
	
	public float getRate() {
		return this.rate;
	}
	
	public void setColor(int c) {
		this.color = c;
	}
	
    public int getColor() {
        return this.color;
    }
	
	public void setFillColor(int color) {
		fillcolor = color;
	}
	
	public int getFillColor() {
		return fillcolor;
	}
	
	/**
	 * Sets the arrow style of the line's head; setArrowEndType sets its other end.
	 */
	public void setArrowHeadType(LineArrowType type) {
		this.linehead = type;
	}
	
	public void setArrowEndType(LineArrowType type) {
		this.lineend = type; 
	}
	
	public LineArrowType getHeadArrowType() {
		return linehead;
	}
	
	public LineArrowType getEndArrowType() {
		return lineend;
	}
	
	/**
	 * Adds to the stored angle, so calls accumulate: rotate(30) and then rotate(15) leave 45.
	 */
	public void rotate(double angle) {
		rotateAngle += angle;
	}
}
