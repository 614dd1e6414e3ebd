/*
 * Per-slide output state: sprite lists for free drawing and strings, shapes, an optional table,
 * undo and redo command stacks, and the background and thumbnail media objects that
 * FileInfo.makeFileHeaderInformation adds to the file header.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.commands.ISpriteCommand;

import java.util.ArrayList;
import java.util.Stack;

public class OutputData {
	
	public int lastMode;
	public int lastScope;
	public ArrayList<AbstractSprite> freedraw;
	public ArrayList<DioShape> shapes;
	public DioTable table;
	public ArrayList<AbstractSprite> strings;
	public Stack<ISpriteCommand> mRedoStack;
	public Stack<ISpriteCommand> mUndoStack;
	public MediaObject mBgImage;
	public MediaObject mThumbImage;
	
	public OutputData() {
		// Mode and scope start at -1 until they are set.
		lastMode = -1;
		lastScope = -1;
		freedraw		= new ArrayList<AbstractSprite>();
		shapes			= new ArrayList<DioShape>();
		table			= null;
		strings			= new ArrayList<AbstractSprite>();
		mRedoStack		= new Stack<ISpriteCommand>();
		mUndoStack		= new Stack<ISpriteCommand>();
		mBgImage		= null;
	}
}
