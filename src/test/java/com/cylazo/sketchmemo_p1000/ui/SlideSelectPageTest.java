/*
 * Robolectric tests for SlideSelectPage, which works on the shared DioNoteInfo. setUp replaces its
 * slides with three 854×480 slides told apart by blue level and gives slide 0 an image from a
 * temporary PNG. One test taps a slide and expects the page to finish with that index. The other
 * ticks slide 0, presses the button to copy it, recreates the activity, then taps slide 1 and
 * expects a separate copy inserted after it.
 */
package com.cylazo.sketchmemo_p1000.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideSelectPageTest
{
	/**
	 * The same singleton the page reads, which is why setUp clears its slides before adding its
	 * own.
	 */
	private final DioNoteInfo note = DioNoteInfo.getInstance();
	private String picUri;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		note.mSlide.clear();
		for (int i = 0; i < 3; i++)
		{
			DioSlide slide = new DioSlide(854, 480);
			// Blue values 0, 100 and 200 tell the slides apart; slide 2 is rgb(0,0,200).
			slide.mBgColor = Color.rgb(0, 0, 100 * i);
			note.mSlide.add(slide);
		}
		File pic = File.createTempFile("pic", ".png");
		FileOutputStream out = new FileOutputStream(pic);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		picUri = Uri.fromFile(pic).toString();
		// The image URI on slide 0 lets the paste test check that media objects come along with a
		// copy.
		note.mSlide.get(0).mMediaObjects[0] = new MediaObject(0, picUri);
	}

	/**
	 * Idles the main looper first, so posted work such as filling the grid runs before its
	 * children are read.
	 */
	private GridView grid(ActivityController<SlideSelectPage> c)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) c.get().findViewById(R.id.notelist);
	}

	@Test
	public void tapReturnsSlideIndex()
	{
		ActivityController<SlideSelectPage> c = Robolectric.buildActivity(SlideSelectPage.class).setup();
		GridView grid = grid(c);
		assertEquals(3, grid.getChildCount());
		// The last slide, which has no media, still gets a thumbnail drawable.
		assertNotNull(((ImageView) grid.getChildAt(2).findViewById(R.id.item_thumb)).getDrawable());

		grid.performItemClick(grid.getChildAt(1), 1, 1);

		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		// -1 is the default, so a missing extra fails the check.
		assertEquals(1, shadowOf(c.get()).getResultIntent().getIntExtra(SlideSelectPage.EXTRA_SLIDE_INDEX, -1));
	}

	@Test
	public void copyTickedSlideAndPasteAfterChosenOne()
	{
		DioSlide first = note.mSlide.get(0);
		ActivityController<SlideSelectPage> c = Robolectric.buildActivity(SlideSelectPage.class).setup();
		grid(c).getChildAt(0).findViewById(R.id.filelist_item_checkbox).performClick();
		// Per the test name, this button copies the ticked slide and puts the page in paste mode.
		c.get().findViewById(R.id.delete_done_btn).performClick();

		c.recreate();	// clip and paste mode survive a rotation
		GridView grid = grid(c);
		// Tapping slide 1 in paste mode inserts the copy after it, at index 2, instead of
		// returning a result.
		grid.performItemClick(grid.getChildAt(1), 1, 1);

		assertFalse(c.get().isFinishing());
		assertEquals(4, note.mSlide.size());
		assertEquals(4, grid(c).getChildCount());
		DioSlide pasted = note.mSlide.get(2);
		// A different object with equal colour, width and image URI shows a deep copy, while slide
		// 0 stays the original.
		assertNotSame(first, pasted);
		assertSame(first, note.mSlide.get(0));
		assertEquals(first.mBgColor, pasted.mBgColor);
		assertEquals(first.GetWidth(), pasted.GetWidth());
		assertEquals(picUri, pasted.mMediaObjects[0].getUri());
		// The old third slide moves to index 3 after the insert.
		assertEquals(Color.rgb(0, 0, 200), note.mSlide.get(3).mBgColor);
	}
}
