package com.cylazo.sketchmemo_p1000.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;
import com.cylazo.sketchmemo_p1000.ui.widget.ColorPickerView;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.SketchmemoSearchProvider;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkMemoTest {

	private InkMemo memo;
	private CanvasView canvas;

	private void start(Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		memo = Robolectric.buildActivity(InkMemo.class, intent).setup().visible().get();
		canvas = (CanvasView) memo.findViewById(R.id.inkmemo_canvas);
	}

	private void touch(int action, float x, float y) {
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void stroke(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private void menu(int id) {
		shadowOf(memo).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible sprites of the first slide: kind, bounds and text. */
	private static String content() {
		StringBuilder sb = new StringBuilder();
		for (AbstractSprite s : DioNoteInfo.getInstance().mSlide.get(0).listOfSprites) {
			if (s.isVisible())
				sb.append(s.getClass().getSimpleName()).append(s.getBounds())
					.append(s instanceof TextSprite ? ((TextSprite) s).getText().toString() : "").append(';');
		}
		return sb.toString();
	}

	@Test
	public void drawEraseTextThenUndoAndRedo() {
		start(new Intent());
		stroke(50, 50, 150, 80);
		stroke(50, 150, 150, 180);
		menu(InkMemo.MENU_ERASER);
		stroke(100, 40, 100, 90);
		menu(InkMemo.MENU_TEXT);
		touch(MotionEvent.ACTION_DOWN, 200, 220);
		canvas.getEditText().append("hello");
		shadowOf(Looper.getMainLooper()).idle();
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		String all = content();
		assertEquals(4, all.split(";").length);
		assertTrue(all, all.endsWith("hello;"));

		menu(InkMemo.MENU_UNDO);
		String undone = content();
		assertFalse(undone.contains("hello"));
		menu(InkMemo.MENU_REDO);
		assertEquals(all, content());

		for (int i = 0; i < 4; i++)
			menu(InkMemo.MENU_UNDO);
		assertEquals("", content());
		DioSlide slide = DioNoteInfo.getInstance().mSlide.get(0);
		menu(InkMemo.MENU_UNDO);
		assertEquals("", content());
		assertEquals(0, slide.mUndoStack.size());
		assertEquals(4, slide.mRedoStack.size());

		// The zoom bar's top step is 2x the fitted scale.
		memo.findViewById(R.id.inkmemo_zoom).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(9, memo.mProgress);
		assertEquals(2f * canvas.getInitScale(), canvas.getScale(), 0.001f);

		// The pen settings give the next stroke its width.
		menu(InkMemo.MENU_PEN);
		menu(InkMemo.MENU_PEN_SETTING);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ViewGroup settings = (ViewGroup) dialog.findViewById(android.R.id.custom);
		while (!(settings.getChildAt(0) instanceof ColorPickerView))
			settings = (ViewGroup) settings.getChildAt(0);
		((SeekBar) settings.getChildAt(1)).setProgress(12);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		stroke(50, 250, 150, 280);
		List<AbstractSprite> sprites = slide.listOfSprites;
		assertEquals(12, ((StrokeSprite) sprites.get(sprites.size() - 1)).getWidth());
	}

	@Test
	public void saveThenReadAndReopen() throws Exception {
		start(new Intent());
		stroke(60, 60, 200, 120);
		stroke(300, 200, 250, 300);
		String drawn = content();
		menu(InkMemo.MENU_SAVE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(DioNoteFileHandler.getFileInMemoFolder("Memo1.dnt").exists());
		Cursor c = memo.getContentResolver().query(SketchmemoSearchProvider.CONTENT_URI, null, null, new String[] {"-"}, null);
		assertNotNull(c);
		assertEquals("Memo1.dnt", c.getString(c.getColumnIndex(SketchmemoSearchProvider.KEY_FILENAME)));
		c.close();

		assertNotNull(DioNoteFileHandler.ReadFile(new FileInfo("Memo1.dnt"), memo.getResources().getDisplayMetrics().densityDpi));
		start(new Intent().putExtra("filename", "Memo1.dnt"));
		assertEquals(drawn, content());
		assertNotEquals("", drawn);
	}
}
