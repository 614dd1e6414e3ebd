/*
 * Records a text sprite edit as two full snapshots, original and modified, each holding text,
 * position, width, height and alignment. Redo pushes the modified snapshot into the sprite through
 * modifyText and undo pushes the original, then a repaint is chosen by stage type. Because both
 * sides are complete states, neither step reads the sprite's current content.
 */
package com.cylazo.dionote.engine.sprites.commands;

import android.graphics.Point;
import android.text.Editable;
import android.text.Layout;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.Stage;
import com.cylazo.dionote.engine.sprites.TextSprite;

public class TextSpriteModifyCommand implements ISpriteCommand {
  private TextSprite currentSprite;
  private AbstractStage currentStage;
  /**
   * The Editable values are stored by reference, so if the caller keeps editing the same Editable
   * object, this snapshot changes with it.
   */
  private Editable originalText;
  private Point originalPosition;
  private int originalWidth;
  private int originalHeight;
  private Editable modifiedText;
  private Point modifiedPosition;
  private int modifiedWidth;
  private int modifiedHeight;
  private Layout.Alignment originalAlign;
  private Layout.Alignment modifiedAlign;
  
  /**
   * After sprite and stage, the parameters alternate original then modified for each property.
   * Keep that order when calling: widths and heights are all plain ints, so a swap still compiles.
   */
  public TextSpriteModifyCommand(TextSprite sprite, AbstractStage stage, 
      Editable originalText, 
      Editable modifiedText,
      Point originalPosition, 
      Point modifiedPosition,
      int originalWidth,
      int modifiedWidth,
      int originalHeight,
      int modifiedHeight,
      Layout.Alignment originalAlign,
      Layout.Alignment modifiedAlign
      ) {
    currentSprite = sprite;
    currentStage = stage;
    this.originalText = originalText;
    this.originalPosition = originalPosition;
    this.originalWidth = originalWidth;
    this.originalHeight = originalHeight;
    
    this.modifiedText = modifiedText;
    this.modifiedPosition = modifiedPosition;
    this.modifiedWidth = modifiedWidth;
    this.modifiedHeight = modifiedHeight;
    this.originalAlign = originalAlign;
    this.modifiedAlign = modifiedAlign;
  }
  @Override
  public void redo() {
    currentSprite.modifyText(modifiedText, modifiedPosition, modifiedWidth, 
        modifiedHeight, modifiedAlign, true);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      // A smartmemo stage re-renders with false, while a dionote stage clears the buffer and
      // redraws using its fixed-buffer flag.
      currentStage.renderSprites(false);
    }
  }
  @Override
  public void undo() {
    currentSprite.modifyText(originalText, originalPosition, originalWidth, originalHeight,
        originalAlign, true);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites(false);
    }
  }
}
