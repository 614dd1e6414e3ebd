/*
 * Holds one text line or block: its styled text, bounding rectangle, alignment, bullet flag,
 * per-character rectangles and related strokes. Constructors accept the alignment either as an
 * AlignType or as its text name, and getAlignment turns it into an Android Layout.Alignment for
 * drawing.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;

import com.cylazo.dionote.engine.sprites.StrokeSprite;

import java.util.ArrayList;

public class DioString {
	public Rect boundary;
	private AlignType align;
	public SpannableStringBuilder str;
	public boolean isBullet;
	public ArrayList<Rect> charRect;
	public ArrayList<StrokeSprite> strokeList;
	
	public enum AlignType {
    	LEFT("left"),
    	CENTER("center"),
    	RIGHT("right");
    	
    	public final String val;
    	private AlignType(String str) {
    		val = str;
    	}
    }
	
	/**
	 * The no-argument constructor starts with empty rectangle and stroke lists, while the
	 * three-argument constructors leave both null, so callers must check before reading them.
	 */
	public DioString() {
		this.boundary = null;
		this.align = AlignType.LEFT;
		this.str = null;
		this.isBullet = false;
		this.charRect = new ArrayList<Rect>();
		this.strokeList = new ArrayList<StrokeSprite>();
	}
	
	/**
	 * The alignment text is matched exactly against each constant's name; null or any unknown text
	 * keeps LEFT, so "Center" gives LEFT.
	 */
	public DioString(SpannableStringBuilder str, Rect bound, boolean bullet, String alignType, ArrayList<Rect> charRect, ArrayList<StrokeSprite> strokeList) {
		AlignType type = AlignType.LEFT;
		if(AlignType.LEFT.val.equals(alignType)) {
			type = AlignType.LEFT;
		} else if(AlignType.CENTER.val.equals(alignType)) {
			type = AlignType.CENTER;
		} else if(AlignType.RIGHT.val.equals(alignType)) {
			type = AlignType.RIGHT;
		}
		this.str = str;
		this.boundary = bound;
		this.isBullet = bullet;
		this.align = type;
		this.charRect = charRect;
		this.strokeList = strokeList;
	}
	
	/**
	 * The list arguments are stored as given, so changes the caller makes to them show up here.
	 */
	public DioString(SpannableStringBuilder str, Rect bound, boolean bullet, AlignType align, ArrayList<Rect> charRect, ArrayList<StrokeSprite> strokeList) {
		this.str = str;
		this.boundary = bound;
		this.isBullet = bullet;
		this.align = align;
		this.charRect = charRect;
		this.strokeList = strokeList;
	}
	
	public DioString(SpannableStringBuilder str, Rect bound, AlignType align) {
		this.str = str;
		this.boundary = bound;
		this.isBullet = false;
		this.align = align;
		this.charRect = null;
		this.strokeList = null;
	}
	
	/**
	 * Unknown alignment text, including null, falls back to LEFT, the same as the six-argument
	 * string constructor.
	 */
	public DioString(SpannableStringBuilder str, Rect bound, String alignType) {
		AlignType align = AlignType.LEFT;
		if(AlignType.LEFT.val.equals(alignType)) {
			align = AlignType.LEFT;
		} else if(AlignType.CENTER.val.equals(alignType)) {
			align = AlignType.CENTER;
		} else if(AlignType.RIGHT.val.equals(alignType)) {
			align = AlignType.RIGHT;
		}
		this.str = str;
		this.boundary = bound;
		this.isBullet = false;
		this.align = align;
		this.charRect = null;
		this.strokeList = null;
	}
	
	public void setBound(Rect bound) {
		this.boundary = bound;
	}
	
	public Rect getBound() {
		return this.boundary;
	}	
	
	public void setAlignment(AlignType type) {
		this.align = type;
	}
	
	/**
	 * LEFT maps to ALIGN_NORMAL and RIGHT to ALIGN_OPPOSITE, so the result follows the text
	 * direction of the layout it is used with.
	 */
	public Layout.Alignment getAlignment() {
		Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
		switch(this.align) {
			case LEFT:
				align = Layout.Alignment.ALIGN_NORMAL;
				break;
			case CENTER:
				align = Layout.Alignment.ALIGN_CENTER;
				break;
			case RIGHT:
				align = Layout.Alignment.ALIGN_OPPOSITE;
				break;
			default:
				align = Layout.Alignment.ALIGN_NORMAL;
				break;
		}
		return align;
	}

	public void setText(SpannableStringBuilder str) {
		this.str = str;
	}
	
	public SpannableStringBuilder getText() {
		return this.str;
	}
}
