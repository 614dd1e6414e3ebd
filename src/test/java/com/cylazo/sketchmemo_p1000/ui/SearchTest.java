/*
 * Robolectric tests for search: setup saves notes alpha and beta through InkMemo's own save
 * dialog, and the tests query SketchmemoSearchProvider's suggestions and open hits through
 * SearchableResultActivity. One test follows a suggestion into the editor, renames and re-tags the
 * note, and checks the index holds one updated row. The other deletes a note's file, opens its hit
 * and expects a toast and the row gone, then checks that an unmatched search leads to the note
 * list.
 */
package com.cylazo.sketchmemo_p1000.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.SketchmemoSearchProvider;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private Context ctx;
	private ContentResolver resolver;
	/**
	 * Suggestion URI built from the provider's authority and the standard suggest path.
	 */
	private final Uri suggest = Uri.parse("content://" + SketchmemoSearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

	/** A fresh install: the editor saves alpha, which makes the index (its scan finds alpha too), then beta. */
	@Before
	public void saveNotes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		resolver = ctx.getContentResolver();
		// Each note gets its own editor instance, and the tag doubles as the file name.
		for (String tag : new String[] {"alpha", "beta"})
			save(Robolectric.buildActivity(InkMemo.class).setup().get(), tag, tag);
	}

	/** Saves through the editor's own save dialog. */
	private void save(InkMemo memo, String name, String tags) {
		shadowOf(memo).clickMenuItem(InkMemo.MENU_SAVE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Walks down through first children from the dialog's custom area until it reaches an
		// EditText; the name field is expected first and the tag field right after it.
		ViewGroup fields = (ViewGroup) dialog.findViewById(android.R.id.custom);
		while (!(fields.getChildAt(0) instanceof EditText))
			fields = (ViewGroup) fields.getChildAt(0);
		((EditText) fields.getChildAt(0)).setText(name);
		((EditText) fields.getChildAt(1)).setText(tags);
		// Confirming the dialog saves; idling the main looper lets posted save and indexing work
		// finish before the test goes on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A partial word matches, so "alph" finds alpha and "bet" finds beta.
	 */
	private Cursor find(String text) {
		return resolver.query(suggest, null, null, new String[] {text}, null);
	}

	/**
	 * Starts SearchableResultActivity with the intent and polls until it starts another activity
	 * or finishes; it returns null when the activity finished without starting anything, or after
	 * 100 tries.
	 */
	private Intent openHit(Intent intent) throws Exception {
		ActivityController<SearchableResultActivity> c = Robolectric.buildActivity(SearchableResultActivity.class, intent).setup();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		for (int i = 0; i < 100 && next == null && !c.get().isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(c.get()).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void suggestionOpensTheNoteInTheEditor() throws Exception {
		Cursor c = find("alph");
		assertEquals(1, c.getCount());
		assertEquals("alpha.dnt", c.getString(c.getColumnIndexOrThrow(SketchmemoSearchProvider.KEY_FILENAME)));
		// The row's _ID is appended to CONTENT_URI to build the VIEW intent for that hit.
		long row = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
		c.close();
		c = find("bet");
		assertEquals(1, c.getCount());
		c.close();

		Intent next = openHit(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(SketchmemoSearchProvider.CONTENT_URI, row)));
		assertEquals(InkMemo.class.getName(), next.getComponent().getClassName());
		assertEquals("alpha.dnt", next.getStringExtra("filename"));
		// Opening the hit loads the note into the shared DioNoteInfo.
		assertEquals("alpha", DioNoteInfo.getInstance().mTag.get(0));

		// Opened alpha is saved as journey (alpha.dnt is deleted), then saved again under that name.
		InkMemo memo = Robolectric.buildActivity(InkMemo.class, next).setup().get();
		// The first save renames and the second keeps the name but changes the tags to the comma
		// list "alpha,trip".
		save(memo, "journey", "alpha");
		save(memo, "journey", "alpha,trip");
		// A single row for trip and a single row for alph show that the rename and re-save updated
		// the index in place and left no row for alpha.dnt.
		assertEquals(1, find("trip").getCount());
		c = find("alph");
		assertEquals(1, c.getCount());
		assertEquals("journey.dnt", c.getString(c.getColumnIndexOrThrow(SketchmemoSearchProvider.KEY_FILENAME)));
		row = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
		c.close();
		assertEquals("journey.dnt", openHit(new Intent(Intent.ACTION_VIEW,
			ContentUris.withAppendedId(SketchmemoSearchProvider.CONTENT_URI, row))).getStringExtra("filename"));
	}

	@Test
	public void hitWhoseFileIsGoneEndsWithMessageAndDropsTheRow() throws Exception {
		// The file is removed directly, so the index still holds beta's row.
		assertTrue(DioNoteFileHandler.getFileInMemoFolder("beta.dnt").delete());
		Cursor c = find("beta");
		long row = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
		c.close();

		// Null here means the result activity finished without starting the editor.
		assertNull(openHit(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(SketchmemoSearchProvider.CONTENT_URI, row))));
		assertEquals("File not found", ShadowToast.getTextOfLatestToast());
		assertNull(find("beta"));

		// "gamma" matches no note, and the result activity then starts the note list by its
		// action.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gamma");
		assertEquals("com.cylazo.sketchmemo_p1000.NOTELIST", openHit(search).getAction());
	}
}
