/*
 * Models one page of a note: its size, background color, a GPS record, the drawn sprites with undo
 * and redo stacks of commands, optional recognised output, and media slots by type. clone copies
 * the page settings and media into a new slide that has no sprites, history or output, and the
 * getters walk listOfSprites or mOutput to pick out strokes or text.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.graphics.Color;

import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;
import com.cylazo.dionote.engine.sprites.commands.ISpriteCommand;

import java.util.ArrayList;
import java.util.Stack;

public class DioSlide implements Cloneable {
	public int mBgColor;
	
	private int mSlideWidth;
	private int mSlideHeight;
	private boolean mIsSketchMap;
	public GPSData mGpsData;
	
	public ArrayList<AbstractSprite> listOfSprites;
	public Stack<ISpriteCommand> mRedoStack;
	public Stack<ISpriteCommand> mUndoStack;	
	public OutputData mOutput;

	//index by type : 0 : image, 1 : audio
	public MediaObject[] mMediaObjects = new MediaObject[mediaType.TYPE_MAX.ordinal()];
	
	public enum mediaType {
		TYPE_IMAGE,
		TYPE_SOUND,
		TYPE_MAX,
		TYPE_THUMB
	}
	
	/**
	 * Background starts white, the sketch-map flag false, and output and GPS null.
	 */
	public DioSlide(int nW, int nH) {
		mSlideWidth  = nW;
		mSlideHeight = nH;
		mIsSketchMap = false;
		listOfSprites = new ArrayList<AbstractSprite>();
		mRedoStack = new Stack<ISpriteCommand>();
		mUndoStack = new Stack<ISpriteCommand>();
		mOutput = null;
		mGpsData = null;
		mBgColor = Color.WHITE;
	}
	
	public void setSlideSize(int nW, int nH) {
		mSlideWidth  = nW;
		mSlideHeight = nH;
	}
	
	public int GetWidth() {
		return mSlideWidth;
	}
	
	public int GetHeight() {
		return mSlideHeight;
	}
	
	public boolean GetIsSketchmap() {
		return mIsSketchMap;
	}

	/**
	 * Media objects and GPS data are copied through their own clone methods. Sprites, undo and
	 * redo history and output are not carried over, and the sketch-map flag stays at the
	 * constructor's false.
	 */
	public Object clone(){
		DioSlide newDioSlide = new DioSlide(mSlideWidth, mSlideHeight);
		newDioSlide.listOfSprites = new ArrayList<AbstractSprite>();
		newDioSlide.mRedoStack = new Stack<ISpriteCommand>();
		newDioSlide.mUndoStack = new Stack<ISpriteCommand>();
		newDioSlide.mOutput = null;
		newDioSlide.mBgColor = mBgColor;
		
		for(int i = 0; i < mediaType.TYPE_MAX.ordinal(); i++){
			if(mMediaObjects[i] != null){
				newDioSlide.mMediaObjects[i] = (MediaObject) mMediaObjects[i].clone();
			}
		}
		if(mGpsData != null){
			newDioSlide.mGpsData = (GPSData) mGpsData.clone();
		}
		return newDioSlide;
	}
	
	/**
	 * Returns the zero-based nIdx-th visible StrokeSprite, skipping hidden ones and other sprite
	 * kinds. With nIdx 1 the first visible stroke brings it to 0 and the second to -1, which is
	 * returned; if there are too few strokes the result is null.
	 */
	public StrokeSprite getStroke(int nIdx) {
		StrokeSprite rStroke = null;
		for(AbstractSprite sprite : listOfSprites) {
			if(sprite instanceof StrokeSprite && sprite.isVisible()) {
				if(--nIdx < 0) {
					rStroke = (StrokeSprite)sprite;
					break;
				}
			}
		}
		return rStroke;
	}
	
	/**
	 * Concatenates the text of every output string in order with no separator, and gives an empty
	 * string when there is no output. Each entry is cast to TextSprite.
	 */
	public String getOutputString() {
		StringBuilder builder = new StringBuilder();
		if(mOutput != null) { 
			int nSize = mOutput.strings.size();
			for(int i=0; i<nSize; i++) {
				builder.append(((TextSprite) mOutput.strings.get(i)).getText().toString());
			}
		}
		return builder.toString();
	}
}
