/*
 * The editor. It edits the note held in DioNoteInfo.getInstance(): with the extra "filename" the
 * caller has already read that file into it, without it a new note with one slide of the default
 * size is started. The shared DioDrawEngine draws the current slide on the CanvasView; the options
 * menu picks the engine mode, undoes and redoes, changes pen and text settings, moves between
 * slides and saves, and opens the other screens: a picked picture or a captured map becomes the
 * slide's picture, the preview, slide delete and slide list screens work on the same note.
 * ZoomSeekBar reports steps 4..9 to progressChanged, giving 1.0x to 2.0x the canvas's initial
 * scale as Preview computes it.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cylazo.sketchmemo_p1000.DioMemo_Application;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.CanvasView;
import com.cylazo.sketchmemo_p1000.ui.widget.ColorPickerView;
import com.cylazo.sketchmemo_p1000.ui.widget.ZoomSeekBar;
import com.cylazo.sketchmemo_p1000.util.DioDrawEngine;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.SketchmemoSearchProvider;
import com.cylazo.sketchmemo_p1000.util.Utils;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;
import com.cylazo.sketchmemo_p1000.util.data.InkMemoSaveData;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;
import com.cylazo.sketchmemo_p1000.util.data.SlideOptionData;
import com.cylazo.smartmemo.engine.modes.ModeContext;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class InkMemo extends Activity
{
	static final int MENU_PEN = Menu.FIRST;
	static final int MENU_ERASER = Menu.FIRST + 1;
	static final int MENU_TEXT = Menu.FIRST + 2;
	static final int MENU_SELECT = Menu.FIRST + 3;
	static final int MENU_DELETE = Menu.FIRST + 4;
	static final int MENU_UNDO = Menu.FIRST + 5;
	static final int MENU_REDO = Menu.FIRST + 6;
	static final int MENU_PEN_SETTING = Menu.FIRST + 7;
	static final int MENU_TEXT_SETTING = Menu.FIRST + 8;
	static final int MENU_NEW_SLIDE = Menu.FIRST + 9;
	static final int MENU_PREVIOUS_SLIDE = Menu.FIRST + 10;
	static final int MENU_NEXT_SLIDE = Menu.FIRST + 11;
	static final int MENU_SAVE = Menu.FIRST + 12;
	/**
	 * Picture and map ids double as their request codes (the slide screens have their own).
	 */
	static final int MENU_INSERT_PICTURE = Menu.FIRST + 13;
	static final int MENU_PREVIEW = Menu.FIRST + 14;
	static final int MENU_DELETE_SLIDES = Menu.FIRST + 15;
	static final int MENU_SLIDE_LIST = Menu.FIRST + 16;
	static final int MENU_MAP = Menu.FIRST + 17;
	static final int MENU_PAN = Menu.FIRST + 18;
	/**
	 * Titles in the order of the MENU_ ids.
	 */
	private static final int[] MENU_LABELS = { R.string.pen, R.string.eraser, R.string.text, R.string.select,
		R.string.delete_objects, R.string.undo, R.string.redo, R.string.pen_settings, R.string.text_settings,
		R.string.new_slide, R.string.previous_slide, R.string.next_slide, R.string.save, R.string.insert_picture,
		R.string.preview, R.string.delete_slides, R.string.slide_list, R.string.map, R.string.pan };
	/**
	 * Label i belongs to CanvasView's text attribute flag 1 << i.
	 */
	private static final int[] ATTRIBUTE_LABELS = { R.string.bold, R.string.italic, R.string.underline, R.string.strikethrough };
	private static final Layout.Alignment[] ALIGNMENTS = { Layout.Alignment.ALIGN_NORMAL,
		Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_OPPOSITE };
	private static final int[] ALIGNMENT_LABELS = { R.string.align_left, R.string.align_center, R.string.align_right };

	/**
	 * Zoom step 4..9; ZoomSeekBar reads it while the layout inflates.
	 */
	public int mProgress = 4;
	private CanvasView mCanvas;
	private ZoomSeekBar mZoomBar;
	private DioDrawEngine drawEngine = DioDrawEngine.getInstance();
	private DioNoteInfo mNote = DioNoteInfo.getInstance();
	/**
	 * The file the note was read from or last saved to; null for a note never saved.
	 */
	private FileInfo mFileInfo;
	private int mCurSlideIndex;
	private int mDpi;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		InkMemoSaveData data = (InkMemoSaveData) getLastNonConfigurationInstance();
		String filename = getIntent().getStringExtra("filename");
		mDpi = getResources().getDisplayMetrics().densityDpi;

		if (data != null) {
			filename = data.currFileName;
			mCurSlideIndex = data.curSlideIndex;
		} else if (filename == null) {
			mNote.clear();
			mNote.mSlide.add(new DioSlide(mNote.getDefaultWidth(), mNote.getDefaultHeight()));
			// With the options cleared the save dialog offers the numbered default name.
			new SlideOptionData(this).clearData();
		}
		if (filename != null) {
			mFileInfo = new FileInfo(filename);
			try {
				DioNoteFileHandler.ReadFileHeader(mFileInfo, false);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (data == null)
				new SlideOptionData(this, mFileInfo);
		}

		drawEngine.initialEngine(this);
		setContentView(R.layout.inkmemo);
		mCanvas = (CanvasView) findViewById(R.id.inkmemo_canvas);
		mZoomBar = (ZoomSeekBar) findViewById(R.id.inkmemo_zoom);
		drawEngine.setCurrnetview(mCanvas);
		mCanvas.setDeviceDPI(mDpi);
		mCanvas.setFileInfo(mFileInfo);
		mCanvas.setScaleable(true);
		mCanvas.SetMode(data != null ? data.curMode : CanvasView.CANVAS_MODE.DRAWING_MODE);
		if (data != null) {
			mCanvas.setTextAttribute(data.mTextAttribute, true);
			mCanvas.setTextAlignment(data.mTextAlignment);
		}
		// The slide is placed once the canvas has its size, as in Preview.
		mCanvas.setLayoutListener(new CanvasView.onLayoutListener() {
			public void OnLayout(boolean changed, int left, int top, int right, int bottom) {
				showSlide(mCurSlideIndex);
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		InkMemoSaveData data = new InkMemoSaveData();
		data.currFileName = mFileInfo != null ? mFileInfo.fileName : null;
		data.curSlideIndex = mCurSlideIndex;
		data.curMode = mCanvas.GetMode();
		data.mTextAttribute = mCanvas.getTextAttribute();
		data.mTextAlignment = mCanvas.getTextBoxAlignment();
		return data;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mCanvas.recycleBgImage();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utils.setDefaultView(this, DioMemo_Application.ACTIVITY_INKMEMO);
		// Other screens point the shared engine at their own canvas.
		drawEngine.setCurrnetview(mCanvas);
		mCanvas.setSlideInfoOnResume(mNote.mSlide.get(mCurSlideIndex));
	}

	public void progressChanged(int progress)
	{
		mProgress = progress;
		mCanvas.setScale(((float) (progress + 1) / 5f) * mCanvas.getInitScale());
		mZoomBar.checkAndSetPoint();
		mZoomBar.invalidate();
	}

	private void showSlide(int index)
	{
		mCurSlideIndex = index;
		mCanvas.setSlideInfo(mNote.mSlide.get(index));
		// setSlideInfo resets the canvas rect to the unscaled slide.
		progressChanged(mProgress);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		for (int i = 0; i < MENU_LABELS.length; i++)
			menu.add(0, Menu.FIRST + i, i, MENU_LABELS[i]);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(MENU_UNDO).setEnabled(drawEngine.isUndoable());
		menu.findItem(MENU_REDO).setEnabled(drawEngine.isRedoable());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case MENU_PEN:
				mCanvas.SetMode(CanvasView.CANVAS_MODE.DRAWING_MODE);
				break;
			case MENU_ERASER:
				mCanvas.SetMode(CanvasView.CANVAS_MODE.DELETE_MODE);
				break;
			case MENU_TEXT:
				mCanvas.SetMode(CanvasView.CANVAS_MODE.TEXT_MODE);
				break;
			case MENU_PAN:
				mCanvas.SetMode(CanvasView.CANVAS_MODE.PANNING_MODE);
				break;
			case MENU_SELECT:
			case MENU_DELETE:
				// The canvas passes touches on and leaves the engine's mode to us.
				mCanvas.SetMode(CanvasView.CANVAS_MODE.SELECT_MODE);
				drawEngine.setMode(item.getItemId() == MENU_SELECT ? ModeContext.SELECT_MODE : ModeContext.DELETE_MODE);
				break;
			case MENU_UNDO:
				drawEngine.undo();
				break;
			case MENU_REDO:
				drawEngine.redo();
				break;
			case MENU_PEN_SETTING:
			case MENU_TEXT_SETTING:
				showSettingDialog(item.getItemId() == MENU_TEXT_SETTING);
				break;
			case MENU_NEW_SLIDE:
				mNote.mSlide.add(mCurSlideIndex + 1, new DioSlide(mNote.getDefaultWidth(), mNote.getDefaultHeight()));
				showSlide(mCurSlideIndex + 1);
				break;
			case MENU_PREVIOUS_SLIDE:
				if (mCurSlideIndex > 0)
					showSlide(mCurSlideIndex - 1);
				break;
			case MENU_NEXT_SLIDE:
				if (mCurSlideIndex < mNote.mSlide.size() - 1)
					showSlide(mCurSlideIndex + 1);
				break;
			case MENU_SAVE:
				showSaveDialog();
				break;
			case MENU_INSERT_PICTURE:
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), MENU_INSERT_PICTURE);
				break;
			case MENU_PREVIEW:
				startActivity(new Intent(this, Preview.class).putExtra("SlideId", mCurSlideIndex)
					.putExtra("DioNoteFileName", mFileInfo != null ? mFileInfo.fileName : null)
					.putExtra("isFromPreview", false));
				break;
			case MENU_DELETE_SLIDES:
				startActivityForResult(noteIntent(SlideEditPage.class), SlideEditPage.REQUEST_CODE_EDIT_PAGE);
				break;
			case MENU_SLIDE_LIST:
				startActivityForResult(noteIntent(SlideSelectPage.class), SlideSelectPage.REQUEST_CODE_SELECT_PAGE);
				break;
			case MENU_MAP:
				// The map keeps the editor's orientation; its capture is clipped to the slide's size.
				startActivityForResult(new Intent(this, DioMapview.class)
					.putExtra("SCREEN_ROTATE_INFO", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					.putExtra("CANVAS_SIZE_WIDTH", mCanvas.getSlideInfo().GetWidth())
					.putExtra("CANVAS_SIZE_HEIGHT", mCanvas.getSlideInfo().GetHeight()), MENU_MAP);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The slide screens read the note's own pictures through the file it was read from, if any.
	 */
	private Intent noteIntent(Class<?> screen)
	{
		Intent intent = new Intent(this, screen);
		if (mFileInfo != null)
			intent.putExtra("filename", mFileInfo.fileName);
		return intent;
	}

	/**
	 * The slide screens may have deleted or pasted slides (whatever their result) and pointed the
	 * shared engine at their own canvas: the current slide is shown again where it now is, else the
	 * one at its place or the last; a note left without slides gets a new one as a new note does.
	 * A picked picture or a captured map (a file URI under "5001") becomes the slide's picture.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		drawEngine.setCurrnetview(mCanvas);
		if (requestCode == SlideEditPage.REQUEST_CODE_EDIT_PAGE || requestCode == SlideSelectPage.REQUEST_CODE_SELECT_PAGE) {
			if (mNote.mSlide.isEmpty())
				mNote.mSlide.add(new DioSlide(mNote.getDefaultWidth(), mNote.getDefaultHeight()));
			int index = mNote.mSlide.indexOf(mCanvas.getSlideInfo());
			if (requestCode == SlideSelectPage.REQUEST_CODE_SELECT_PAGE && resultCode == RESULT_OK)
				index = data.getIntExtra(SlideSelectPage.EXTRA_SLIDE_INDEX, index);
			showSlide(index >= 0 ? index : Math.min(mCurSlideIndex, mNote.mSlide.size() - 1));
		} else if (resultCode == RESULT_OK && data != null) {
			String uri = requestCode == MENU_MAP ? data.getStringExtra("5001")
				: data.getData() != null ? data.getData().toString() : null;
			if (uri != null) {
				int type = DioSlide.mediaType.TYPE_IMAGE.ordinal();
				mCanvas.getSlideInfo().mMediaObjects[type] = new MediaObject(type, uri);
				mCanvas.updateBackground();
			}
		}
	}

	/**
	 * Colour and pen width, or colour, size in points, attributes and alignment of text; the
	 * colours and sizes are also stored under the keys initialEngine loads.
	 */
	private void showSettingDialog(final boolean bText)
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ColorPickerView picker = new ColorPickerView(this);
		picker.setInitialValue(bText ? drawEngine.getTextColor() : drawEngine.getStrokeColor(),
			new ColorPickerView.OnColorChangedListener() {
				public void colorChanged(int color) {
				}
			});
		layout.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 300));
		final SeekBar size = new SeekBar(this);
		size.setMax(bText ? 40 : 30);
		size.setProgress(bText ? drawEngine.getTextSize() : drawEngine.getStrokeWidth());
		layout.addView(size);
		final CheckBox[] attributes = new CheckBox[ATTRIBUTE_LABELS.length];
		final RadioGroup alignment = new RadioGroup(this);
		if (bText) {
			for (int i = 0; i < attributes.length; i++) {
				attributes[i] = new CheckBox(this);
				attributes[i].setText(ATTRIBUTE_LABELS[i]);
				attributes[i].setChecked((mCanvas.getTextAttribute() & (1 << i)) != 0);
				layout.addView(attributes[i]);
			}
			for (int i = 0; i < ALIGNMENTS.length; i++) {
				RadioButton button = new RadioButton(this);
				button.setId(i + 1);
				button.setText(ALIGNMENT_LABELS[i]);
				alignment.addView(button);
			}
			alignment.check(Arrays.asList(ALIGNMENTS).indexOf(mCanvas.getTextBoxAlignment()) + 1);
			layout.addView(alignment);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		new AlertDialog.Builder(this).setTitle(bText ? R.string.text_settings : R.string.pen_settings)
			.setView(scroll)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int color = picker.getColor();
					int width = Math.max(1, size.getProgress());
					if (bText) {
						mCanvas.setTextColor(color);
						mCanvas.setTextSize(width);
						for (int i = 0; i < attributes.length; i++)
							mCanvas.setTextAttribute(1 << i, attributes[i].isChecked());
						mCanvas.setTextAlignment(ALIGNMENTS[alignment.getCheckedRadioButtonId() - 1]);
					} else {
						drawEngine.setStrokeColor(color);
						drawEngine.setStrokeWidth(width);
					}
					getSharedPreferences("DioNoteCanvasSize", MODE_PRIVATE).edit()
						.putInt(bText ? DioNoteSetting.TEXT_COLOR : DioNoteSetting.STROKE_COLOR, color)
						.putInt(bText ? DioNoteSetting.TEXT_SIZE : DioNoteSetting.STROKE_WIDTH, width)
						.commit();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void showSaveDialog()
	{
		SlideOptionData option = new SlideOptionData(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setText(option.getFileName());
		layout.addView(name);
		final EditText tags = new EditText(this);
		tags.setHint(R.string.tags);
		tags.setText(option.getTagInfoString());
		layout.addView(tags);
		new AlertDialog.Builder(this).setTitle(R.string.save)
			.setView(layout)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					save(name.getText().toString().trim(), tags.getText().toString());
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * Writes the note as name.dnt (replacing the file it came from), then brings its search row and
	 * the stored media object count up to date.
	 */
	private void save(String name, String tags)
	{
		// An open text box becomes a sprite first.
		if (mCanvas.isShowTextBox())
			drawEngine.deSelectSprite();
		mNote.mTag.clear();
		for (String tag : tags.split(",")) {
			if (tag.trim().length() > 0)
				mNote.mTag.add(tag.trim());
		}
		DioSlide slide = mNote.mSlide.get(mCurSlideIndex);
		Bitmap thumbnail = drawEngine.getThumbImage(slide.GetWidth() / 4, slide.GetHeight() / 4);
		FileInfo saved = name.length() == 0 ? null
			: DioNoteFileHandler.SaveFile(this, mDpi, mFileInfo, mNote, thumbnail, name + ".dnt");
		thumbnail.recycle();
		if (saved == null) {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mFileInfo != null && !mFileInfo.fileName.equals(saved.fileName))
			getContentResolver().delete(SketchmemoSearchProvider.CONTENT_URI, mFileInfo.fileName, null);
		mFileInfo = saved;
		mNote.mFileName = saved.fileName;
		mCanvas.setFileInfo(saved);
		new SlideOptionData(this, saved);

		ContentValues values = new ContentValues();
		values.put(SketchmemoSearchProvider.KEY_FILENAME, saved.fileName);
		values.put(SketchmemoSearchProvider.KEY_MODIFIED,
			new SimpleDateFormat(getString(R.string.date_format3)).format(new Date(saved.lastModify)));
		values.put(SketchmemoSearchProvider.KEY_TAG, saved.Tag);
		if (getContentResolver().update(SketchmemoSearchProvider.CONTENT_URI, values, saved.fileName, null) == 0)
			getContentResolver().insert(SketchmemoSearchProvider.CONTENT_URI, values);

		getSharedPreferences(DioNoteSetting.FILE_COUNT_PREFERENCE, MODE_PRIVATE).edit()
			.putInt(DioNoteSetting.MEDIA_FILE_COUNT_KEY, MediaObject.getObjectCount()).commit();
	}
}
