/*
 * The note list: a grid of the .dnt files in the memo folder, sorted by the "list_sort_by"
 * setting (0, the only value, lists the newest first). A tap reads the note on a background thread
 * and opens it in InkMemo; the create button opens an empty note. A row's button enters delete
 * mode with that note ticked; the done button deletes the ticked files and their search rows.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylazo.sketchmemo_p1000.DioMemo_Application;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.SketchmemoSearchProvider;
import com.cylazo.sketchmemo_p1000.util.Utils;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;
import com.cylazo.sketchmemo_p1000.util.data.SlideOptionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NoteList extends Activity
{
	private static final int DIALOG_LOADING = 1000;
	private static final int DIALOG_DELETE = 1001;
	private static final int MENU_SEARCH = Menu.FIRST;

	private ArrayList<FileInfo> mNoteItems = new ArrayList<FileInfo>();
	private NoteListAdapter adapter;
	private GridView gridview;
	private LinearLayout buttonPlate;
	private Button createBtn;
	private CheckBox allCheckBox;

	public static String getFileExt(String fileName)
	{
		return SlideOptionData.getFileExt(fileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);

		gridview = (GridView) findViewById(R.id.notelist);
		buttonPlate = (LinearLayout) findViewById(R.id.button_plate);
		createBtn = (Button) findViewById(R.id.create_btn);
		allCheckBox = (CheckBox) findViewById(R.id.note_all_check);

		// Each row's button gets chkBtnClickListener, which reads the row's FileInfo back from the
		// clicked view's tag.
		adapter = new NoteListAdapter(this, mNoteItems, chkBtnClickListener);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				FileInfo item = mNoteItems.get(position);
				// In delete mode a tap only flips the note's tick, and no note is opened.
				if (adapter.DeleteMode) {
					setChecked(item, !item.mCheckFlag);
					return;
				}
				// The loading dialog cannot be cancelled. It stays up until the handler gets the
				// thread's message, which is sent whether or not the read worked.
				showDialog(DIALOG_LOADING);
				new MemoReadThread(handler, item.fileName).start();
			}
		});

		createBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NoteList.this, InkMemo.class));
			}
		});
		// Every item's flag is set to the box's new state, so one tap ticks or unticks all notes.
		allCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (FileInfo item : mNoteItems)
					item.mCheckFlag = allCheckBox.isChecked();
				adapter.refreshItem();
			}
		});
		findViewById(R.id.delete_done_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_DELETE);
			}
		});
		findViewById(R.id.delete_cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDeleteMode(false);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utils.setDefaultView(this, DioMemo_Application.ACTIVITY_NOTELIST);
		// The list is rebuilt on each resume, so notes saved in InkMemo show up when coming back
		// here.
		loadNoteList();
	}

	/**
	 * Lists the .dnt files of the memo folder, newest first.
	 */
	private void loadNoteList()
	{
		mNoteItems.clear();
		try {
			// listFiles gives null when the path cannot be listed, which leaves the list empty. On
			// IOException the toast shows, and the empty list is still shown.
			File[] files = DioNoteFileHandler.getFileInMemoFolder("").listFiles();
			if (files != null) {
				for (File f : files) {
					if ("dnt".equals(getFileExt(f.getName()))) {
						FileInfo info = new FileInfo(f.getName());
						info.lastModify = f.lastModified();
						mNoteItems.add(info);
					}
				}
			}
		} catch (IOException e) {
			Toast.makeText(this, R.string.no_storage, Toast.LENGTH_SHORT).show();
		}

		SharedPreferences pref = getSharedPreferences("DioNoteCanvasSize", MODE_PRIVATE);
		// With any other value the files stay in the order listFiles returned them. The comparator
		// compares b with a, so the larger lastModify comes first. For example, a=100 and b=200
		// gives a positive result, so a goes after b.
		if (pref.getInt("list_sort_by", DioNoteSetting.DEFAULT_SORT_BY) == 0) {
			Collections.sort(mNoteItems, new Comparator<FileInfo>() {
				public int compare(FileInfo a, FileInfo b) {
					return Long.valueOf(b.lastModify).compareTo(a.lastModify);
				}
			});
		}
		adapter.refreshItem();
	}

	/**
	 * Entering or leaving delete mode clears every tick and the all box, so a new delete session
	 * never starts with earlier ticks. The create button and the delete plate swap visibility.
	 */
	private void setDeleteMode(boolean bDelete)
	{
		for (FileInfo item : mNoteItems)
			item.mCheckFlag = false;
		adapter.DeleteMode = bDelete;
		allCheckBox.setChecked(false);
		allCheckBox.setVisibility(bDelete ? View.VISIBLE : View.GONE);
		buttonPlate.setVisibility(bDelete ? View.VISIBLE : View.GONE);
		createBtn.setVisibility(bDelete ? View.GONE : View.VISIBLE);
		adapter.refreshItem();
	}

	private void setChecked(FileInfo item, boolean bCheck)
	{
		item.mCheckFlag = bCheck;
		adapter.refreshItem();
	}

	/**
	 * The row's button: outside delete mode it starts delete mode with its note ticked, inside it
	 * ticks or unticks its note.
	 */
	private View.OnClickListener chkBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			FileInfo item = (FileInfo) v.getTag();
			// setDeleteMode clears all flags before setChecked ticks this note. So a button tap
			// outside delete mode leaves exactly that one note ticked.
			if (!adapter.DeleteMode)
				setDeleteMode(true);
			setChecked(item, !item.mCheckFlag);
		}
	};

	private void deleteCheckedNotes()
	{
		// The loop walks a copy of the list, because entries are removed while it runs. A note
		// whose path cannot be got is skipped and keeps both its row and its search row.
		for (FileInfo item : new ArrayList<FileInfo>(mNoteItems)) {
			if (!item.mCheckFlag)
				continue;
			try {
				DioNoteFileHandler.getFileInMemoFolder(item.fileName).delete();
			} catch (IOException e) {
				continue;
			}
			// The search row is picked by the file name given as the selection, the same way
			// InkMemo.save deletes and updates it.
			getContentResolver().delete(SketchmemoSearchProvider.CONTENT_URI, item.fileName, null);
			adapter.removeItem(item);
		}
		// Afterwards delete mode is left, which clears any remaining ticks.
		setDeleteMode(false);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_LOADING:
				ProgressDialog loadingDg = new ProgressDialog(this);
				loadingDg.setTitle(R.string.loading);
				loadingDg.setMessage(getText(R.string.wait_while_loading));
				loadingDg.setIndeterminate(true);
				loadingDg.setCancelable(false);
				return loadingDg;
			case DIALOG_DELETE:
				// showDialog builds this dialog once and reuses it on later calls. OK runs the
				// deletion of the ticked notes.
				return new AlertDialog.Builder(this).setTitle(R.string.delete)
					.setMessage(R.string.final_question)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteCheckedNotes();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
		}
		// Unknown ids give no dialog.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SEARCH, 0, R.string.search_hint).setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_SEARCH)
			return onSearchRequested();
		return super.onOptionsItemSelected(item);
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
		 * This runs on the worker thread, so reading the note with the display's density stays off
		 * the UI thread. Only whether ReadFile returned null is passed on. A Bundle without
		 * "loadingEnd" means failure, because getBoolean then defaults to false.
		 */
		public void run() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			if (DioNoteFileHandler.ReadFile(new FileInfo(mFileName), metrics.densityDpi) != null) {
				b.putBoolean("loadingEnd", true);
				b.putString("filename", mFileName);
			}
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * The handler is created with the activity, so handleMessage runs on the UI thread where
	 * dialogs and startActivity may be used.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// removeDialog runs first, so the loading dialog goes away on success and on failure.
			// It is also discarded rather than kept, so the next tap builds a fresh one.
			removeDialog(DIALOG_LOADING);
			Bundle data = msg.getData();
			if (data.getBoolean("loadingEnd")) {
				Intent intent = new Intent(NoteList.this, InkMemo.class);
				// Because it gets the filename, InkMemo opens the note that was just read instead
				// of starting a new one.
				intent.putExtra("filename", data.getString("filename"));
				intent.putExtra("StartFromListView", true);
				startActivity(intent);
			} else {
				Toast.makeText(NoteList.this, "File not found", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
