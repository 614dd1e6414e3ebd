/*
 * Shows the slides of the note held in the DioNoteInfo singleton as a grid of thumbnails, lets the
 * user tick slides and delete them after a confirmation dialog, and returns to the caller with an
 * "isModified" extra. DoInit loads the file header, prepares the draw engine and an off-screen
 * CanvasView, and sizes CheckBoxFlagArray to the slide list. The adapter then renders each
 * thumbnail on demand through that canvas. CheckBoxFlagArray is a parallel array indexed by grid
 * position, read by the adapter and written by the click handlers, so it must always be as long as
 * noteInfo.mSlide.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.sketchmemo_p1000.DioMemo_Application;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;
import com.cylazo.sketchmemo_p1000.util.DioDrawEngine;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.Utils;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SlideEditPage extends Activity
{
	public static final int REQUEST_CODE_EDIT_PAGE = 2;
	private static final int DELETE_CHECK_DIALOG = 100;
	
	/**
	 * One flag per slide, by the same index as noteInfo.mSlide and the grid position; true means
	 * ticked for deletion.
	 */
	private boolean[] 		CheckBoxFlagArray;
	
	private GridView 		gridview;
	private SlideSelectPageAdapter adapter;
	private Button 			deleteBtn;
	private Button 			doneBtn;
	private CheckBox 		checkBox;
	
	private DioDrawEngine 	drawEngine = DioDrawEngine.getInstance();
	
	private FileInfo 		mFileInfo = null;
	private DioNoteInfo     noteInfo;
	
	private File[] 			sendFiles;
	
	/**
	 * Off-screen canvas that drawEngine uses as its current view; getView points it at one slide
	 * at a time to draw that slide's thumbnail.
	 */
	private CanvasView 		mTempCanvas;
	
	/**
	 * Set once any slide is removed; returned to the caller as the "isModified" extra.
	 */
	private boolean			mIsModified = false;
	
	/**
	 * Size in pixels requested from drawEngine.getThumbImage for each grid thumbnail.
	 */
	private static final int ITEM_WIDTH = 246;
	private static final int ITEM_HEIGHT = 193;
		

	 /**
	  * Registered in onResume and unregistered in onPause, so it only runs while the page is in
	  * front. Of the media actions it listens for, only ACTION_MEDIA_UNMOUNTED has an effect: it
	  * closes the page.
	  */
	 private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();

	        if (!action.equals(Intent.ACTION_MEDIA_MOUNTED)
	        		&& !action.equals(Intent.ACTION_MEDIA_CHECKING)
	        		&& !action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)
	        		&& !action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
	        {
	        	if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
	        		finish();
	        }
	    }
	};
	 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.filelist);
	
		DoInit();
		
		// the note file could not be read and the activity is closing
		if (isFinishing())
			return;
		
		// The adapter wraps the same list object as noteInfo.mSlide, so removals in the delete
		// handler show in the grid once it is notified.
		adapter = new SlideSelectPageAdapter(this, R.id.notelist, noteInfo.mSlide);
		gridview.setAdapter(adapter);
		gridview.setOnScrollListener(scrListener);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Drops the confirmation dialog so that it is built again from onCreateDialog the next
		// time it is shown.
		removeDialog(DELETE_CHECK_DIALOG);
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		IntentFilter  intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		
		// Media broadcasts carry a file: URI, so without this scheme the filter would match none
		// of them.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
		
		Utils.setDefaultView(this, DioMemo_Application.ACTIVITY_SLIDEEDITPAGE);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Deletes any files listed in sendFiles and skips null entries.
		if (sendFiles != null)
		{
			File file;
			for (int i = 0; i < sendFiles.length; i++)
			{
				file = sendFiles[i];
				if (file != null)
					file.delete();
			}
		}
		sendFiles = null;
		
		// dispose recycles every cached thumbnail and the loading bitmap.
		if (adapter != null)
			adapter.dispose();
		adapter = null;
		gridview = null;
		
		if (isFinishing())
		{
			if (CheckBoxFlagArray != null)
				CheckBoxFlagArray = null;			
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Portrait, where height is greater than width, gets 2 columns and landscape gets 3; the
		// adapter is then notified so the grid redraws with the new layout.
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getHeight() > display.getWidth())
			gridview.setNumColumns(2);
		else
			gridview.setNumColumns(3);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reuses the file-list layout, so it shows the delete and cancel buttons and the select-all
	 * checkbox and hides the create button.
	 */
	private void initWinVariable()
	{
		gridview = (GridView) findViewById(R.id.notelist);
		
		deleteBtn = (Button) findViewById(R.id.delete_done_btn);
		doneBtn = (Button 	) findViewById(R.id.delete_cancel_btn);
		
		deleteBtn.setText(R.string.delete);
		deleteBtn.setEnabled(false);
		doneBtn.setText(R.string.cancel);
		
		LinearLayout buttonPlate = (LinearLayout) findViewById(R.id.button_plate);
		buttonPlate.setVisibility(View.VISIBLE);
		
		Button create_btn = (Button) findViewById(R.id.create_btn);
		create_btn.setVisibility(View.GONE);
		
		TextView titleText = (TextView) findViewById(R.id.main_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(R.string.select_slide_msg);
		
		// add, select/deselect all check box
		checkBox = (CheckBox) findViewById(R.id.note_all_check);
		checkBox.setVisibility(View.VISIBLE);
        checkBox.setOnClickListener(allChkBtnClickListener);
        
        Display display = getWindowManager().getDefaultDisplay();
		if (display.getHeight() > display.getWidth())
			gridview.setNumColumns(2);
		else
			gridview.setNumColumns(3);
	}
	
	/**
	 * Must run before the adapter is built, because it fills noteInfo and CheckBoxFlagArray. If
	 * the header cannot be read, it calls finish and returns early, and onCreate checks
	 * isFinishing. Without a "filename" extra, mFileInfo stays null and the canvas gets null file
	 * info.
	 */
	public void DoInit()
	{
		initWinVariable();
		
		gridview.setOnItemClickListener(GridViewListener); 
		deleteBtn.setOnClickListener(deleteBtnClickListener);
		doneBtn.setOnClickListener(doneBtnClickListener);
				
		Intent i = getIntent();
		
		if (i.hasExtra("filename"))
		{
			mFileInfo = new FileInfo(i.getExtras().getString("filename"));
				
			try
			{
				DioNoteFileHandler.ReadFileHeader(mFileInfo, false);
			} catch (FileNotFoundException e)
			{
				mFileInfo = null;
				e.printStackTrace();
				
				finish();
				return;
			}
		}
		
		noteInfo = DioNoteInfo.getInstance();
		
		if (!drawEngine.isInitalized())
			drawEngine.initialEngine(getApplicationContext());
		
		mTempCanvas = new CanvasView(this, 1000, 1000);
		mTempCanvas.setFileInfo(mFileInfo);
		drawEngine.setCurrnetview(mTempCanvas);
		
		// All flags start false, and the delete button starts disabled to match.
		CheckBoxFlagArray = new boolean[noteInfo.mSlide.size()];
	}

	protected Dialog onCreateDialog(int id)
    {
		Dialog DeleteDialog=null;
		if(id == DELETE_CHECK_DIALOG)
			DeleteDialog = new AlertDialog.Builder(this).setIcon(null).setTitle(R.string.delete).
			setMessage(R.string.final_question).
			setPositiveButton(R.string.ok, delete_check_okListener).
			setNegativeButton(R.string.cancel, delete_check_cancelListener).
			setOnKeyListener(new DialogInterface.OnKeyListener(){
				// Consumes the search key so it has no effect while the dialog is open; every
				// other key is passed on.
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	            {
					if(keyCode == KeyEvent.KEYCODE_SEARCH)
					{
						return true;
					}
					return false;
	            }
			}).
			create();
	
		return DeleteDialog;
	}

	
	private OnScrollListener scrListener = new OnScrollListener()
	{
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch(scrollState)
			{
				// While flinging, getView shows the loading bitmap instead of rendering
				// thumbnails. When scrolling slows or stops, the adapter is notified, which clears
				// the thumbnail cache and redraws the visible items for real.
				case OnScrollListener.SCROLL_STATE_FLING:
					if (adapter != null)
						adapter.setBusy(true);
					break;
			
				case OnScrollListener.SCROLL_STATE_IDLE:
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (adapter != null)
					{
						adapter.setBusy(false);
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
		
	};
	
	public AdapterView.OnItemClickListener GridViewListener = new AdapterView.OnItemClickListener()
	{	
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{		
			// Updates only the clicked item's indicator in place, without notifying the adapter,
			// so the cached thumbnails survive a tap.
			CheckBoxFlagArray[pos] = !CheckBoxFlagArray[pos];
				
			ImageView iv  = (ImageView) view.findViewById(R.id.filelist_item_checkbox);
			
			iv.setSelected(CheckBoxFlagArray[pos]);
			
			// Enables delete only if at least one flag is true after the toggle.
			deleteBtn.setEnabled(false);

			for (boolean val:CheckBoxFlagArray)
			{
				if (val)
				{
					deleteBtn.setEnabled(true);
					break;
				}
			}
			
			updateCheckBoxState();
		}			
		
	};
	
	private OnClickListener deleteBtnClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			showDialog(DELETE_CHECK_DIALOG);
		}	
	};
	
					
	private OnClickListener doneBtnClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = getIntent();
			intent.putExtra("isModified", mIsModified);
			setResult(RESULT_OK, intent);
			
			finish();
		}	
	};
		

	private OnClickListener allChkBtnClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// Copies the checkbox state to every flag, so delete is enabled exactly when
			// everything was selected. Notifying the adapter redraws the indicators and also
			// empties the thumbnail cache.
			boolean bSet = ((CheckBox) v).isChecked();
			
			int nSize = CheckBoxFlagArray.length;
			for(int i = 0; i < nSize; i++)
				CheckBoxFlagArray[i] = bSet;
			
			deleteBtn.setEnabled(bSet);

			adapter.notifyDataSetChanged();
		}
	};
	

	private DialogInterface.OnClickListener	delete_check_okListener = new DialogInterface.OnClickListener()
	{				
		public void onClick(DialogInterface dialog, int which)
		{
			// Walks from the highest index down so each remove leaves the lower indices still
			// valid. For example, with flags [T,F,T] it removes index 2 and then index 0; going
			// upward, removing 0 first would shift the old index 2 to 1.
			int nSize = CheckBoxFlagArray.length;
			for (int i = nSize - 1; i >= 0; i--)
			{
				if (CheckBoxFlagArray[i])
				{
					noteInfo.mSlide.remove(i);
					mIsModified = true;
				}
			}
					
			deleteBtn.setEnabled(false);
			
			// Reallocates the flags, all false, to the new list length, keeping the parallel-array
			// rule intact.
			CheckBoxFlagArray = new boolean[noteInfo.mSlide.size()];		
			adapter.notifyDataSetChanged();
			updateCheckBoxState();
		}
	}; 
	
	private DialogInterface.OnClickListener	delete_check_cancelListener = new DialogInterface.OnClickListener()
	{			
		public void onClick(DialogInterface dialog, int which)
		{
			
		}
	};
	/**
	 * Ticks the select-all box only when every flag is true. With an empty array, meaning every
	 * slide was deleted, it returns RESULT_OK with "isModified" and closes the page.
	 */
	private void updateCheckBoxState()
	{
		if (CheckBoxFlagArray.length > 0)
		{
			checkBox.setChecked(true);
			
			for (boolean check : CheckBoxFlagArray)
			{
				if (check == false)
				{
					checkBox.setChecked(false);
					break;
				}
			}
		}
		else
		{
			Intent intent = getIntent();
			intent.putExtra("isModified", mIsModified);
			setResult(RESULT_OK, intent);
			
			finish();
		}
	}
	
	public boolean onKeyDown(int keyCode,   KeyEvent  event)
	{
		boolean bRet;
		
		// Back behaves like the cancel button: it reports "isModified" with RESULT_OK instead of a
		// cancelled result.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			Intent intent = getIntent();
			intent.putExtra("isModified", mIsModified);
			setResult(RESULT_OK, intent);
			
			finish();
			bRet = true;
		}
		else
		{
			bRet = super.onKeyDown(keyCode,event);
		}
		
		return bRet;
	}
	
	public boolean onSearchRequested()
	{
		return true;
	}
	
	/**
	 * Cache entry that pairs a rendered thumbnail with the grid position it was drawn for.
	 */
	private class thumbInfo
	{
		public Bitmap image;
		public int nPosition;
		
		public thumbInfo(Bitmap img, int position)
		{
			image = img;
			nPosition = position;
		}
	}
	
	public class SlideSelectPageAdapter extends ArrayAdapter<DioSlide>
	{
		/**
		 * Thumbnails rendered since the last notifyDataSetChanged, searched one by one by
		 * position.
		 */
		private ArrayList<thumbInfo> thumb_buffer = new ArrayList<thumbInfo>(); 
		private boolean isBusy = false;
		private Context c;
		private Bitmap mBusyBmp = null;
		private ArrayList<DioSlide> items;
		
		
		public SlideSelectPageAdapter(Context context, int textViewResourceId,  ArrayList<DioSlide> Items)
		{
			super(context, textViewResourceId, Items);
			c = context;
			items = Items;
			
			mBusyBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.item_loading);
		}
		
		/**
		 * Reuses convertView when given and always refreshes the tick indicator from
		 * CheckBoxFlagArray. When not busy, it returns a cached thumbnail or renders a new one by
		 * pointing mTempCanvas at the slide and asking drawEngine for an ITEM_WIDTH by ITEM_HEIGHT
		 * image, then caches it. When busy, it shows mBusyBmp, which is never cached.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
						
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.slidelist_item, null);
			}
					
			ImageView tick = (ImageView) v.findViewById(R.id.filelist_item_checkbox);
			tick.setSelected(CheckBoxFlagArray[position]);
			tick.setFocusable(false);
					
			Bitmap bmp = null;
			if (!isBusy)
			{					
				int nSize = thumb_buffer.size();
				
				for(int i = 0; i < nSize; i++)
				{
					thumbInfo thumb = thumb_buffer.get(i);
					if (thumb.nPosition == position)
					{
						bmp = thumb.image;
						break;
					}
				}
				
				if (bmp == null)
				{
					v.setTag(noteInfo.mSlide.get(position));
					
					mTempCanvas.setSlideInfo(items.get(position));
					bmp = drawEngine.getThumbImage(ITEM_WIDTH, ITEM_HEIGHT);
					thumb_buffer.add(new thumbInfo(bmp, position));
				}
			}
			else
			{
				bmp = mBusyBmp;
			}
					
			if (bmp != null)
			{
				ImageView img = (ImageView) v.findViewById(R.id.item_thumb);
				img.setImageBitmap(bmp);
			}
			
			return v;
		}
	
		public void setBusy(boolean bSet)
		{
			isBusy = bSet;
		}	
		
		/**
		 * Every data change also recycles and drops all cached thumbnails, so later getView calls
		 * render them again against the current list.
		 */
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			
			clearThumbInfo();
		}
		
		private void clearThumbInfo()
		{
			int nSize = thumb_buffer.size();
			
			for(int i = 0; i < nSize; i++)
			{
				thumbInfo thumb = thumb_buffer.get(i);
				thumb.image.recycle();
			}
			
			thumb_buffer.clear();
		}
		
		/**
		 * Recycles the loading bitmap as well, so the adapter must not draw again after this.
		 */
		public void dispose()
		{
			clearThumbInfo();
			
			mBusyBmp.recycle();
			mBusyBmp = null;
		}
	}
	
}
