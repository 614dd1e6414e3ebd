/*
 * Undo and redo contract that every sprite edit command implements.
 */
package com.cylazo.dionote.engine.sprites.commands;

public interface ISpriteCommand {
    public void undo();
    public void redo();
}
