/*
 * Ties a view and a sprite factory to one Stage and names the mode states that handle touches and
 * drawing. The mode objects are static, so every ModeContext shares them, along with any trash
 * bitmap set on DELETE_MODE. Construction always starts in PEN_MODE, and the constructor chain can
 * add the trash bitmap and a first full render.
 */
package com.cylazo.smartmemo.engine.modes;

import android.graphics.Bitmap;
import android.view.View;

import com.cylazo.dionote.engine.ITextEditable;
import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.modes.IMode;
import com.cylazo.dionote.engine.modes.IModeState;
import com.cylazo.dionote.engine.modes.IModeTransition;
import com.cylazo.dionote.engine.sprites.ISpriteFactory;
import com.cylazo.smartmemo.engine.Stage;

/**
 * The Class ModeContext.
 */
public class ModeContext extends AbstractModeContext implements IMode,
		IModeTransition {

	/**
	 * The Constant PEN_MODE.
	 */
	public static final IModeState PEN_MODE = new PenMode();

	/**
	 * The Constant ERASER_MODE.
	 */
	public static final IModeState ERASER_MODE = new EraserMode();

	/**
	 * The Constant TEXT_MODE.
	 */
	public static final IModeState TEXT_MODE = new TextMode();

	/**
	 * The Constant SELECT_MODE.
	 */
	public static final IModeState SELECT_MODE = new SelectMode();

	/**
	 * The Constant Delete_MODE.
	 */
	public static final IModeState DELETE_MODE = new DeleteMode();

	/**
	 * The Constant THUMBNAIL_SIZE.
	 */
	public static final int THUMBNAIL_SIZE = 128;

	/**
	 * Instantiates a new mode context.
	 */
	public ModeContext(View view, ISpriteFactory factory) {
		// The mode is set before the stage is built, so the stage sees a valid mode from the
		// start.
		currentMode = PEN_MODE;

		stage = Stage.createStage(this);

		currentView = view;
		currentFactory = factory;
		// The view must also implement ITextEditable; otherwise this cast throws
		// ClassCastException and construction fails.
		currentEdit = (ITextEditable) view;
	}

	/**
	 * The bitmap goes to the shared DELETE_MODE, so it replaces any bitmap an earlier context set.
	 */
	public ModeContext(View view, ISpriteFactory factory, Bitmap trash) {
		this(view, factory);
		((DeleteMode) DELETE_MODE).setTrashBitmap(trash);
	}

	public ModeContext(View view, ISpriteFactory factory, String memoPath,
			Bitmap trash) {
		this(view, factory, trash);
		// Builds both buffers and invalidates the view once construction is done.
		stage.renderSprites(true);

	}

	public void setCurrentView(View view) {
		currentView = view;
		// Same cast rule as the constructor: the new view must implement ITextEditable.
		currentEdit = (ITextEditable) view;
	}

	/**
	 * To get the number of object sprites.
	 * 
	 * @return the number of object sprites in a canvas.
	 */
	public int getCountObject() {
		int count = 0;
		// Returns 0 rather than failing when there is no stage.
		if (stage != null)
			count = stage.getCountOfObjectSprites();
		return count;
	}

	/**
	 * Disposes instance resources.
	 */
	@Override
	public void dispose() {
		// Because DELETE_MODE is shared, recycling its bitmap leaves every other context drawing
		// plain rectangles as delete buttons.
		super.dispose();
		((DeleteMode) DELETE_MODE).dispose();
		// Only asks the runtime to collect garbage after the bitmap has been released.
		System.gc();
	}

	@Override
	public void redo() {
		super.redo();
	}

	@Override
	public void undo() {
		super.undo();
	}
}
