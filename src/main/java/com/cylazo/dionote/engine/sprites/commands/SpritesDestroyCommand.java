/*
 * Batch form of sprite deletion: redo hides every listed sprite and undo shows them again, leaving
 * the sprite objects in place.
 */
package com.cylazo.dionote.engine.sprites.commands;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.sprites.AbstractSprite;

import java.util.ArrayList;

public class SpritesDestroyCommand implements ISpriteCommand {
  /**
   * The list reference is kept as given, so adding to or removing from it after construction
   * changes what undo and redo affect.
   */
  private ArrayList<AbstractSprite> currentSprites; 
  private AbstractStage currentStage;
  public SpritesDestroyCommand(ArrayList<AbstractSprite> sprites, AbstractStage stage) {
    currentSprites = sprites;
    currentStage = stage;
  }
  @Override
  public void redo() {
    for (AbstractSprite sprite: currentSprites) {
      sprite.setVisible(false);
    }
    // One repaint after the loop covers all the sprites, and an empty list still triggers it.
    currentStage.context.clearOffscreenBuffer();
    currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
  }
  @Override
  public void undo() {
    for (AbstractSprite sprite: currentSprites) {
      sprite.setVisible(true);
    }
    currentStage.context.clearOffscreenBuffer();
    currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
  }
}
