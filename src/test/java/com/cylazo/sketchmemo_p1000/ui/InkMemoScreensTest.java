/*
 * Checks InkMemo's hand-offs to other screens under Robolectric: a picture picked through
 * Intent.ACTION_GET_CONTENT, Preview, SlideEditPage, SlideSelectPage and DioMapview. A test starts
 * the editor with start(), clicks a menu item with menu(), reads the intent the editor sent,
 * builds the target screen from that intent with open(), works it, and hands its result back with
 * returnFrom(), which then resumes the editor. Note data lives in the DioNoteInfo singleton, so
 * assertSame on its slides shows that another screen changed the editor's own objects. The picture
 * test also saves Memo1.dnt, reads it back and reopens it in a new editor.
 */
package com.cylazo.sketchmemo_p1000.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;
import com.cylazo.sketchmemo_p1000.ui.widget.ThumbCanvasView;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The editor's menu opens the picture picker, preview, slide delete, slide list and map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkMemoScreensTest {

	/**
	 * Fetched once per test instance; start() can run twice in a test and both editors see this
	 * same instance.
	 */
	private final DioNoteInfo note = DioNoteInfo.getInstance();
	/**
	 * Kept so open() can pause the editor and returnFrom() can resume it around the other screen.
	 */
	private ActivityController<InkMemo> controller;
	private InkMemo memo;
	private CanvasView canvas;

	private void start(Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// visible() attaches and shows the window, so views are measured and laid out before the
		// test touches them.
		controller = Robolectric.buildActivity(InkMemo.class, intent).setup().visible();
		memo = controller.get();
		canvas = (CanvasView) memo.findViewById(R.id.inkmemo_canvas);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		shadowOf(memo).clickMenuItem(id);
		idle();
	}

	/** The editor steps aside and the screen it asked for starts with the intent it sent. */
	private <T extends Activity> T open(Class<T> screen, Intent sent) {
		// Fails early if the editor addressed another class; building from sent keeps the extras
		// the test asserted on.
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		// The editor is paused first, as when another screen covers it.
		controller.pause();
		T activity = Robolectric.buildActivity(screen, sent).setup().visible().get();
		idle();
		return activity;
	}

	/** The screen's result comes back to the editor, which resumes. */
	private void returnFrom(Activity screen, Intent sent) {
		// The screen must have called finish() already; its result code and data are then read
		// from its shadow.
		assertTrue(screen.isFinishing());
		shadowOf(memo).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Resume follows the result, the order Android uses when a started screen returns.
		controller.resume();
		idle();
	}

	private Intent sentForResult(int requestCode) {
		// Each call takes one entry off the queue of intents started for a result, so two sends
		// need two calls.
		org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(memo).getNextStartedActivityForResult();
		assertEquals(requestCode, sent.requestCode);
		return sent.intent;
	}

	@Test
	public void pictureShowsIsSavedAndReopens() throws Exception {
		start(new Intent());
		File pic = File.createTempFile("pic", ".png");
		FileOutputStream out = new FileOutputStream(pic);
		// A plain 40 by 30 red picture, written as PNG at quality 100.
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		menu(InkMemo.MENU_INSERT_PICTURE);
		Intent pick = sentForResult(InkMemo.MENU_INSERT_PICTURE);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The picker's answer is given directly as a file Uri; pixel (20, 15) is the middle of the
		// 40 by 30 picture.
		shadowOf(memo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		assertNotNull(canvas.getBackgroundBitmap());
		assertEquals(Color.RED, canvas.getBackgroundBitmap().getPixel(20, 15));
		// Showing the slide again releases the picture's file each time.
		menu(InkMemo.MENU_NEW_SLIDE);
		// /proc/self/fd lists the process's open descriptors; ten round trips that each left one
		// open would add 10 or more, beyond the margin of 5.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++) {
			menu(InkMemo.MENU_PREVIOUS_SLIDE);
			menu(InkMemo.MENU_NEXT_SLIDE);
		}
		int after = new File("/proc/self/fd").list().length;
		assertTrue(open + " -> " + after, after < open + 5);
		// Back on the first slide, which holds the picture, before saving.
		menu(InkMemo.MENU_PREVIOUS_SLIDE);

		menu(InkMemo.MENU_SAVE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The save dialog is confirmed with the name it offers; Memo1.dnt is the name expected.
		FileInfo saved = new FileInfo("Memo1.dnt");
		assertNotNull(DioNoteFileHandler.ReadFile(saved, memo.getResources().getDisplayMetrics().densityDpi));
		MediaObject media = note.mSlide.get(0).mMediaObjects[DioSlide.mediaType.TYPE_IMAGE.ordinal()];
		// After saving, the image counts as internal data and the file holds a media object under
		// its ID, so the reopened note no longer reads the temp file.
		assertFalse(media.isExternalData());
		assertNotNull(DioNoteFileHandler.getMediaObject(saved, media.getID()));

		// A new editor built from the saved file must show the same red pixel.
		start(new Intent().putExtra("filename", "Memo1.dnt"));
		assertEquals(Color.RED, canvas.getBackgroundBitmap().getPixel(20, 15));
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp")
	public void previewStepsAndZooms() {
		// The qualifier fixes a 1024 by 600 dp screen at the default density, where the overview's
		// 91 dip are 91 px.
		start(new Intent());
		menu(InkMemo.MENU_NEW_SLIDE);
		menu(InkMemo.MENU_PREVIEW);
		Intent sent = shadowOf(memo).getNextStartedActivity();
		// SlideId 1 is the second slide, the one MENU_NEW_SLIDE added and showed.
		assertEquals(1, sent.getIntExtra("SlideId", -1));
		assertTrue(sent.hasExtra("DioNoteFileName") && sent.hasExtra("isFromPreview"));

		Preview preview = open(Preview.class, sent);
		TextView title = (TextView) preview.findViewById(R.id.left_title_text);
		CanvasView shown = (CanvasView) preview.findViewById(R.id.preview_main);
		assertSame(note.mSlide.get(1), shown.getSlideInfo());
		assertTrue(title.getText().toString(), title.getText().toString().endsWith("(2/2), 100%"));
		assertFalse(preview.findViewById(R.id.nextSlide).isEnabled());

		preview.findViewById(R.id.previousSlide).performClick();
		// Zoom moves in steps of 20 points and survives slide changes: 100 becomes 120 here, and
		// two zoomOut from 120 give 80.
		preview.findViewById(R.id.zoomIn).performClick();
		assertSame(note.mSlide.get(0), shown.getSlideInfo());
		assertTrue(title.getText().toString(), title.getText().toString().endsWith("(1/2), 120%"));
		preview.findViewById(R.id.nextSlide).performClick();
		preview.findViewById(R.id.zoomOut).performClick();
		preview.findViewById(R.id.zoomOut).performClick();
		assertSame(note.mSlide.get(1), shown.getSlideInfo());
		assertTrue(title.getText().toString(), title.getText().toString().endsWith("(2/2), 80%"));

		// At 160 % and 200 %, after a slide change, a pan and a zoom change while panned, the
		// overview's box shows the part of the slide on screen.
		ThumbCanvasView thumb = (ThumbCanvasView) preview.findViewById(R.id.preview_thumbview);
		// Four steps from 80 give 160; the two zoomIn calls below then give 200.
		for (int i = 0; i < 4; i++)
			preview.findViewById(R.id.zoomIn).performClick();
		idle();
		preview.findViewById(R.id.previousSlide).performClick();
		assertBoxOverShownPart(shown, thumb);
		preview.findViewById(R.id.zoomIn).performClick();
		preview.findViewById(R.id.zoomIn).performClick();
		preview.findViewById(R.id.nextSlide).performClick();
		assertBoxOverShownPart(shown, thumb);
		// Drags 300 px left and 100 px up through a midpoint, so the view is panned when the next
		// checks run.
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 300, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 450, 250, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 200, 0));
		assertBoxOverShownPart(shown, thumb);
		// zoom changes while panned
		preview.findViewById(R.id.zoomOut).performClick();
		preview.findViewById(R.id.zoomOut).performClick();
		assertBoxOverShownPart(shown, thumb);
		preview.findViewById(R.id.zoomIn).performClick();
		preview.findViewById(R.id.zoomIn).performClick();
		assertBoxOverShownPart(shown, thumb);
	}

	private static void assertBoxOverShownPart(CanvasView view, ThumbCanvasView thumb) {
		Rect shown = view.getCanvasRect();
		float scale = 91f / shown.width();	// the overview is 91 dip wide, here 91 px
		assertEquals(shown.left * scale, thumb.getSelx(), 1f);
		// y centres the slide's scaled height within 68.25 px and adds the scaled top; for a 910
		// by 600 rect, scale is 0.1, the offset is (68.25 - 60) / 2 = 4.125, plus top times 0.1.
		assertEquals((68.25f - shown.height() * scale) / 2 + shown.top * scale, thumb.getSely(), 1f);
	}

	@Test
	public void deletedSlideIsGoneInTheEditor() {
		start(new Intent());
		menu(InkMemo.MENU_NEW_SLIDE);
		menu(InkMemo.MENU_NEW_SLIDE);
		ArrayList<DioSlide> before = new ArrayList<DioSlide>(note.mSlide);
		// After two MENU_NEW_SLIDE the editor shows the third slide.
		assertSame(before.get(2), canvas.getSlideInfo());

		menu(InkMemo.MENU_DELETE_SLIDES);
		Intent sent = sentForResult(SlideEditPage.REQUEST_CODE_EDIT_PAGE);
		SlideEditPage page = open(SlideEditPage.class, sent);
		GridView grid = (GridView) page.findViewById(R.id.notelist);
		// Selects grid item 1, the second slide, for deletion.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		page.findViewById(R.id.delete_done_btn).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Cancel closes the page once the delete is confirmed; the result still reports isModified
		// true.
		page.findViewById(R.id.delete_cancel_btn).performClick();
		assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("isModified", false));
		returnFrom(page, sent);

		assertEquals(2, note.mSlide.size());
		assertFalse(note.mSlide.contains(before.get(1)));
		// The editor keeps showing the slide it had, now second, and previous goes to the first.
		assertSame(before.get(2), canvas.getSlideInfo());
		menu(InkMemo.MENU_PREVIOUS_SLIDE);
		assertSame(before.get(0), canvas.getSlideInfo());
	}

	@Test
	public void pastedSlideAppearsInTheEditor() {
		start(new Intent());
		DioSlide first = note.mSlide.get(0);
		// The yellow background marks the copy's content, while assertNotSame shows it is a new
		// object.
		first.mBgColor = Color.YELLOW;
		menu(InkMemo.MENU_SLIDE_LIST);
		Intent sent = sentForResult(SlideSelectPage.REQUEST_CODE_SELECT_PAGE);
		SlideSelectPage page = open(SlideSelectPage.class, sent);
		GridView grid = (GridView) page.findViewById(R.id.notelist);
		// The checkbox marks the first slide and the done button takes it as the copy; the next
		// item click picks where to paste.
		grid.getChildAt(0).findViewById(R.id.filelist_item_checkbox).performClick();
		page.findViewById(R.id.delete_done_btn).performClick();
		grid.performItemClick(grid.getChildAt(0), 0, 0);	// paste after slide 1
		idle();
		grid.performItemClick(grid.getChildAt(1), 1, 1);	// edit the pasted slide
		returnFrom(page, sent);

		assertEquals(2, note.mSlide.size());
		DioSlide pasted = note.mSlide.get(1);
		assertNotSame(first, pasted);
		assertSame(pasted, canvas.getSlideInfo());
		assertEquals(Color.YELLOW, pasted.mBgColor);
	}

	@Test
	public void mapCaptureBecomesTheSlidePicture() {
		// The map screen queries the media provider, so the same IdleMediaProvider as in
		// DioMapviewTest is registered first.
		Robolectric.setupContentProvider(DioMapviewTest.IdleMediaProvider.class, "media");
		start(new Intent());
		// Creates DioNoteFileHandler.DIONOTEFODER under external storage before the map captures.
		new File(Environment.getExternalStorageDirectory(), DioNoteFileHandler.DIONOTEFODER).mkdirs();
		DioSlide slide = canvas.getSlideInfo();
		menu(InkMemo.MENU_MAP);
		Intent sent = sentForResult(InkMemo.MENU_MAP);
		// The editor sends the orientation and the slide's own width and height as the canvas
		// size.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, sent.getIntExtra("SCREEN_ROTATE_INFO", -1));
		assertEquals(slide.GetWidth(), sent.getIntExtra("CANVAS_SIZE_WIDTH", 0));
		assertEquals(slide.GetHeight(), sent.getIntExtra("CANVAS_SIZE_HEIGHT", 0));

		DioMapview map = open(DioMapview.class, sent);
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Capture);
		// The capture's result carries a Uri string under the key "5001"; its path must name a
		// non-empty file.
		String png = shadowOf(map).getResultIntent().getStringExtra("5001");
		assertTrue(png, new File(Uri.parse(png).getPath()).length() > 0);
		returnFrom(map, sent);

		// The editor stores that same Uri string in the slide's image media object and loads it as
		// the canvas background.
		assertEquals(png, slide.mMediaObjects[DioSlide.mediaType.TYPE_IMAGE.ordinal()].getUri());
		assertNotNull(canvas.getBackgroundBitmap());
	}
}
