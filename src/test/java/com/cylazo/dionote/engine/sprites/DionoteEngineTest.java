package com.cylazo.dionote.engine.sprites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.modes.ModeContext;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.InkMemo;
import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DionoteEngineTest {

	private ModeContext engine;

	private void touch(int action, int x, int y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void drag(int x0, int y0, int x1, int y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** Waits for SpriteRegion's worker thread, which builds the hit areas taps are tested on. */
	private static void settle() throws InterruptedException {
		while (!SpriteRegion.getInstance().sprites.isEmpty() || SpriteRegion.getInstance().inRunning)
			Thread.sleep(5);
	}

	/** The visible sprites: kind and bounds. */
	private String content() {
		StringBuilder sb = new StringBuilder();
		for (AbstractSprite s : engine.stage.getSprites()) {
			if (s.isVisible())
				sb.append(s.getClass().getSimpleName()).append(s.getBounds()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void selectMoveCopyCutPasteThenUndoAndRedo() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InkMemo memo = Robolectric.buildActivity(InkMemo.class, new Intent()).setup().visible().get();
		CanvasView canvas = (CanvasView) memo.findViewById(R.id.inkmemo_canvas);
		Setting.getInstance().setCanvasRect(new Rect(0, 0, 600, 500));
		engine = new ModeContext(canvas, new SpriteFactory());
		drag(50, 50, 150, 50);
		settle();
		Rect drawn = new Rect(engine.stage.getSprites().get(0).getBounds());
		// A thumbnail wider and taller than the drawing near the corner shows the corner at 1:1.
		Bitmap thumb = engine.getThumbnailAroundSprites(canvas, 240, 240);
		assertEquals(Setting.getInstance().getStrokeColor(), thumb.getPixel(140, 50));

		engine.changeModeTo(ModeContext.SELECT_MODE);
		drag(100, 50, 100, 50);
		assertEquals(1, engine.stage.getCountOfSelectedSprites());
		// The view shows the selected stroke and the outline around it.
		Bitmap shot = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
		engine.onDraw(new Canvas(shot));
		assertNotEquals(0, shot.getPixel(100, 50));
		assertNotEquals(0, shot.getPixel(drawn.left, drawn.top));
		drag(100, 50, 130, 90);
		Rect moved = new Rect(drawn);
		moved.offset(30, 40);
		assertEquals(moved, engine.stage.getSprites().get(0).getBounds());
		assertEquals(2, engine.stage.getCountOfUndo());
		// Sent where its far edge would leave the canvas, the stroke stays where it is.
		engine.stage.resizeSprite(engine.stage.getSprites().get(0), new Rect(550, 90, 650, 100), false);
		assertEquals(moved, engine.stage.getSprites().get(0).getBounds());

		drag(130, 90, 130, 90);
		engine.copySprites();
		engine.pasteSprites(new Point(300, 300));
		Rect pasted = engine.stage.getSprites().get(1).getBounds();
		// endStroke moves the last point one pixel right again, so the copy may be one pixel wider.
		assertEquals(moved.width(), pasted.width(), 1);
		assertEquals(moved.height(), pasted.height());

		engine.changeModeTo(ModeContext.TEXT_MODE);
		touch(MotionEvent.ACTION_DOWN, 200, 100);
		canvas.getEditText().append("hello");
		shadowOf(Looper.getMainLooper()).idle();
		touch(MotionEvent.ACTION_DOWN, 10, 400);
		engine.changeModeTo(ModeContext.SELECT_MODE);
		Rect text = new Rect(engine.stage.getSprites().get(2).getBounds());
		drag(190, 90, 450, 260);
		assertEquals(1, engine.stage.getCountOfSelectedSprites());
		engine.cutSprites();
		engine.pasteSprites(new Point(50, 300));
		String all = content();
		assertEquals(3, all.split(";").length);
		assertEquals(new Rect(50, 300, 50 + text.width(), 300 + text.height()), engine.stage.getSprites().get(3).getBounds());
		assertEquals("hello", ((TextSprite) engine.stage.getSprites().get(3)).getText().toString());

		for (int i = 0; i < 5; i++)
			engine.undo();
		assertEquals("StrokeSprite" + drawn + ";", content());
		engine.undo();
		assertEquals("", content());
		for (int i = 0; i < 6; i++)
			engine.redo();
		assertEquals(all, content());

		// Erasing a region over a stroke still being drawn, before its hit area is built, takes
		// the stroke by its bounds.
		engine.changeModeTo(ModeContext.PEN_MODE);
		touch(MotionEvent.ACTION_DOWN, 400, 100);
		touch(MotionEvent.ACTION_MOVE, 450, 100);
		assertEquals(1, engine.stage.deleteOnRegion(new Region(390, 90, 460, 110)).size());
		touch(MotionEvent.ACTION_UP, 450, 100);
		assertEquals(all, content());
		// An undo while a text is open in its box drops the edit, not the text.
		engine.changeModeTo(ModeContext.TEXT_MODE);
		touch(MotionEvent.ACTION_DOWN, 55, 305);
		engine.undo();
		assertEquals(all + "StrokeSprite" + engine.stage.getSprites().get(4).getBounds() + ";", content());

		// A change of scale rate rescales the panning from any rate.
		engine.stage.setPanning(new Point(100, 60));
		engine.stage.setScaleRate(2);
		engine.stage.setScaleRate(4);
		assertEquals(new Point(25, 15), engine.stage.getPanning());
	}
}
