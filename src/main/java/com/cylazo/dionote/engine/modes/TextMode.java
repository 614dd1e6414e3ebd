/*
 * Implements the text tool around an on-screen edit box. When the box is closed, a touch opens it:
 * over the text sprite that was hit, which is hidden while it is edited, or empty at the touch
 * point when no text sprite was hit. The next touch, or leaving the mode, writes the box back. It
 * either modifies the selected TextSprite or, when nothing is selected and the text is non-empty,
 * adds a new sprite made by the context's factory. Whether the box is open, together with the
 * stage's selection, carries the editing session between calls.
 */
package com.cylazo.dionote.engine.modes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Editable;
import android.text.Layout;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.ITextEditable;
import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;

import java.util.ArrayList;

/**
 * Text inserting operation mode implementation.
 */
public class TextMode implements IModeState {
	/**
	 * Clears the fluid stroke bitmap to fully transparent.
	 */
	public void clearOffscreenBuffer(AbstractModeContext context) {
		context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
	}

	private void insertText(AbstractModeContext context, ITextEditable editBox) {
		// The box's position goes through getPannedPoint, the same conversion applied to touches,
		// before the new sprite is placed.
		Point position = context.stage.getPannedPoint(editBox
				.getTextBoxPosition());
		int width = editBox.getTextBoxWidth();
		int height = editBox.getTextBoxHeight();
		Layout.Alignment alignment = editBox.getTextBoxAlignment();
		Editable text = editBox.getTextBoxText();
		// Size, alignment and text are taken straight from the edit box, so the sprite matches
		// what was shown while typing.
		TextSprite sprite = context.getFactory().createTextSprite(width,
				height, alignment, text);
		context.stage.addSprite(sprite, position, true);
		renderSprites(context);
	}

	public boolean isFixedBuffer(AbstractModeContext context) {
		return true;
	}

	/**
	 * Modify selected sprite by entered text
	 */
	private void modifyText(AbstractModeContext context, TextSprite sprite,
			ITextEditable editBox) {
		// Copy editbox's style
		Point position = context.stage.getPannedPoint(editBox
				.getTextBoxPosition());
		int width = editBox.getTextBoxWidth();
		int height = editBox.getTextBoxHeight();
		Layout.Alignment alignment = editBox.getTextBoxAlignment();
		Editable text = editBox.getTextBoxText();

		context.stage
				.modifyTextSprite(sprite, position, width, height, alignment,
						text);

		// The sprite was hidden when editing began in onTouchDown. Making it visible again lets it
		// render in place of the closed box.
		sprite.setVisible(true);
		renderSprites(context);
	}

	public void onActivate(AbstractModeContext context, boolean isActivation) {
		// Leaving the mode commits an open edit the same way a closing touch does, then hides the
		// box and clears the selection.
		if (!isActivation) {
			ITextEditable editBox = context.getEdit();

			// Create or modify text sprite
			if (context.stage.getCountOfSelectedSprites() != 0) {
				// The only sprite this mode ever selects is a TextSprite picked in onTouchDown,
				// which is what the cast relies on.
				TextSprite sprite = (TextSprite) context.stage
						.getSelectedSprites().get(0);
				modifyText(context, sprite, context.getEdit());
				context.stage.getSelectedSprites().get(0).setVisible(true);
			} else if (editBox.getTextBoxText().length() != 0) {
				// An empty new box creates no sprite.
				insertText(context, editBox);
			}

			editBox.showTextBox(false);
			context.stage.deselectSprites();
			context.invalidate();
		} else {
			context.stage.renderSprites(true, true);
		}
	}

	public void onDraw(AbstractModeContext context, Canvas canvas) {
		Paint workPaint = new Paint();
		// The fixed layer is drawn first and the fluid layer on top.
		canvas.drawBitmap(context.stage.getFixedStroke(), 0, 0, workPaint);
		canvas.drawBitmap(context.stage.getFluidStroke(), 0, 0, workPaint);
	}

	public void onPreUndo(AbstractModeContext context) {
		// Hides the box and drops the selection before undo. Unlike leaving the mode, this does
		// not commit the typed text; the sprite hidden for editing shows again unchanged.
		context.getEdit().showTextBox(false);
		for (AbstractSprite sprite : context.stage.getSelectedSprites())
			sprite.setVisible(true);
		context.stage.deselectSprites();
	}

	/**
	 * Touch action listener. It is called when panel is touched.
	 */
	protected void onTouchDown(AbstractModeContext context,
			Point touchedPosition) {
		Point touchedAbsolutePosition = context.stage
				.getPannedPoint(touchedPosition);

		// Hit-testing uses the converted point with the flag false.
		ArrayList<AbstractSprite> listOfSprite = context.stage.getHits(
				touchedAbsolutePosition, false);

		ITextEditable editBox = context.getEdit();

		// Show edit box
		if (!editBox.isShowTextBox()) {
			// A single touch either opens a box or closes the open one; it never does both.
			context.stage.deselectSprites();

			// select sprite to show text
			for (int index = listOfSprite.size() - 1; index >= 0; --index) {
				// The hit list is scanned from its end, and the first TextSprite found is edited;
				// sprites of other types are skipped.
				AbstractSprite sprite = listOfSprite.get(index);
				if (sprite instanceof TextSprite) {
					TextSprite textSprite = (TextSprite) sprite;
					textSprite.select();
					// Hiding the sprite and re-rendering leaves only the edit box showing its
					// text. The sprite's bounds pass through getPannedRect before they are handed
					// to the box.
					textSprite.setVisible(false);
					editBox.createTextBox(
							context.stage.getPannedRect(textSprite.getBounds()),
							textSprite.getText(), textSprite.getLayout()
									.getAlignment());
					renderSprites(context);

					return;
				}
			}

			// No text sprite was hit, so an empty box opens at the raw touch point, not the
			// converted one.
			editBox.createTextBox(touchedPosition);
			renderSprites(context);
		}
		// Close edit box
		else {
			// Modify selected sprite or add a new one
			if (context.stage.getCountOfSelectedSprites() != 0) {
				TextSprite sprite = (TextSprite) context.stage
						.getSelectedSprites().get(0);
				modifyText(context, sprite, editBox);
			} else if (editBox.getTextBoxText().length() != 0) {
				insertText(context, editBox);
			}
			context.stage.deselectSprites();
			editBox.showTextBox(false);
		}
	}

	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
		Point touchedPosition = new Point((int) event.getX(),
				(int) event.getY());

		// Only ACTION_DOWN is acted on; moves and releases are ignored but still reported as
		// handled.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onTouchDown(context, touchedPosition);
		}

		return true;
	}

	/**
	 * Clears the fluid stroke layer, re-renders sprites and invalidates the view
	 */
	private void renderSprites(AbstractModeContext context) {
		// Wiping the fluid layer first removes anything drawn there before the full redraw.
		context.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
		context.stage.renderSprites(true, true);
		context.invalidate();
	}
}
