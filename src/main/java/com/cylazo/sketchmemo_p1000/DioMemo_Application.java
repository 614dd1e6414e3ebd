/*
 * Application start-up hook that seeds the default drawing and note-list preferences and restores
 * the media object counter before any activity runs. Each setting is read from the
 * "DioNoteCanvasSize" preferences with a default and written straight back. After the first launch
 * every key therefore exists, while values already stored are kept unchanged. It then loads the
 * saved media object count and hands the DioNoteInfo object list to MediaObject.
 */
package com.cylazo.sketchmemo_p1000;

import android.app.Application;
import android.content.SharedPreferences;

import com.cylazo.sketchmemo_p1000.ui.DioMapview;
import com.cylazo.sketchmemo_p1000.ui.DioNoteSetting;
import com.cylazo.sketchmemo_p1000.ui.InkMemo;
import com.cylazo.sketchmemo_p1000.ui.NoteList;
import com.cylazo.sketchmemo_p1000.ui.Preview;
import com.cylazo.sketchmemo_p1000.ui.SlideEditPage;
import com.cylazo.sketchmemo_p1000.ui.SlideSelectPage;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;

public class DioMemo_Application extends Application{
	
	public static final String LAST_ACTIVITY_PREFERENCES = "last_lunch_activity";
	public static final String KEY_START_VIEW = "start_view";
	
    public static final int ACTIVITY_NOTELIST = 0;
    public static final int ACTIVITY_INKMEMO = 1;
    public static final int ACTIVITY_SLIDESELECTPAGE = 2;
    public static final int ACTIVITY_SLIDEEDITPAGE = 3;
    public static final int ACTIVITY_MAPVIEW = 4;
    public static final int ACTIVITY_PREVIEW = 5;
    
    /**
     * Indexed by the ACTIVITY_ constants, so the order of entries must match their values. For
     * example, ACTIVITY_MAPVIEW = 4 selects DioMapview.
     */
    public static final String[] ACTIVITY_NAMES = {	NoteList.class.getName(), 
    												InkMemo.class.getName(),
    												SlideSelectPage.class.getName(),
    												SlideEditPage.class.getName(),
    												DioMapview.class.getName(),
    												Preview.class.getName()
    												};
	
	public void onCreate( ) {
		SharedPreferences mPreferences = getSharedPreferences("DioNoteCanvasSize", MODE_PRIVATE);
		SharedPreferences.Editor editor = mPreferences.edit();
		
		// DioNote Setting 값 저장해 놓음
		String dionote_canvas_size = mPreferences.getString("dionote_canvas_size",
				DioNoteSetting.settingOption[2]);
		int dionote_stroke_color = mPreferences.getInt("dionote_stroke_color",
				DioNoteSetting.DEFAULT_STROKE_COLOR);
		int dionote_fill_stroke_color = mPreferences.getInt("dionote_fill_stroke_color",
				DioNoteSetting.DEFAULT_FILL_STROKE_COLOR);
		int dionote_text_color = mPreferences.getInt("dionote_text_color",
				DioNoteSetting.DEFAULT_TEXT_COLOR);
		int dionote_stroke_width = mPreferences.getInt("dionote_stroke_width",
				DioNoteSetting.DEFAULT_STROKE_WIDTH);
		int dionote_text_size = mPreferences.getInt("dionote_text_size",
				DioNoteSetting.DEFAULT_TEXT_SIZE);

		// Note List 정렬 기준 설정 저장해 놓음
		int list_sort_by = mPreferences.getInt("list_sort_by",
				DioNoteSetting.DEFAULT_SORT_BY);
		
		// Writing back the value just read stores a default only where the key was missing; an
		// existing value is rewritten as it was.
		editor.putString("dionote_canvas_size", dionote_canvas_size);
		editor.putInt("dionote_stroke_color", dionote_stroke_color);
		editor.putInt("dionote_fill_stroke_color", dionote_fill_stroke_color);
		editor.putInt("dionote_text_color", dionote_text_color);
		editor.putInt("dionote_stroke_width", dionote_stroke_width);
		editor.putInt("dionote_text_size", dionote_text_size);
		editor.putInt("list_sort_by", list_sort_by);
		// commit writes synchronously, so start-up waits until the seeded preferences are saved.
		editor.commit();
		
		// The counter lives in a separate "FileCountPref" store, not in the settings store above,
		// and defaults to 0 on first launch.
		SharedPreferences fileCountPreferences = getSharedPreferences("FileCountPref", MODE_PRIVATE);  
		int nMediaObjectCout = fileCountPreferences.getInt("mediaObjectCount", 0);
		MediaObject.setObjectCount(nMediaObjectCout);
		
		// save media object information
		DioNoteInfo noteInfo = DioNoteInfo.getInstance();
		// The count is restored first, then the object list is taken from the DioNoteInfo
		// singleton.
		MediaObject.setObjectArray( noteInfo.mObjectList );	
	}
	
	/**
	 * Left empty; on production devices Android does not call onTerminate, so nothing placed here
	 * would run at shutdown.
	 */
	public void onTerminate() {
		
	}
}
