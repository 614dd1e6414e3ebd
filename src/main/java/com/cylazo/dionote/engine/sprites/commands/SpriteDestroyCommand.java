/*
 * Makes deleting a sprite reversible: redo hides the sprite and undo shows it again, so the sprite
 * object stays in place and keeps its state between steps.
 */
package com.cylazo.dionote.engine.sprites.commands;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.Stage;
import com.cylazo.dionote.engine.sprites.AbstractSprite;

public class SpriteDestroyCommand implements ISpriteCommand {
  private AbstractStage currentStage;
  private AbstractSprite currentSprite;
  public SpriteDestroyCommand(AbstractSprite sprite, AbstractStage stage) {
    currentSprite = sprite;
    currentStage = stage;
  }
  @Override
  public void redo() {
    currentSprite.setVisible(false);
    // A dionote Stage is wiped and fully redrawn using its fixed-buffer setting, a smartmemo Stage
    // is redrawn with true, and any other stage type gets no repaint.
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites( true);
    }
  }
  @Override
  public void undo() {
    currentSprite.setVisible(true);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites( true);
    }
  }
}
