/*
 * Caches each StrokeSprite's offscreen bitmap behind soft references so the garbage collector can
 * reclaim them under memory pressure, and get re-renders any bitmap that is missing or reclaimed.
 * Reclaimed references arrive on a shared queue, and clearGCCollected purges their map entries
 * before put, remove, size and clear. One instance exists, created lazily through the holder
 * class.
 */
package com.cylazo.dionote.engine.sprites;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class StrokeSpriteCache extends AbstractMap<StrokeSprite, SoftReference<Bitmap>> {

	private final Map<StrokeSprite, SoftReference<Bitmap>> map;

	/**
	 * Receives each SoftValue once its bitmap is reclaimed; SoftValue carries its key so the map
	 * entry can be removed.
	 */
	private final ReferenceQueue queue;

	/**
	 * Keys of the last HARD_SIZE renders, newest first.
	 */
	private final LinkedList<StrokeSprite> hardCache;

	private final int HARD_SIZE;

	private static class StrokeSpriteCacheHolder {
		private static final StrokeSpriteCache INSTANCE = new StrokeSpriteCache();
	}

	public static StrokeSpriteCache getInstance() {
		return StrokeSpriteCacheHolder.INSTANCE;
	}

	private StrokeSpriteCache(final int hard_size) {
		this.map = new HashMap<StrokeSprite, SoftReference<Bitmap>>();
		this.queue = new ReferenceQueue<Bitmap>();
		this.hardCache = new LinkedList<StrokeSprite>();
		this.HARD_SIZE = hard_size;
	}

	private StrokeSpriteCache() {
		this(10); // Hard storage size is 10 keys.
	}

	@Override
	public void clear() {
		hardCache.clear();
		clearGCCollected();
		map.clear();
	}

	// Drops map entries whose bitmaps were reclaimed by the GC.
	@SuppressWarnings("unchecked")
	private void clearGCCollected() {
		SoftValue sv;
		while ((sv = (SoftValue) queue.poll()) != null) {
			map.remove(sv.key);
		}
	}

	@Override
	public Set<Entry<StrokeSprite, SoftReference<Bitmap>>> entrySet() {
		// Unsupported, so inherited AbstractMap methods built on entrySet, such as get(Object) or
		// containsKey, throw, and the inherited put also throws; callers must use the typed get,
		// put and remove overloads.
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the cached bitmap, or renders one with renderOffscreen and caches it when absent or
	 * reclaimed; that rendered result can itself be null.
	 */
	public Bitmap get(final StrokeSprite key) {
		Bitmap spriteBitmap = null;
		final SoftReference<Bitmap> bitmapReference = map.get(key);

		if (bitmapReference != null) {
			spriteBitmap = bitmapReference.get();
		}

		// If the Sprite's image is disposed,
		if (spriteBitmap == null) {

			// Render and create new sprite bitmap.
			spriteBitmap = key.renderOffscreen();
			put(key, spriteBitmap);

			// Remember the most recently rendered keys.
			hardCache.addFirst(key);
			if (hardCache.size() > HARD_SIZE) { // Cache size max;
				hardCache.removeLast();
			}
		}

		return spriteBitmap;
	}

	public SoftReference<Bitmap> put(final StrokeSprite key, final Bitmap value) {
		clearGCCollected();
		return map.put(key, new SoftValue(value, key, queue));
	}

	public SoftReference<Bitmap> remove(final StrokeSprite key) {
		clearGCCollected();
		return map.remove(key);
	}

	@Override
	public int size() {
		clearGCCollected();
		return map.size();
	}

	private static class SoftValue extends SoftReference<Bitmap> {

		private final StrokeSprite key;

		private SoftValue(final Bitmap value, final StrokeSprite key, final ReferenceQueue q) {
			super(value, q);
			this.key = key;
		}
	}
}
