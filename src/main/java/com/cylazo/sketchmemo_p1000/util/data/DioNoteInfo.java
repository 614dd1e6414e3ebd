/*
 * Keeps one note in memory: its file name, text, keyword and tag lists, slides, media objects,
 * version, default slide size and alarm. getInstance hands out one shared instance built lazily
 * with version 2, though the public constructor also allows separate ones. clear tears the note
 * down slide by slide, disposing sprites before the lists are emptied, and isModified combines the
 * slides' undo stacks with a manual flag.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import com.cylazo.dionote.engine.sprites.AbstractSprite;

import java.util.ArrayList;

public class DioNoteInfo {
	public String mFileName;
	public String mText;
	public ArrayList<String> mKeyword;
	public ArrayList<String> mTag;
	public ArrayList<DioSlide> mSlide;	
	public ArrayList<MediaObject> mObjectList;
	
	public int version;
	private boolean mIsmodified = false;
	private int nDefaultW;
	private int nDefaultH;
	
	public AlarmData mAlarm;
	
	private static class NoteInfoHolder {
		/**
		 * Created the first time getInstance runs, because the holder class loads only then.
		 */
		private static final DioNoteInfo INSTANCE = new DioNoteInfo(2);
	}
	public static DioNoteInfo getInstance() {
		return NoteInfoHolder.INSTANCE;
	}
	
	/**
	 * Slide size defaults to 854 by 480 until setDefaultSize is called.
	 */
	public DioNoteInfo(int nVersion) {
		mKeyword = new ArrayList<String>();
		mTag = new ArrayList<String>();
		mSlide = new ArrayList<DioSlide>();		
		mObjectList = new ArrayList<MediaObject>();
		version = nVersion;
		nDefaultW = 854;
		nDefaultH = 480;
	}
	
	public void setVersion(int ver) {
		this.version = ver;
	}
	
	public void setDefaultSize(int nW, int nH) {
		nDefaultW = nW;
		nDefaultH = nH;
	}
	
	public int getDefaultWidth() {
		return nDefaultW;
	}
	
	public int getDefaultHeight() {
		return nDefaultH;
	}
	
	/**
	 * Linear, case-insensitive search that returns the first matching index, or -1 when no keyword
	 * matches.
	 */
	public int FindKeyword(String skey) {
		for(int i=0; i<mKeyword.size(); i++) {
			if(mKeyword.get(i).equalsIgnoreCase(skey)) {
				return i;
			}
		}
		return -1;
	}
	
	public int FindTag(String stag) {
		for(int i=0; i<mTag.size(); i++) {
			if(mTag.get(i).equalsIgnoreCase(stag)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * clearOutputData walks every slide, so after the first slide that has output, the remaining
	 * slides already have null output and skip it.
	 */
	public void clear() {
		for (DioSlide slide : mSlide) {
			clearSlideData(slide);
			if (slide.mOutput != null) {
				clearOutputData();
			}
		}
		mFileName = null;
		mSlide.clear();
		mKeyword.clear();
		mTag.clear();
		mObjectList.clear();
		mIsmodified = false;
		mAlarm =null;
	}
	
	/**
	 * Sprites are disposed before the list is emptied; clearing first would lose the only
	 * references to them here.
	 */
	public void clearSlideData(DioSlide slide) {
		for (AbstractSprite sprite : slide.listOfSprites) {
			sprite.dispose();
		}
		slide.listOfSprites.clear();
		slide.mUndoStack.clear();
		slide.mRedoStack.clear();
	}
	
	/**
	 * Each sprite and shape stroke is disposed, then its list is emptied and nulled, and finally
	 * the slide's output is dropped.
	 */
	public void clearOutputData() {
		for (DioSlide slide : mSlide) {
			if (slide.mOutput  != null) {
				for (AbstractSprite sprite : slide.mOutput.freedraw) {
					sprite.dispose();
				}
				slide.mOutput.freedraw.clear();
				slide.mOutput.freedraw = null;

				for (DioShape dioShape : slide.mOutput.shapes) {
					dioShape.stroke.dispose();
					dioShape.stroke = null;
 				}
				slide.mOutput.shapes.clear();
				slide.mOutput.shapes = null;

				slide.mOutput.strings.clear();
				slide.mOutput.strings = null;
			}
			slide.mOutput = null;
		}
	}
	
	public void setModifyState(boolean bSet) {
		mIsmodified = bSet;
	}
	
	/**
	 * Any slide whose undo stack, or whose output's undo stack, holds a command counts as
	 * modified. Otherwise the result is the flag set through setModifyState, which clear resets to
	 * false.
	 */
	public boolean isModified() {
		for(DioSlide slide : mSlide) {
			if(false == slide.mUndoStack.isEmpty()) {
				return true;
			} else if(slide.mOutput != null && false == slide.mOutput.mUndoStack.isEmpty()) {
				return true;
			}
		}
		
		return mIsmodified;
	}
}
