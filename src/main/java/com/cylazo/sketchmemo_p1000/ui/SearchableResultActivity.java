/*
 * Resolves a search hit to a memo file, loads the file on a background thread, then opens it in
 * the editor. A suggestion click supplies a content URI; a typed query goes to
 * SketchmemoSearchProvider as a selection argument. The file name from the first row is checked on
 * disk. If the file exists, progress dialog 1000 is shown and MemoReadThread posts a Bundle to
 * handler, which either launches InkMemo or reports failure. Entries whose file is gone are
 * deleted from the provider when a URI was given.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.SketchmemoSearchProvider;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.io.File;
import java.io.IOException;

public class SearchableResultActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		Cursor c = null;
		
		if (uri != null)
		{
			// A suggestion URI already identifies the row, so it is queried as-is.
			c = this.getContentResolver().query(uri, null, null, null, null);
		}
		else
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			c = this.getContentResolver().query(SketchmemoSearchProvider.CONTENT_URI, null, null, new String[] {query}, null);
		}
		
		// A null cursor sends the user to the note list instead of just closing.
		if(c == null) {
			Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
        	startActivity(new Intent("com.cylazo.sketchmemo_p1000.NOTELIST"));
        	finish();
        	return;
		}
		else if(c.moveToFirst()) {
			boolean bFileIsExist = false;
			
			// Throws if the provider lacks this column; nothing here catches that.
			int fileNameColumn = c.getColumnIndexOrThrow("SketchMemo_FileName");
			String filename = c.getString(fileNameColumn);
			
			// Storage that can't be reached (an IOException) is not a missing file, so the entry
			// stays; the cursor is closed on every path.
			try {
				File f = DioNoteFileHandler.getFileInMemoFolder(filename);
				if(f.exists()) {
					bFileIsExist = true;
					showDialog(1000);
					new MemoReadThread(handler, filename).start();
				}
			} catch (IOException e) {
				bFileIsExist = true;
				Toast.makeText(this, R.string.no_storage, Toast.LENGTH_SHORT).show();
				finish();
			} finally {
				c.close();
			}
			
			if(!bFileIsExist) {
				// Only a URI names a single entry to remove; the typed-query path has none.
				if(uri != null)
					getContentResolver().delete(uri, null, null);
				Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		else {
			c.close();
			if(uri != null)
				getContentResolver().delete(uri, null, null);
			Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 1000:
				ProgressDialog fileLoadingDg = new ProgressDialog(this);
				fileLoadingDg.setTitle(R.string.loading);
				fileLoadingDg.setMessage(getText(R.string.wait_while_loading));
				fileLoadingDg.setIndeterminate(true);
				fileLoadingDg.setCancelable(true);
				// Swallow the back key press while loading
				fileLoadingDg.setOnKeyListener( new android.content.DialogInterface.OnKeyListener() {
					// Back is consumed on key-down, so the dialog stays up until handler dismisses
					// it.
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN)
							{
								switch(keyCode)
								{
									case KeyEvent.KEYCODE_BACK:
										return true;
								}
							}				
							return false; 
						} });
				dialog = fileLoadingDg;
				break;
			default:
				break;
		}
		return dialog;
	}
	
	private class MemoReadThread extends Thread {
		Handler mHandler;
		String mFileName;
		
		MemoReadThread(Handler h, String fileName)
		{
			mHandler = h;
			mFileName = fileName;
		}
		
		/**
		 * Runs off the UI thread. handler was created on the main thread at field initialisation,
		 * so its messages run there.
		 */
		public void run() {
			FileInfo fileInfo = new FileInfo(mFileName);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
        	// A non-null result from ReadFile, read at the display's density, counts as a
        	// successful load.
        	if(DioNoteFileHandler.ReadFile(fileInfo, metrics.densityDpi) != null) {
            	b.putBoolean("loadingEnd", true);
            	b.putString("filename", mFileName);
            } else {
            	b.putBoolean("loadingFail", true);
            }
        	msg.setData(b);
        	mHandler.sendMessage(msg);
		}
	}
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null && data.getBoolean("loadingEnd"))
			{
				dismissDialog(1000);
				// InkMemo opens only for VIEW or SEARCH actions; with any other action the dialog
				// is dismissed and the activity stays open.
				if(Intent.ACTION_VIEW.equals(getIntent().getAction())
					|| Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
					Intent intent = new Intent(SearchableResultActivity.this, InkMemo.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("filename", msg.getData().getString("filename"));
					intent.putExtra("StartFromListView", true);
					startActivity(intent);
					finish();
				}
			}
			else if (data == null || data.getBoolean("loadingFail"))
			{
				dismissDialog(1000);
				Toast.makeText(SearchableResultActivity.this, "File not found", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
}
