/*
 * Runs the text-entry mode: a touch down either opens the edit box over a text sprite under the
 * finger or opens an empty box at the touch point. A later touch down, or leaving the mode,
 * commits the box back to the stage. The commit rewrites the selected sprite or, when nothing is
 * selected and the box holds text, makes a new sprite through the context's factory, with
 * underline spans removed first. The stage's selection is the shared state that ties an open box
 * to the sprite it edits. After each change, renderSprites redraws text sprites into the fluid
 * buffer, and onDraw draws that buffer over the fixed one.
 */
package com.cylazo.smartmemo.engine.modes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.ITextEditable;
import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.modes.IModeState;
import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;

import java.util.ArrayList;

public class TextMode implements IModeState {
    @Override
    public void clearOffscreenBuffer(AbstractModeContext c) {
        // The stage may be null here; clearing the fluid buffer to transparent removes old text
        // before renderSprites draws the text sprites again.
        if (c.stage != null && c.stage.getFluidStroke() != null) {
            c.stage.getFluidStroke().eraseColor(Color.TRANSPARENT);
        }
    }

    private void insertText(AbstractModeContext c, ITextEditable editBox) {
        // The box is placed in screen pixels: divided by the zoom as touches are, its position goes
        // through getPannedPoint, the same conversion onTouchDown applies to touch points, before
        // the stage places the sprite.
        float zoom = Setting.getInstance().getZoomFactor();
        Point box = editBox.getTextBoxPosition();
        Point panned = c.stage.getPannedPoint(new Point(Math.round(box.x / zoom), Math.round(box.y / zoom)));
        int width = Math.round(editBox.getTextBoxWidth() / zoom);
        int height = Math.round(editBox.getTextBoxHeight() / zoom);
        Layout.Alignment align = editBox.getTextBoxAlignment();
        Editable editable = editBox.getTextBoxText();
        // Underline spans are removed before the text becomes a sprite, so the sprite never keeps
        // them; its sizes go back to slide units.
        editable = scaleSizeSpans(extractUnderlineSpan(editable), 1 / zoom);
        TextSprite newSprite = c.getFactory().createTextSprite(width, 
                height, align, editable);

        c.stage.addSprite(newSprite, panned, true);
        
        renderSprites(c);
    }
    
    private Editable extractUnderlineSpan(Editable editable){
    	// The builder holds a copy of the text and its spans, so removing spans here leaves the
    	// edit box's own Editable unchanged.
    	SpannableStringBuilder builder = new SpannableStringBuilder(editable);
    	Object spans[] = builder.getSpans(0, builder.length(), UnderlineSpan.class);
    	if (spans.length > 0) {
            for (Object span : spans) {
                builder.removeSpan(span);
            }
        }
  	
    	return builder;
    }

    /**
     * Copies the text with each size span times factor: the box shows the text at the size the
     * stage draws it, sprites keep slide units.
     */
    private Editable scaleSizeSpans(Editable editable, float factor) {
        SpannableStringBuilder builder = new SpannableStringBuilder(editable);
        for (AbsoluteSizeSpan span : builder.getSpans(0, builder.length(), AbsoluteSizeSpan.class)) {
            builder.setSpan(new AbsoluteSizeSpan(Math.round(span.getSize() * factor)),
                    builder.getSpanStart(span), builder.getSpanEnd(span), builder.getSpanFlags(span));
            builder.removeSpan(span);
        }
        return builder;
    }

    @Override
    public boolean isFixedBuffer(AbstractModeContext c) {
        return false;
    }

    private void modifyText(AbstractModeContext c, TextSprite textSprite, ITextEditable editBox) {
        float zoom = Setting.getInstance().getZoomFactor();
        Point box = editBox.getTextBoxPosition();
        Point panned = c.stage.getPannedPoint(new Point(Math.round(box.x / zoom), Math.round(box.y / zoom)));
        int width = Math.round(editBox.getTextBoxWidth() / zoom);
        int height = Math.round(editBox.getTextBoxHeight() / zoom);
        Layout.Alignment align = editBox.getTextBoxAlignment();
        Editable editable = editBox.getTextBoxText();
        editable = scaleSizeSpans(extractUnderlineSpan(editable), 1 / zoom);
        c.stage.modifyTextSprite(textSprite, panned, width, height, align, editable);
        
        // onTouchDown hid this sprite while its text was shown in the box, so it is made visible
        // again after the commit.
        textSprite.setVisible(true);

        renderSprites(c);
    }

