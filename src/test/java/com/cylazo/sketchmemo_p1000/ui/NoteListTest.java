/*
 * Robolectric tests for the NoteList screen: setup saves three notes through
 * DioNoteFileHandler.SaveFile, gives them modification times a minute apart and then builds the
 * activity. The tests read rows straight from the GridView's adapter through row(). One test
 * checks row order, tag, date and thumbnail, and that tapping a row starts InkMemo and loads that
 * note into the shared DioNoteInfo. The other ticks two rows, confirms deletion and checks files,
 * rows and search suggestions together.
 */
package com.cylazo.sketchmemo_p1000.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.SketchmemoSearchProvider;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

	private NoteList list;
	/**
	 * The list's R.id.notelist view; its adapter, not its laid-out children, is what the tests
	 * inspect.
	 */
	private GridView grid;

	/** Three notes saved by the app, "c" newest; the list opens on them. */
	@Before
	public void saveNotes() throws Exception {
		// External storage must report mounted before any note is saved or listed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		String[] names = {"a", "b", "c"};
		for (int i = 0; i < names.length; i++) {
			DioNoteInfo info = new DioNoteInfo(2);
			info.mSlide.add(new DioSlide(600, 800));
			info.mTag.add("tag_" + names[i]);
			Bitmap thumb = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
			// A null FileInfo saves a new file at 160 dpi; a null result would mean the save
			// failed.
			assertNotNull(DioNoteFileHandler.SaveFile(ctx, 160, null, info, thumb, names[i] + ".dnt"));
			// Times step by 60000 ms: a gets 1000000000000, b 1000000060000 and c 1000000120000,
			// so c is newest and the test expects it in row 0 and a in row 2.
			DioNoteFileHandler.getFileInMemoFolder(names[i] + ".dnt").setLastModified(1000000000000L + i * 60000L);
		}
		// setup() takes the activity through create, start and resume, so the grid is already
		// filled from the three files.
		list = Robolectric.buildActivity(NoteList.class).setup().get();
		grid = (GridView) list.findViewById(R.id.notelist);
	}

	/**
	 * Asks the adapter for a fresh view at position i each time, so rows can be read without the
	 * grid laying them out.
	 */
	private View row(int i) {
		return grid.getAdapter().getView(i, null, grid);
	}

	@Test
	public void listsNotesNewestFirstAndOpensOne() throws Exception {
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("tag_c", ((TextView) row(0).findViewById(R.id.item_tag)).getText().toString());
		assertEquals("tag_a", ((TextView) row(2).findViewById(R.id.item_tag)).getText().toString());
		assertTrue(((TextView) row(0).findViewById(R.id.item_filedate)).getText().length() > 0);
		// The stored thumbnail was 60 px wide, so this checks the saved bitmap is shown at its own
		// size.
		assertEquals(60, ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.item_thumb)).getDrawable()).getBitmap().getWidth());

		// Position 1 is b, the middle note by time.
		grid.performItemClick(row(1), 1, 1);
		Intent next = null;
		// Polls up to 100 times with 50 ms sleeps, about five seconds, idling the main looper
		// until the next activity appears.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(list).getNextStartedActivity();
		}
		assertEquals(InkMemo.class.getName(), next.getComponent().getClassName());
		assertEquals("b.dnt", next.getStringExtra("filename"));
		// Opening a note also loads it into the shared DioNoteInfo, whose first tag must be b's.
		assertEquals("tag_b", DioNoteInfo.getInstance().mTag.get(0));
	}

	/**
	 * Queries the search provider's suggestion URI with the tag as the only selection argument;
	 * the tests treat a null cursor as no match.
	 */
	private Cursor find(String tag) {
		Uri suggest = Uri.parse("content://" + SketchmemoSearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		return list.getContentResolver().query(suggest, null, null, new String[] {tag}, null);
	}

	@Test
	public void deletesOnlyTickedNotesAndTheirSearchRows() throws Exception {
		// Waits until c's tag is in the search index before deleting, so the later null check
		// really shows a removed row.
		for (int i = 0; i < 100 && find("tag_c") == null; i++)
			Thread.sleep(50);
		// Ticking rows 0 and 2 selects c and a and leaves b unticked.
		row(0).findViewById(R.id.filelist_item_checkbox).performClick();
		row(2).findViewById(R.id.filelist_item_checkbox).performClick();
		list.findViewById(R.id.delete_done_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted, so files, adapter and index reflect the deletion
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(DioNoteFileHandler.getFileInMemoFolder("c.dnt").exists());
		assertFalse(DioNoteFileHandler.getFileInMemoFolder("a.dnt").exists());
		assertTrue(DioNoteFileHandler.getFileInMemoFolder("b.dnt").exists());
		assertEquals(1, grid.getAdapter().getCount());
		assertNull(find("tag_c"));
		assertNotNull(find("tag_b"));
	}
}
