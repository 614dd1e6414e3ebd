/*
 * Slide list of the note held in the DioNoteInfo singleton, as a grid of thumbnails over the
 * filelist / slidelist_item layouts. A tap on a slide returns its index to the caller (InkMemo,
 * which starts this page for a result) under EXTRA_SLIDE_INDEX. The tick in a slide's corner marks
 * it for copying; Copy puts clones of the ticked slides on the clip and the next tap on a slide
 * pastes fresh clones of the clip after it. Ticks, clip and paste mode live in EditPageSaveData and
 * survive a rotation through onRetainNonConfigurationInstance.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.sketchmemo_p1000.DioMemo_Application;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;
import com.cylazo.sketchmemo_p1000.util.DioDrawEngine;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.MenuHelper;
import com.cylazo.sketchmemo_p1000.util.Utils;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.EditPageSaveData;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class SlideSelectPage extends Activity
{
	public static final int REQUEST_CODE_SELECT_PAGE = 1;
	
	/**
	 * Result extra (int) of a RESULT_OK: index in DioNoteInfo.getInstance().mSlide of the slide
	 * tapped for editing. Back and Cancel give RESULT_CANCELED; pasted slides are in mSlide either
	 * way.
	 */
	public static final String EXTRA_SLIDE_INDEX = "SlideId";
	
	private static final int ITEM_WIDTH = 246;
	private static final int ITEM_HEIGHT = 193;
	
	private DioNoteInfo 	noteInfo = DioNoteInfo.getInstance();
	private DioDrawEngine 	drawEngine = DioDrawEngine.getInstance();
	private EditPageSaveData mData;
	
	private GridView 		gridview;
	private ArrayAdapter<DioSlide> adapter;
	private Button 			copyBtn;
	private TextView 		titleText;
	private CanvasView 		mTempCanvas;
	
	/**
	 * Rendered thumbnails by slide object, so a paste only renders the new slides.
	 */
	private HashMap<DioSlide, Bitmap> mThumbs = new HashMap<DioSlide, Bitmap>();
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filelist);
		
		mData = (EditPageSaveData) getLastNonConfigurationInstance();
		
		// storage went away while the screen rotated: the slides' pictures are on it
		if (mData != null && mData.beforeStatusSDcard && !MenuHelper.hasStorage(false))
		{
			finish();
			return;
		}
		
		if (mData == null || mData.CheckBoxFlagArray == null
				|| mData.CheckBoxFlagArray.length != noteInfo.mSlide.size())
		{
			mData = new EditPageSaveData();
			mData.CheckBoxFlagArray = new boolean[noteInfo.mSlide.size()];
		}
		
		if (!drawEngine.isInitalized())
			drawEngine.initialEngine(getApplicationContext());
		
		mTempCanvas = new CanvasView(this, 1000, 1000);
		drawEngine.setCurrnetview(mTempCanvas);
		
		// pictures kept inside the note file are read through its header, as in SlideEditPage
		if (getIntent().hasExtra("filename"))
		{
			FileInfo fileInfo = new FileInfo(getIntent().getStringExtra("filename"));
			try
			{
				DioNoteFileHandler.ReadFileHeader(fileInfo, false);
				mTempCanvas.setFileInfo(fileInfo);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		findViewById(R.id.create_btn).setVisibility(View.GONE);
		findViewById(R.id.button_plate).setVisibility(View.VISIBLE);
		titleText = (TextView) findViewById(R.id.main_text);
		
		copyBtn = (Button) findViewById(R.id.delete_done_btn);
		copyBtn.setText(R.string.copy);
		copyBtn.setOnClickListener(copyBtnClickListener);
		
		Button cancelBtn = (Button) findViewById(R.id.delete_cancel_btn);
		cancelBtn.setText(R.string.cancel);
		cancelBtn.setOnClickListener(cancelBtnClickListener);
		
		adapter = new SlideAdapter(this);
		gridview = (GridView) findViewById(R.id.notelist);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(GridViewListener);
		
		updateState();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		mData.beforeStatusSDcard = MenuHelper.hasStorage(false);
		return mData;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Utils.setDefaultView(this, DioMemo_Application.ACTIVITY_SLIDESELECTPAGE);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		for (Bitmap bmp : mThumbs.values())
			bmp.recycle();
		mThumbs.clear();
	}
	
	/**
	 * Title tells what a tap does now; Copy is enabled only outside paste mode with a tick set.
	 */
	private void updateState()
	{
		boolean bTicked = false;
		for (boolean val : mData.CheckBoxFlagArray)
			bTicked |= val;
		
		copyBtn.setEnabled(!mData.PASTEMODE && bTicked);
		titleText.setText(mData.PASTEMODE ? R.string.paste_slide_msg : R.string.select_slide_msg);
	}
	
	/**
	 * Puts fresh clones of the clip after slide pos, so pasting twice gives distinct slides.
	 */
	private void pasteAfter(int pos)
	{
		int nIdx = pos + 1;
		for (DioSlide slide : mData.slideClip)
			noteInfo.mSlide.add(nIdx++, (DioSlide) slide.clone());
		
		mData.PASTEMODE = false;
		mData.CheckBoxFlagArray = new boolean[noteInfo.mSlide.size()];
		noteInfo.setModifyState(true);
		
		adapter.notifyDataSetChanged();
		updateState();
	}
	
	public AdapterView.OnItemClickListener GridViewListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			if (mData.PASTEMODE)
				pasteAfter(pos);
			else
			{
				setResult(RESULT_OK, getIntent().putExtra(EXTRA_SLIDE_INDEX, pos));
				finish();
			}
		}
	};
	
	private OnClickListener tickClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			int pos = (Integer) v.getTag();
			mData.CheckBoxFlagArray[pos] = !mData.CheckBoxFlagArray[pos];
			v.setSelected(mData.CheckBoxFlagArray[pos]);
			updateState();
		}
	};
	
	private OnClickListener copyBtnClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			mData.slideClip.clear();
			for (int i = 0; i < mData.CheckBoxFlagArray.length; i++)
			{
				if (mData.CheckBoxFlagArray[i])
					mData.slideClip.add((DioSlide) noteInfo.mSlide.get(i).clone());
			}
			
			mData.CheckBoxFlagArray = new boolean[noteInfo.mSlide.size()];
			mData.PASTEMODE = true;
			
			adapter.notifyDataSetChanged();
			updateState();
		}
	};
	
	/**
	 * Leaves paste mode, or the page when not pasting.
	 */
	private OnClickListener cancelBtnClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if (mData.PASTEMODE)
			{
				mData.PASTEMODE = false;
				updateState();
			}
			else
			{
				finish();
			}
		}
	};
	
	/**
	 * SlideEditPage.SlideSelectPageAdapter is an inner class bound to that page's private tick
	 * array and canvas, so this page draws its items itself through the same draw engine call.
	 */
	private class SlideAdapter extends ArrayAdapter<DioSlide>
	{
		public SlideAdapter(Context context)
		{
			super(context, 0, noteInfo.mSlide);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.slidelist_item, null);
			
			ImageView tick = (ImageView) v.findViewById(R.id.filelist_item_checkbox);
			tick.setTag(position);
			tick.setSelected(mData.CheckBoxFlagArray[position]);
			tick.setOnClickListener(tickClickListener);
			
			DioSlide slide = getItem(position);
			Bitmap bmp = mThumbs.get(slide);
			if (bmp == null)
			{
				mTempCanvas.setSlideInfo(slide);
				bmp = drawEngine.getThumbImage(ITEM_WIDTH, ITEM_HEIGHT);
				mThumbs.put(slide, bmp);
			}
			((ImageView) v.findViewById(R.id.item_thumb)).setImageBitmap(bmp);
			
			return v;
		}
	}
}
