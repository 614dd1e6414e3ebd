/*
 * Replays or reverses a drag of several sprites by a stored offset, then repaints the stage. The
 * offset is relative, so undo moves by its negation instead of returning to a saved position.
 */
package com.cylazo.dionote.engine.sprites.commands;

import android.graphics.Point;

import com.cylazo.dionote.engine.AbstractStage;
import com.cylazo.dionote.engine.Stage;
import com.cylazo.dionote.engine.sprites.AbstractSprite;

import java.util.ArrayList;

public class SpriteMoveCommand  implements ISpriteCommand {
  private ArrayList<AbstractSprite> listOfSprites;
  private Point moveOffset;
  private AbstractStage currentStage;
  public SpriteMoveCommand(ArrayList<AbstractSprite> sprites, AbstractStage stage, Point offset) {
    listOfSprites = sprites;
    currentStage = stage;
    // The offset is a delta. For example, redo applies an offset of (10, -4) and undo moves the
    // sprites by (-10, 4).
    moveOffset = offset;
  }
  @Override
  public void redo() {
    currentStage.moveSprites(listOfSprites, moveOffset, false);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      // Unlike the create and destroy commands, the smartmemo stage re-renders with false here.
      currentStage.renderSprites(false);
    }
  }
  @Override
  public void undo() {
    // Copies the point before negating so the stored offset stays intact for a later redo.
    Point negatedPoint = new Point(moveOffset);
    negatedPoint.negate();
    currentStage.moveSprites(listOfSprites, negatedPoint, false);
    if (currentStage instanceof Stage) {
      currentStage.context.clearOffscreenBuffer();
      currentStage.renderSprites(currentStage.context.isFixedBuffer(), true);
    } else if (currentStage instanceof com.cylazo.smartmemo.engine.Stage) {
      currentStage.renderSprites(false);
    }
  }
}
