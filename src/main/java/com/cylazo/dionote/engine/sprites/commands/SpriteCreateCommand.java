/*
 * Makes creating a sprite reversible by toggling its visibility instead of removing it: undo hides
 * the sprite, redo shows it, and each step then repaints the stage.
 */
package com.cylazo.dionote.engine.sprites.commands;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.Stage;
import com.cylazo.dionote.engine.sprites.AbstractSprite;

public class SpriteCreateCommand implements ISpriteCommand {
  private AbstractStage currentStage;
  private AbstractSprite currentSprite;
  public SpriteCreateCommand(AbstractSprite sprite, AbstractStage stage) {
    currentSprite = sprite;
    currentStage = stage;
  }
  @Override
  public void redo() {
    currentSprite.setVisible(true);
    // The repaint depends on the stage type: a dionote Stage clears its offscreen buffer and
    // redraws using its fixed-buffer flag, a smartmemo Stage only re-renders, and any other stage
    // gets no repaint.
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites( true);
    }
  }
  @Override
  public void undo() {
    currentSprite.setVisible(false);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites( true);
    }
  }
}
