/*
 * Shows one slide of the currently loaded note for viewing, with zoom and slide stepping. onCreate
 * takes the slide index from the launching intent, or from data retained across a configuration
 * change, and wires the zoom bar, the zoom buttons and the next/previous buttons. The canvas
 * layout callback applies the scale once the view has a size. Zoom is a 0–9 progress value shared
 * by the seek bar, the buttons, the title and the retained data; the scale is (progress+1)/5 times
 * the canvas's initial scale. When the scaled slide fits inside the screen rect, panning and the
 * thumbnail strip are turned off; otherwise both are shown.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylazo.sketchmemo_p1000.DioMemo_Application;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;
import com.cylazo.sketchmemo_p1000.ui.widget.ThumbCanvasView;
import com.cylazo.sketchmemo_p1000.util.DioDrawEngine;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.Utils;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Preview extends Activity {
	private ImageButton mBtnNext;
	private ImageButton mBtnPrevious;
	private ImageButton mBtnZoomIn;
	private ImageButton mBtnZoomOut;
	private SeekBar zoomRatioBar;
	private TextView LeftTitle;
	private CanvasView mMainCanvas;
	private ThumbCanvasView mThumbCanvas;
	private LinearLayout mThumbLayout;
	private DioDrawEngine drawEngine = DioDrawEngine.getInstance();
	private DioSlide mCurSlide;
	private FileInfo mFileInfo;
	/**
	 * Default progress 4 gives (4+1)/5 = 1.0 times the initial scale, shown as 100% in the title.
	 */
	private int mCurSlideIndex, mProgress = 4;
	private String filename = null;
	private String DATE_FORMAT;
	/**
	 * While true, onProgressChanged skips the title and fit logic. That logic needs mThumbLayout
	 * and mThumbCanvas, which are only looked up near the end of onCreate.
	 */
	private boolean mIsInitRatioBar = true;
	/**
	 * Set only when restoring from retained data; consumed once by the first OnLayout call.
	 */
	private boolean bRotate = false;
	private boolean bFromPreview = false;
	/**
	 * Carried through PreviewSaveData only; nothing else in this class reads it.
	 */
	private float mOldScale; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Non-null only when a previous instance returned PreviewSaveData, for example after
        // rotation.
        PreviewSaveData data = (PreviewSaveData)getLastNonConfigurationInstance();
        mIsInitRatioBar = true;
        
        Intent intent = getIntent();
        mCurSlideIndex = intent.getIntExtra("SlideId", 0);
        filename = intent.getStringExtra("DioNoteFileName");
        bFromPreview = intent.getBooleanExtra("isFromPreview", false);
        mProgress = 4;
        
        // Only the file header is read. A missing file prints the trace and keeps the FileInfo
        // object; with no file name, mFileInfo stays null and the title shows the current time.
        if(filename != null) {
            mFileInfo = new FileInfo(filename);
            try {
            	DioNoteFileHandler.ReadFileHeader(mFileInfo);
            } catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        }
    	
        // Retained slide index and zoom take precedence over the intent extras.
        if(data != null){
        	mCurSlideIndex = data.slideIdx;
        	mProgress = data.progress;
        	bRotate = true;
        	mOldScale = data.oldScale;
        }
                
        // An index outside the loaded slide list (for example, no slides loaded) returns to the
        // note list before any layout is set.
        try {
            mCurSlide = DioNoteInfo.getInstance().mSlide.get(mCurSlideIndex);
        } catch (IndexOutOfBoundsException e) {
        	startActivity(new Intent(this, NoteList.class));
        	finish();
        	return;
        }
        setContentView(R.layout.preview);
        
        LeftTitle = (TextView)findViewById(R.id.left_title_text);
    	mMainCanvas = (CanvasView)findViewById(R.id.preview_main);
    	mMainCanvas.setLayoutListener(canvasLayoutListener);
    	// The draw engine is a shared singleton, so it must be pointed at this canvas; onResume
    	// repeats this.
    	drawEngine.setCurrnetview(mMainCanvas);
    	mMainCanvas.SetMode(CanvasView.CANVAS_MODE.PANNING_MODE);
    	mMainCanvas.setScaleable(true);
    	mMainCanvas.setFileInfo(mFileInfo);
    	
    	zoomRatioBar = (SeekBar)findViewById(R.id.zoomRatioBar);
    	zoomRatioBar.setOnSeekBarChangeListener(zoomRatioChangeListener);
    	zoomRatioBar.setProgress(mProgress);
    	
        mBtnZoomIn = (ImageButton)findViewById(R.id.zoomIn);
    	mBtnZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click only moves the bar; the bar's listener performs the rescale. The
				// button disables itself on reaching 9.
				if(mProgress < 9) {
					mProgress++;
					zoomRatioBar.setProgress(mProgress);
					if(mProgress == 9)
						mBtnZoomIn.setEnabled(false);
					else
						mBtnZoomIn.setEnabled(true);
					
					mBtnZoomOut.setEnabled(true);
				} else {
					mBtnZoomIn.setEnabled(false);
				}
			}
    	});
    	
    	
    	mBtnZoomOut = (ImageButton)findViewById(R.id.zoomOut);
    	mBtnZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of zoom-in, stopping at 0.
				if(mProgress > 0) {
					mProgress--;
					zoomRatioBar.setProgress(mProgress);
					if(mProgress == 0)
						mBtnZoomOut.setEnabled(false);
					else
						mBtnZoomOut.setEnabled(true);
					
					mBtnZoomIn.setEnabled(true);
				} else {
					mBtnZoomOut.setEnabled(false);
				}
			}
    	});
    	
    	mBtnNext = (ImageButton)findViewById(R.id.nextSlide);
    	mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doNextSlide();
			}
    	});
    	
    	mBtnPrevious = (ImageButton)findViewById(R.id.previousSlide);
    	mBtnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPreviousSlide();
			}
    	});
    	
    	mThumbLayout = (LinearLayout)findViewById(R.id.thumbLayout);
    	mThumbCanvas = (ThumbCanvasView)findViewById(R.id.preview_thumbview);
    	 
    	// From here on, progress changes also refresh the title and the fit/pan mode.
    	mIsInitRatioBar = false;
    	DATE_FORMAT = getString(R.string.date_format2);
	}
	SeekBar.OnSeekBarChangeListener zoomRatioChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Until OnLayout attaches a slide, changes are ignored entirely, including mProgress.
			if(mMainCanvas.getSlideInfo() == null)
	    		return;

			mProgress = progress;
            // Example: progress 9 gives 10/5 = 2× the initial scale; progress 0 gives 0.2×.
            float scale = ((float)(mProgress+1) / 5f) * mMainCanvas.getInitScale();
            mMainCanvas.setScale(scale);

            if(!mIsInitRatioBar){
            	setTitleString(); 
        		Rect screenRect = drawEngine.getScreenRect();
        		// An origin-anchored rect the size of the scaled slide, tested for containment in
        		// the engine's screen rect.
        		Rect canvasRect = new Rect();
        		canvasRect.right = canvasRect.left + (int)(mCurSlide.GetWidth() * scale);
        		canvasRect.bottom = canvasRect.top + (int)(mCurSlide.GetHeight() * scale);
        		// Fits: no panning, thumbnail selection reset, strip hidden. Otherwise panning is
        		// enabled and the thumbnail is redrawn for the new scale.
        		if(screenRect.contains(canvasRect)) {
        			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.MODE_NONE);
    				mThumbCanvas.setSelPosition(0, 0);
    				mThumbLayout.setVisibility(LinearLayout.GONE);
        		} else if(!screenRect.contains(canvasRect)) {
        			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.PANNING_MODE);
    				mThumbLayout.setVisibility(LinearLayout.VISIBLE);
    				mMainCanvas.thumbUpdate(mThumbCanvas);
        		}
        	}
            
            // Keeps both buttons consistent when the user drags the bar directly rather than
            // clicking.
            if(mProgress <= 0)
            	mBtnZoomOut.setEnabled(false);
            else
            	mBtnZoomOut.setEnabled(true);
            
            if(mProgress >= 9)
            	mBtnZoomIn.setEnabled(false);
            else
            	mBtnZoomIn.setEnabled(true);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {	
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	
	  /**
	   * Runs on every canvas layout, so the slide, thumbnail link and scale are reapplied after
	   * each layout pass.
	   */
	  private CanvasView.onLayoutListener canvasLayoutListener = new CanvasView.onLayoutListener() {

		@Override
		public void OnLayout(boolean changed, int l, int t, int r, int b) {
			mMainCanvas.setSlideInfo(mCurSlide);
			mMainCanvas.setThumbCanvas(mThumbCanvas);
			mMainCanvas.isFromPreview = true;
			// One-time path after restore: re-applies the retained zoom and disables whichever
			// button sits at the limit. The common path below then applies the same scale again.
			if(bRotate) {
				zoomRatioBar.setProgress(mProgress);
	            float scale = ((float)(mProgress+1) / 5f) * mMainCanvas.getInitScale();
	            mMainCanvas.setScale(scale);
	            bRotate = false;
	            
	            if(mProgress >= 9)
	            	mBtnZoomIn.setEnabled(false);
	            else if(mProgress <= 0)
	            	mBtnZoomOut.setEnabled(false);
			}
    		// SeekBar notifies listeners only when the value changes, so the scale is also set
    		// explicitly here.
    		zoomRatioBar.setProgress(mProgress);
            float scale = ((float)(mProgress+1) / 5f) * mMainCanvas.getInitScale();
            mMainCanvas.setScale(scale);
            
            Rect screenRect = drawEngine.getScreenRect();
    		Rect canvasRect = new Rect();
    		canvasRect.right = canvasRect.left + (int)(mCurSlide.GetWidth() * scale);
    		canvasRect.bottom = canvasRect.top + (int)(mCurSlide.GetHeight() * scale);
    		if(screenRect.contains(canvasRect)) {
    			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.MODE_NONE);
				mThumbCanvas.setSelPosition(0, 0);
				mThumbLayout.setVisibility(LinearLayout.GONE);
    		} else if(!screenRect.contains(canvasRect)) {
    			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.PANNING_MODE);
				mThumbLayout.setVisibility(LinearLayout.VISIBLE);
				mMainCanvas.thumbUpdate(mThumbCanvas);
    		}
		}
	  };

    @Override
    public Object onRetainNonConfigurationInstance(){
    	// Lets the next instance reopen on the same slide and zoom.
    	PreviewSaveData save_data = new PreviewSaveData();
    	save_data.slideIdx = mCurSlideIndex;
    	save_data.progress = mProgress;
    	save_data.oldScale = mOldScale;
    	
    	return save_data;
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}
    
	@Override
	protected void onPause() {
		super.onPause(); 
		// Releases the background image whenever the screen leaves the foreground.
		mMainCanvas.recycleBgImage();
	}
	
    @Override
    protected void onResume() { 
    	super.onResume();

    	Utils.setDefaultView(this, DioMemo_Application.ACTIVITY_PREVIEW);
    	drawEngine.setCurrnetview(mMainCanvas);
        setTitleString();
    	setSlideMoveBtn();
    }
    
    /**
     *  Internal Data Release
     */
    public void release() {
		// Only on a real finish. A configuration-change destroy keeps state because it is handed
		// over through PreviewSaveData.
		if(isFinishing()) {
   			mBtnZoomIn = null;
   			mBtnZoomOut = null;
   			LeftTitle = null;
   			filename = null;
   			
   			zoomRatioBar = null;
   			
   			if(mMainCanvas != null) {
   				mMainCanvas.recycleBgImage();
   			}
   			mMainCanvas = null;
   			
   			if(mFileInfo != null) {
	   			mFileInfo.release();
	       		mFileInfo = null;
   			}
       		mCurSlide = null;

		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
    
    public void setTitleString() {
		// Title is "date (position/total), zoom%". Example: index 1 of 5 slides at progress 4
		// gives "date (2/5), 100%".
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		String dateStr;
		// Uses the file's last-modified time when a file header was read, otherwise the current
		// time.
		if(mFileInfo != null) {
			Date date = new Date(mFileInfo.lastModify);
			dateStr = formatter.format(date);
		} else {
			Date date = new Date(Calendar.getInstance().getTimeInMillis());
			dateStr = formatter.format(date);
		}
		
		
		LeftTitle.setText(new StringBuilder(dateStr).append(" ").append("(").append(mCurSlideIndex+1).append("/").append(DioNoteInfo.getInstance().mSlide.size()).append(")")
			.append(",")
			.append(" ").append((int)(((float)(mProgress+1) / 5f) * 100f)).append("%").toString());
	}
    
    public void doNextSlide() {
		// Stays on the last slide; no wrap-around.
		if(mCurSlideIndex < DioNoteInfo.getInstance().mSlide.size()-1) {
			mCurSlideIndex++;
			changeSlide();
			setSlideMoveBtn();
		}
	}
    
    public void doPreviousSlide() {
		if(mCurSlideIndex > 0) {
			mCurSlideIndex--;
			changeSlide();
			setSlideMoveBtn();
		}
	}
    
    public void setSlideMoveBtn() {
		// Next is disabled on the last slide and previous on index 0, so a single-slide note
		// disables both.
		if(mCurSlideIndex+1 == DioNoteInfo.getInstance().mSlide.size())
			mBtnNext.setEnabled(false);
		else
			mBtnNext.setEnabled(true);
		
		
		if(mCurSlideIndex-1 == -1)
			mBtnPrevious.setEnabled(false);
		else
			mBtnPrevious.setEnabled(true);
	}
    
    public void changeSlide() {
		// Switches slides while keeping the current zoom. The scale is set directly because
		// setProgress with an unchanged value fires no callback.
		mCurSlide = DioNoteInfo.getInstance().mSlide.get(mCurSlideIndex);
		mMainCanvas.setSlideInfo(mCurSlide);
		float scale = ((float)(mProgress+1) / 5f) * mMainCanvas.getInitScale();
        mMainCanvas.setScale(scale);
		zoomRatioBar.setProgress(mProgress);
		
		setTitleString();
		mMainCanvas.setThumbCanvas(mThumbCanvas);
	}
	
    
    /**
     * Stores a boolean extra on the launching intent and returns it as an OK result.
     */
    private void throwIntent(String msg, boolean trueOrFalse){
		Intent throwIntent = getIntent();
		throwIntent.putExtra(msg, trueOrFalse);
		setResult(RESULT_OK, throwIntent);
	}
	
	/**
	 * Holder for state passed from onRetainNonConfigurationInstance to the next onCreate.
	 */
	public class PreviewSaveData {
		
    	public int slideIdx;
    	public int progress;
    	public float oldScale;
    }
	
	@Override
	public boolean onSearchRequested() {
		return true;
	}
}
