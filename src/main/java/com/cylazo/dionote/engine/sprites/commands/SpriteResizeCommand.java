/*
 * Switches one sprite between two stored bounds rectangles: redo applies the new rectangle and
 * undo the old one, and each step then repaints the stage.
 */
package com.cylazo.dionote.engine.sprites.commands;

import android.graphics.Rect;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.Stage;
import com.cylazo.dionote.engine.sprites.AbstractSprite;

public class SpriteResizeCommand implements ISpriteCommand {
  private AbstractSprite currentSprite;
  private AbstractStage currentStage;
  /**
   * These are absolute bounds rather than a delta, so unlike the move command nothing is negated
   * on undo.
   */
  private Rect oldRect;
  private Rect newRect;
  public SpriteResizeCommand(AbstractSprite sprite, AbstractStage stage, Rect oldRect, Rect newRect) {
    currentSprite = sprite;
    currentStage = stage;
    this.oldRect = oldRect;
    this.newRect = newRect;
  }
  @Override
  public void redo() {
    currentStage.resizeSprite(currentSprite, newRect, false);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      // For a dionote Stage the buffer is cleared and renderSprites is called with the single
      // false argument, the same overload the smartmemo branch uses.
      currentStage.renderSprites(false);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites(false);
    }
  }
  @Override
  public void undo() {
    currentStage.resizeSprite(currentSprite, oldRect, false);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(false);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites( false);
    }
  }
}
