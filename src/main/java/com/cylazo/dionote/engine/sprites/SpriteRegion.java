/*
 * Process-wide singleton that queues sprites and computes their hit areas on a background thread.
 * addSprite enqueues a sprite and, when no worker is draining the queue, starts a thread that
 * polls until the queue is empty, calling calculateHitArea on each sprite.
 */
package com.cylazo.dionote.engine.sprites;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SpriteRegion {
	/**
	 * The holder class delays creating the instance until the first getInstance call, and class
	 * initialization creates it only once.
	 */
	private static class SpriteRegionHolder {
		private static final SpriteRegion INSTANCE = new SpriteRegion();
	}

	public static SpriteRegion getInstance() {
		return SpriteRegionHolder.INSTANCE;
	}

	protected ConcurrentLinkedQueue<AbstractSprite> sprites = null;
	protected boolean inRunning = false;
	
	private SpriteRegion() {
		sprites = new ConcurrentLinkedQueue<AbstractSprite>();
	}
	
	private void makeRegion() {
		AbstractSprite currSprite;
		inRunning = true;
		// Drains until the queue is empty, so sprites added while this loop runs are handled by
		// the same thread.
		while((currSprite = sprites.poll()) != null) {
			currSprite.calculateHitArea();
		}
		
		inRunning = false;
	}
	
	public void addSprite(AbstractSprite newSprite) {
		sprites.add(newSprite);
		
		if(!inRunning) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					makeRegion();
				}
			});
			
			thread.start();
		}
	}
}
