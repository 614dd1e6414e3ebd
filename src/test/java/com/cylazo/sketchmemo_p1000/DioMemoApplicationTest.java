/*
 * Checks the application's startup on preferences: the first start seeds drawing and list
 * defaults, and a later onCreate keeps a stored value and restores the media object count from the
 * FileCountPref file.
 */
package com.cylazo.sketchmemo_p1000;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylazo.sketchmemo_p1000.ui.DioNoteSetting;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DioMemoApplicationTest {

	@Test
	public void seedsDefaultsKeepsStoredValuesAndRestoresMediaCount() {
		DioMemo_Application app = (DioMemo_Application) RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences("DioNoteCanvasSize", Context.MODE_PRIVATE);
		// Each fallback differs from the expected value, so a key that was never written fails the
		// check; -16777216 is opaque black as an ARGB int.
		assertEquals(DioNoteSetting.settingOption[2], pref.getString("dionote_canvas_size", null));
		assertEquals(-16777216, pref.getInt("dionote_stroke_color", 1));
		assertEquals(5, pref.getInt("dionote_stroke_width", 0));
		assertEquals(10, pref.getInt("dionote_text_size", 0));
		assertEquals(0, pref.getInt("list_sort_by", 1));

		pref.edit().putInt("dionote_stroke_width", 12).commit();
		app.getSharedPreferences("FileCountPref", Context.MODE_PRIVATE).edit().putInt("mediaObjectCount", 7).commit();
		// Runs startup again over the stored values, so width 12 must survive and count 7 must be
		// restored.
		app.onCreate();
		assertEquals(12, pref.getInt("dionote_stroke_width", 0));
		assertEquals(7, MediaObject.getObjectCount());
	}
}
