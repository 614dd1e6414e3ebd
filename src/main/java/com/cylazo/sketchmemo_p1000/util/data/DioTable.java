/*
 * Describes a table laid out inside a rectangle: fixed row and column counts, row-height and
 * column-width arrays, and a grid of cells. Each cell holds an alignment, a merge marker and a
 * text sprite, and the text setters map saved names onto the enums.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.graphics.Rect;

import com.cylazo.dionote.engine.sprites.TextSprite;

public class DioTable {
	public final int nRowCnt;
	public final int nColumnCnt;
	
	/**
	 * Both size arrays start at zero; the constructor sets only their lengths.
	 */
	public final int[] nRowHeight;
	public final int[] nColumnWidth;
	public final Rect rect;
	
	public Cell[][] cells;
	
	public enum MergeType {
		NONE("none"),
		LEFT("left"),
		UP("up");
		
		public final String val;
		private MergeType(String str) {
			val = str;
		}
	}
	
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
	 * An inner class, so each Cell is tied to the table that creates it.
	 */
	public class Cell {
		public AlignType align = AlignType.LEFT;
		public MergeType merged = MergeType.NONE;
		public TextSprite text = null;
		
		/**
		 * Exact match on the text name; unknown text leaves the current alignment unchanged.
		 */
		public void setAlign(String str) {
			if(AlignType.LEFT.val.equals(str)) {
				this.align = AlignType.LEFT;
			} else if(AlignType.CENTER.val.equals(str)) {
				this.align = AlignType.CENTER;
			} else if(AlignType.RIGHT.val.equals(str)) {
				this.align = AlignType.RIGHT;
			}
		}
		/**
		 * As with setAlign, unknown text keeps the current merge marker.
		 */
		public void setMerged(String str) {
			if(MergeType.NONE.val.equals(str)) {
				this.merged = MergeType.NONE;
			} else if(MergeType.LEFT.val.equals(str)) {
				this.merged = MergeType.LEFT;
			} else if(MergeType.UP.val.equals(str)) {
				this.merged = MergeType.UP;
			}
		}
	}
	
	/**
	 * Fills every grid slot with a new Cell, so cells[i][j] is never null for indexes in range.
	 */
	public DioTable(int nRow, int nCol, Rect r) {
		rect = r;
		nRowCnt = nRow;
		nColumnCnt = nCol;
		nRowHeight = new int[nRow];
		nColumnWidth = new int[nCol];
		cells = new Cell[nRow][nCol];
		for(int i=0; i<nRow; i++) {
			for(int j=0; j<nCol; j++) {
				cells[i][j] = new Cell();
			}
		}
	}	
}
