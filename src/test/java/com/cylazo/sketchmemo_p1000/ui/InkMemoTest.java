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
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

	/** Opens a settings dialog from the menu; returns the group whose first child is its colour picker. */
	private ViewGroup openSettings(int item) {
		menu(item);
		ViewGroup settings = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
		while (!(settings.getChildAt(0) instanceof ColorPickerView))
			settings = (ViewGroup) settings.getChildAt(0);
		return settings;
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
		// In delete mode a tap where the undone text's button would be deletes nothing, so redo
		// still brings the text back.
		DioSlide slide = DioNoteInfo.getInstance().mSlide.get(0);
		Rect text = slide.listOfSprites.get(3).getBounds();
		menu(InkMemo.MENU_DELETE);
		touch(MotionEvent.ACTION_DOWN, text.right - 40, text.bottom + 10);
		touch(MotionEvent.ACTION_UP, text.right - 40, text.bottom + 10);
		menu(InkMemo.MENU_REDO);
		assertEquals(all, content());
		// An undo while the text is open in its box drops the edit, not the text.
		menu(InkMemo.MENU_PEN);
		stroke(50, 250, 150, 280);
		menu(InkMemo.MENU_TEXT);
		touch(MotionEvent.ACTION_DOWN, text.centerX(), text.centerY());
		assertTrue(canvas.isShowTextBox());
		menu(InkMemo.MENU_UNDO);
		assertEquals(all, content());

		for (int i = 0; i < 4; i++)
			menu(InkMemo.MENU_UNDO);
		assertEquals("", content());
		menu(InkMemo.MENU_UNDO);
		assertEquals("", content());
		assertEquals(0, slide.mUndoStack.size());
		assertEquals(5, slide.mRedoStack.size());

		// The zoom bar's top step is 2x the fitted scale.
		memo.findViewById(R.id.inkmemo_zoom).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(9, memo.mProgress);
		assertEquals(2f * canvas.getInitScale(), canvas.getScale(), 0.001f);

		// Panned to the bottom-right, a stroke in the screen's corner lands in the slide's corner.
		menu(InkMemo.MENU_PAN);
		for (int i = 0; i < 6; i++)
			stroke(300, 400, 10, 10);
		menu(InkMemo.MENU_PEN);
		int w = canvas.getWidth(), h = canvas.getHeight();
		stroke(w - 30, h - 30, w - 10, h - 10);
		Rect corner = slide.listOfSprites.get(slide.listOfSprites.size() - 1).getBounds();
		assertTrue(corner.toString(), corner.contains(849, 475) && corner.right <= 856 && corner.bottom <= 481);

		// The pen settings give the next stroke its width.
		menu(InkMemo.MENU_PEN);
		ViewGroup settings = openSettings(InkMemo.MENU_PEN_SETTING);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A colour picked on the disc outlasts the picker's next layouts, which keep its slider as thick.
		ColorPickerView picker = (ColorPickerView) settings.getChildAt(0);
		int thickness = ReflectionHelpers.getField(picker, "SLIDER_HEIGHT");
		int radius = ReflectionHelpers.getField(picker, "PALETTE_RADIUS");
		float x = (int) ReflectionHelpers.getField(picker, "PALETTE_POS_X") + radius * 1.5f;
		float y = (int) ReflectionHelpers.getField(picker, "PALETTE_POS_Y") + radius;
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		int picked = picker.getColor();
		picker.layout(picker.getLeft(), picker.getTop(), picker.getRight() - 20, picker.getBottom());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(thickness, (int) ReflectionHelpers.getField(picker, "SLIDER_HEIGHT"));
		assertEquals(picked, picker.getColor());
		((SeekBar) settings.getChildAt(1)).setProgress(12);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		stroke(50, 250, 150, 280);
		List<AbstractSprite> sprites = slide.listOfSprites;
		assertEquals(12, ((StrokeSprite) sprites.get(sprites.size() - 1)).getWidth());
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp")
	public void saveThenReadAndReopen() throws Exception {
		start(new Intent());
		// The slide opens where a slide change places it.
		Rect opened = new Rect(canvas.getCanvasRect());
		menu(InkMemo.MENU_NEW_SLIDE);
		menu(InkMemo.MENU_PREVIOUS_SLIDE);
		assertEquals(opened, canvas.getCanvasRect());
		stroke(160, 160, 300, 220);
		stroke(400, 300, 350, 400);

		// In the scrolling text settings, a vertical drag on the colour disc picks the colour
		// where it ends, as a tap there does.
		ViewGroup settings = openSettings(InkMemo.MENU_TEXT_SETTING);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorPickerView picker = (ColorPickerView) settings.getChildAt(0);
		int[] in = new int[2];
		picker.getLocationInWindow(in);
		int radius = ReflectionHelpers.getField(picker, "PALETTE_RADIUS");
		float cx = in[0] + (int) ReflectionHelpers.getField(picker, "PALETTE_POS_X") + radius;
		float cy = in[1] + (int) ReflectionHelpers.getField(picker, "PALETTE_POS_Y") + radius;
		View window = dialog.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy + radius / 2, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, cy + radius / 2, 0));
		int tapped = picker.getColor();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy - radius / 2, 0));
		for (int i = 1; i <= 8; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx, cy - radius / 2 + i * radius / 8, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, cy + radius / 2, 0));
		assertEquals(tapped, picker.getColor());
		dialog.dismiss();

		// At 1.4x a text box opens under the finger, grows by its lines and stays where it was typed.
		memo.findViewById(R.id.inkmemo_zoom).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 100, 0));
		menu(InkMemo.MENU_TEXT);
		touch(MotionEvent.ACTION_DOWN, 420, 450);
		EditText box = canvas.getEditText();
		AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
		assertEquals(420, at.x, 1);
		assertEquals(450, at.y, 1);
		box.append("hello\nsecond\nthird\nfourth");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(450, at.y, 1);
		assertTrue(at.height + "", at.height < 200);
		Rect typed = new Rect(at.x, at.y, at.x + at.width, at.y + at.height);
		int typedSize = size(box.getText());
		touch(MotionEvent.ACTION_DOWN, 700, 100);
		// The view is at the slide's top-left, so slide = screen / 1.4; the slide draws the same
		// four lines at the typed size, inside the bounds.
		List<AbstractSprite> sprites = DioNoteInfo.getInstance().mSlide.get(0).listOfSprites;
		TextSprite sprite = (TextSprite) sprites.get(sprites.size() - 1);
		Rect text = new Rect(sprite.getBounds());
		assertEquals((typed.left + box.getPaddingLeft()) / 1.4f, text.left, 1);
		assertEquals((typed.top + box.getPaddingTop()) / 1.4f, text.top, 1);
		assertEquals((typed.width() - box.getPaddingLeft() - box.getPaddingRight()) / 1.4f, text.width(), 1);
		assertEquals(canvas.getTextSize(), size(sprite.getText()));
		assertEquals(canvas.getTextSize() * 1.4f, typedSize, 1);
		assertEquals(4, sprite.getLayout().getLineCount());
		assertTrue(sprite.getLayout().getHeight() + " in " + text, sprite.getLayout().getHeight() <= text.height() + 1);
		// Tapped again, the box opens where the text was typed, at its size, and commits it to the
		// same place.
		touch(MotionEvent.ACTION_DOWN, 440, 470);
		assertEquals(typed.left, at.x, 1);
		assertEquals(typed.top, at.y, 1);
		assertEquals(typed.width(), at.width, 1);
		assertEquals(typedSize, size(box.getText()));
		touch(MotionEvent.ACTION_DOWN, 700, 100);
		assertEquals(text, sprite.getBounds());
		// More lines grow a reopened box in place, and a box moved with its move button, inside
		// the slide.
		int slideBottom = canvas.getCanvasRect().height() - canvas.getCanvasRect().top;
		touch(MotionEvent.ACTION_DOWN, 440, 470);
		box.append("\nfifth");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(typed.top, at.y, 1);
		assertTrue(at.height + "", at.height > typed.height() && at.y + at.height <= slideBottom);
		touch(MotionEvent.ACTION_DOWN, 700, 100);
		touch(MotionEvent.ACTION_DOWN, 80, 300);
		View move = ((ViewGroup) canvas.getParent()).getChildAt(((ViewGroup) canvas.getParent()).indexOfChild(box) + 1);
		move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0));
		box.append("a\nb\nc\nd\ne");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(310, at.y, 1);
		assertTrue(at.height + "", at.height > 200 && at.y + at.height <= slideBottom);
		touch(MotionEvent.ACTION_DOWN, 700, 100);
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
		// Read back at 1.0, the text has the size chosen in the text settings.
		assertEquals(canvas.getTextSize(), size(((TextSprite) DioNoteInfo.getInstance().mSlide.get(0).listOfSprites.get(2)).getText()));
	}

	private static int size(Spanned text) {
		return text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0].getSize();
	}
}
