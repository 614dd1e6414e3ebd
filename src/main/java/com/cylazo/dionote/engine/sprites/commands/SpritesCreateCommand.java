/*
 * Batch form of sprite creation: redo shows every sprite in the list and undo hides them all, with
 * one repaint after each pass.
 */
package com.cylazo.dionote.engine.sprites.commands;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.sprites.AbstractSprite;

import java.util.ArrayList;

public class SpritesCreateCommand implements ISpriteCommand {
  private ArrayList<AbstractSprite> currentSprites; 
  private AbstractStage currentStage;
  public SpritesCreateCommand(ArrayList<AbstractSprite> sprites, AbstractStage stage) {
    currentSprites = sprites;
    currentStage = stage;
  }
  @Override
  public void redo() {
    for (AbstractSprite sprite: currentSprites) {
      sprite.setVisible(true);
    }
    // There is no stage-type check here: the buffer is always cleared and re-rendered with the
    // fixed-buffer flag, once per call rather than once per sprite.
    currentStage.context.clearOffscreenBuffer();
    currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
  }
  @Override
  public void undo() {
    for (AbstractSprite sprite: currentSprites) {
      sprite.setVisible(false);
    }
    currentStage.context.clearOffscreenBuffer();
    currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
  }
}