    @Override
    public void onActivate(AbstractModeContext c, boolean bActivate) {
        if (!bActivate) {
            ITextEditable editBox = c.getEdit();
            
            // A selection means the box was opened over an existing sprite. Only the first
            // selected sprite is used, and the cast relies on onTouchDown selecting text sprites
            // only.
            if(c.stage.getCountOfSelectedSprites() != 0){
            	TextSprite textSprite = (TextSprite) c.stage.getSelectedSprites().get(0); 
            	
            	modifyText(c, textSprite, c.getEdit());
            	(c.stage.getSelectedSprites().get(0)).setVisible(true);
            }
            
            else
            {
            	// With no selection and an empty box, nothing is created, so opening a box and
            	// leaving it blank adds no empty sprite.
            	if (editBox.getTextBoxText().length() != 0) {
            		insertText(c, editBox);
            		
            	}
	            
            }
    
            // The box is hidden and the selection cleared after the commit, so the next activation
            // starts with nothing selected.
            editBox.showTextBox(false);
            c.stage.deselectSprites();

            // update screen
            c.invalidate();
        }
    }

    @Override
    public void onDraw(AbstractModeContext c, Canvas canvas) {
        c.stage.preRender(canvas);

        Paint paint = new Paint();
        // The fixed buffer is drawn first and the fluid buffer on top, so text drawn by
        // renderSprites shows above it.
        canvas.drawBitmap(c.stage.getFixedStroke(), 0.0f, 0.0f, paint);
        canvas.drawBitmap(c.stage.getFluidStroke(), 0.0f, 0.0f, paint);
    }

    @Override
    public void onPreUndo(AbstractModeContext c) {
        // Before an undo, the box is closed and the selection cleared without a commit, so the
        // edit is dropped and the sprite hidden for it shows again unchanged.
        c.getEdit().showTextBox(false);
        for (AbstractSprite sprite : c.stage.getSelectedSprites())
            sprite.setVisible(true);
        c.stage.deselectSprites();
    }

    protected void onTouchDown(AbstractModeContext c, Point point) {
        Point panned = c.stage.getPannedPoint(point);
        ArrayList<AbstractSprite> hits = c.stage.getHits(panned, false);
        ITextEditable editBox = c.getEdit();

        // While no box is shown, a touch opens one; while a box is shown, any touch commits it and
        // closes it instead.
        if (!editBox.isShowTextBox()) {
            c.stage.deselectSprites();
            float zoom = Setting.getInstance().getZoomFactor();

            // The hit list is walked from its last entry back to the first, and the first text
            // sprite found is the one edited.
            for (int i = hits.size() - 1; i >= 0; --i) {
                AbstractSprite sprite = hits.get(i);
                if (sprite instanceof TextSprite) {
                    TextSprite textSprite = (TextSprite) sprite;
                    textSprite.select();
                    // The sprite is hidden so that only the box shows its text while editing;
                    // modifyText shows it again.
                    textSprite.setVisible(false);
                    editBox.createTextBox(c.stage.getPannedRect(textSprite.getBounds()),
                            scaleSizeSpans(textSprite.getText(), zoom), textSprite.getLayout().getAlignment());
                    renderSprites(c);
                    return;
                }
            }

            // No text sprite was hit, so an empty box opens under the finger: the touch point
            // times the zoom is back in screen pixels.
            editBox.createTextBox(new Point(Math.round(point.x * zoom), Math.round(point.y * zoom)));

            renderSprites(c);
        } else {
        	// This is the same commit as on deactivation.
        	if(c.stage.getCountOfSelectedSprites() != 0){
        		TextSprite textSprite = (TextSprite) c.stage.getSelectedSprites().get(0); 
        		modifyText(c, textSprite, editBox);
        	}
        	
        	else
        	{
        		if (editBox.getTextBoxText().length() != 0) {
        			insertText(c, editBox);
        		}
        	}
            
        	c.stage.deselectSprites();
            editBox.showTextBox(false);
        }
    }

    @Override
    public boolean onTouchEvent(AbstractModeContext c, MotionEvent event) {
        // The touch coordinates are cut to whole pixels.
        Point point = new Point((int) event.getX(), (int) event.getY());

        // Only ACTION_DOWN does anything, and the method always returns true, so every event is
        // consumed.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onTouchDown(c, point);
            break;

        default:
            break;
        }

        return true;
    }

    private void renderSprites(AbstractModeContext c) {
    	clearOffscreenBuffer(c);
        
        // Only text sprites are drawn into the cleared buffer; other sprite kinds are skipped
        // here.
        for(AbstractSprite sprite:c.stage.getSprites()){
        	if(sprite instanceof TextSprite){
        		c.stage.renderSprite(sprite, false, false);
        	}
        }

        c.invalidate();
    }
}
