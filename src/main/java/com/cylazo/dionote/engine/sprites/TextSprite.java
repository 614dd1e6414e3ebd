/*
 * Shows editable text as a sprite. A DynamicLayout wraps the text at a given width, spriteBounds
 * holds its untranslated size, and spritePosition is the translation applied both to bounds and
 * when drawing. intializeText must run first, because it creates the paint that layouts and width
 * measuring use; modifyText later swaps in new text, size or alignment. A width or height of -1
 * means the text's desired width or the layout's own height.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.cylazo.dionote.engine.Setting;

public class TextSprite extends AbstractSprite {

	public class Data {
		public Editable text;
		public DynamicLayout layout;
	};

	private Data currentData;

	public Rect spriteBounds; // Keep TextSprite's Rect independently.
	public Point spritePosition = new Point(); // Translation
	private TextPaint textPaint;

	@Override
	public Rect computeBounds() {
		// Built as a fresh copy each time, so the offset never accumulates in spriteBounds.
		bounds = new Rect(spriteBounds);
		bounds.offset(spritePosition.x, spritePosition.y); // Translation Sprite
															// Position.
		return bounds;
	}

	public int getColor() {
		final Spannable sb = currentData.text;
		// nEnd is where the first run of colour spans ends, so only spans covering the start of
		// the text count; with none, the Setting text colour is returned.
		final int nEnd = sb.nextSpanTransition(0, sb.length(), ForegroundColorSpan.class);
		ForegroundColorSpan[] style = sb.getSpans(0, nEnd, ForegroundColorSpan.class);
		
		return  (style.length > 0) ? style[0].getForegroundColor() : Setting.getInstance().getTextColor();
	}

	public Layout getLayout() {
		return currentData.layout;
	}

	public Paint getPaint() {
		return textPaint;
	}

	public int getSize() {
		final Spannable sb = currentData.text;
		final int nEnd = sb.nextSpanTransition(0, sb.length(), AbsoluteSizeSpan.class);
		AbsoluteSizeSpan[] style = sb.getSpans(0, nEnd, AbsoluteSizeSpan.class);
		
		// Fall back to the paint's size when the text has no size span.
		return (style.length > 0) ? style[0].getSize() : (int) textPaint.getTextSize();
	}

	public Editable getText() {
		return currentData.text;
	}

	private void initializeTextAttributes() {
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.measureText("H");
	}

	private void initializeTextData(final Editable text, int width, final int height,
			final Layout.Alignment alignment, final boolean isRefreshHit) {
		// If default width setting is necessary,
		if (width == -1) {
			width = (int) DynamicLayout.getDesiredWidth(text, textPaint);
		}

		currentData = new Data();
		currentData.text = text;
		currentData.layout = new DynamicLayout(currentData.text, textPaint, width, alignment, 1f,
				0f, false);

		int boundsHeight = (height == -1) ? currentData.layout.getHeight() : height;
		spriteBounds = new Rect(0, 0, width, boundsHeight); // Initial
															// SpriteBounds.
		computeBounds(); // Compute current text Rect & save it.

		// The sprite is added to SpriteRegion only when asked; resizing passes false.
		if (isRefreshHit) {
			SpriteRegion.getInstance().addSprite(this);
		}
	}

	public void intializeText(final Editable text, final int width, final int height,
			final Layout.Alignment alignment) {
		initializeTextAttributes();
		initializeTextData(text, width, height, alignment, true);
	}

	public void modifyText(final Editable modifiedText, final Point position, int width,
			final int height, final Layout.Alignment alignment, final boolean isRefreshHit) {
		// If default width setting is necessary,
		if (width == -1) {
			width = (int) DynamicLayout.getDesiredWidth(modifiedText, textPaint);
		}

		// The caller's Point object is kept, not copied, so later moveBy calls shift it too;
		// TextBasedDragging passes spritePosition itself to keep the position.
		this.spritePosition = position;
		initializeTextData(modifiedText, width, height, alignment, isRefreshHit);
	}

	@Override
	public Rect render(final Canvas canvas, final Rect refreshRect) {
		if (isHitted(refreshRect, false) == false) {
			return new Rect();
		}

		canvas.save();
		// The layout draws at its own origin, so the canvas is translated by the position, and
		// restore undoes that for whatever draws next.
		canvas.translate(spritePosition.x, spritePosition.y);
		currentData.layout.draw(canvas);
		canvas.restore();

		return refreshRect;
	}

	@Override
	public Bitmap renderOffscreen() {
		Bitmap textBitmap = null;

		Canvas canvas = new Canvas();

		if (bounds.isEmpty()) {
			return null;
		}
		else {
			textBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
					Bitmap.Config.ARGB_8888);
			canvas.setBitmap(textBitmap);

			if (currentData != null && currentData.layout != null) {
				// No translation here: the layout lands at the bitmap origin, and the bitmap takes
				// only the width and height of the bounds.
				currentData.layout.draw(canvas);
			}
		}

		return textBitmap;
	}

	@Override
	public void dispose() {
		currentData.layout = null;
		// This clears the Editable itself, which is the object passed to intializeText or
		// modifyText.
		currentData.text.clear();
		currentData.text = null;
	}
}
