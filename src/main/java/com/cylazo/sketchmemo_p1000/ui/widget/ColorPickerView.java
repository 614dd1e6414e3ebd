/*
 * Draws an interactive HSV colour picker: a hue/saturation disc with a value slider either beside
 * it or below it, laid out to the view's size. mHSV holds the current colour and mCoord holds the
 * marker positions derived from it. setInitialColor and setInitialValue seed mHSV;
 * initHSVColorPicker builds the geometry, bitmap and shaders on layout; initHSV1Palette turns mHSV
 * into marker positions, and onDraw paints from that state. Touch and trackball input update mHSV
 * and mCoord together, repaint the slider gradient when hue or saturation changes, and report each
 * new colour to the OnColorChangedListener.
 */
package com.cylazo.sketchmemo_p1000.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cylazo.sketchmemo_p1000.R;

public class ColorPickerView extends View {
    
	private boolean isLandMode = true;
	final private float PI = (float) Math.PI;
	/**
	 * Display density, used to turn the dp sizes below into pixels.
	 */
	private final float scale = getResources().getDisplayMetrics().density; 

	private int mOriginalColor = 0x00000000;
	private OnColorChangedListener mListener;

	private Paint  mOvalHueSat;
	private Paint  mPosMarker;
	private Bitmap mVerSliderBM;
	private Canvas mVerSliderCv;
	private Bitmap mVerSliderBar;
	private Bitmap mVerSliderBarNormal;
	private Bitmap mVerSliderBarFocused;

	/**
	 * Default sizes for a 214.67 dp disc; they are replaced by initHSVColorPicker on the first
	 * changed layout.
	 */
	private int PALETTE_RADIUS = (int) (214.67f * scale / 2);
	private int PALETTE_CENTER_X = PALETTE_RADIUS;
	private int PALETTE_CENTER_Y = PALETTE_RADIUS;
	private int SLIDER_POS_GAPX = (int) (49.33 * scale);
	private int SLIDER_POS_GAPY = (int) (20.67 * scale);
	private final int SLIDER_THICKNESS = (int) (45.33f * scale);
	private int SLIDER_WIDTH    = SLIDER_THICKNESS;
	private int SLIDER_HEIGHT   = PALETTE_RADIUS * 2;
	private int PALETTE_WIDTH   = (PALETTE_RADIUS * 2) + SLIDER_POS_GAPX + SLIDER_WIDTH;
	private int PALETTE_HEIGHT  = (PALETTE_RADIUS * 2);
	private int PALETTE_POS_X = 0;
	private int PALETTE_POS_Y = 0;
	private int SLIDER_POS_X = (PALETTE_RADIUS * 2) + SLIDER_POS_GAPX;
	private int SLIDER_POS_Y = PALETTE_POS_Y;

	private	float[] mHSV = new float[3];
	/**
	 * [0] and [1] are the disc marker's offset from the disc centre in pixels, with y pointing
	 * down; [2] is the slider thumb's offset from the slider start, where 0 means value 1.
	 */
	private	int[] mCoord = new int[3];
	private	int[] mSpectrumColorsRev;
	/**
	 * Set on ACTION_DOWN; it decides which control the following move events change.
	 */
	private	int mTracking = TRACKED_NONE;
	private static final int OutlineColor = 0xFFA6A6A6;
	/**
	 * 0 is the disc and 1 is the slider; only a touch down sets it, and trackball moves are routed
	 * by it.
	 */
	private int mFocusedControl = -1;

	final static private int TRACKED_NONE = -1;
	final static private int TRACK_HS_PALETTE = 30;
	final static private int TRACK_VER_VALUE_SLIDER = 31;   

	public interface OnColorChangedListener {
		void colorChanged (int color);
	}

	private Rect mVerSliderRect = new Rect();

	// Constructors
	public ColorPickerView(Context context) {
		super(context);
		mVerSliderBar = BitmapFactory.decodeResource(getResources(), R.drawable.color_slide_bar_nor);
		mVerSliderBarNormal = BitmapFactory.decodeResource(getResources(), R.drawable.color_slide_bar_nor);
		mVerSliderBarFocused = BitmapFactory.decodeResource(getResources(), R.drawable.color_slide_bar_sel);
	}
	
	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mVerSliderBar = BitmapFactory.decodeResource(getResources(), R.drawable.color_slide_bar_nor);
		mVerSliderBarNormal = BitmapFactory.decodeResource(getResources(), R.drawable.color_slide_bar_nor);
		mVerSliderBarFocused = BitmapFactory.decodeResource(getResources(), R.drawable.color_slide_bar_sel);
	}

	/**
	 * Rebuilds the markers and redraws into mVerSliderCv, so this relies on a layout having
	 * already created that canvas.
	 */
	public void setInitialColor( int color ) {
		mOriginalColor = color;
		Color.colorToHSV(color, mHSV);
		initHSV1Palette();
		invalidate();
	}

	/**
	 * Stores the colour and listener only; the markers are derived when the next changed layout
	 * calls initHSVColorPicker.
	 */
	public void setInitialValue(int color, OnColorChangedListener listener) {
		mOriginalColor = color;
		mListener = listener;
		Color.colorToHSV(color, mHSV);
	}


	private void initColorPicker ( int width, int height ) {
		initHSVColorPicker(width, height);
	}

	private void initHSVColorPicker( int width, int height ) {
		// Example at scale 1 with a 600x400 view and a 30 px thumb: SLIDER_HEIGHT is 370, the
		// radius is 185, PALETTE_WIDTH is 370+49+45=464, the origin is (68,15) and the slider
		// starts at x=419.
		if ( width > height ) { // ver slider on right side
			SLIDER_HEIGHT = height - mVerSliderBar.getHeight();
			SLIDER_WIDTH = SLIDER_THICKNESS;
			PALETTE_RADIUS = SLIDER_HEIGHT / 2;
			PALETTE_WIDTH = (PALETTE_RADIUS * 2) + SLIDER_POS_GAPX + SLIDER_WIDTH;
			PALETTE_HEIGHT = (PALETTE_RADIUS * 2);
			PALETTE_POS_X = (width - PALETTE_WIDTH)>>1;
			PALETTE_POS_Y = (height - PALETTE_HEIGHT)>>1;
			SLIDER_POS_X = PALETTE_WIDTH - SLIDER_WIDTH;
			SLIDER_POS_Y = 0;
			isLandMode = true;
		} else {				// ver slider on bottom
			// The slider becomes horizontal. Its thickness is the vertical slider's width, and
			// SLIDER_WIDTH becomes the view width minus the thumb width.
			SLIDER_HEIGHT = SLIDER_THICKNESS;
			SLIDER_WIDTH = width - mVerSliderBar.getWidth();

			PALETTE_RADIUS = SLIDER_WIDTH / 2;
			PALETTE_WIDTH = (PALETTE_RADIUS * 2);
			PALETTE_HEIGHT  = (PALETTE_RADIUS * 2) + SLIDER_POS_GAPY + SLIDER_HEIGHT;
			PALETTE_POS_X = (width - PALETTE_WIDTH)>>1;
			// Aligns the block to the bottom of the view. It leaves room for half of the thumb's
			// height that extends past the slider's thickness.
			PALETTE_POS_Y = (height - PALETTE_HEIGHT) - ((mVerSliderBar.getHeight()-SLIDER_HEIGHT)/2);
			SLIDER_POS_X = 0;
			SLIDER_POS_Y = PALETTE_HEIGHT-SLIDER_HEIGHT;
			isLandMode = false;
		}
		PALETTE_CENTER_X = PALETTE_RADIUS;
		PALETTE_CENTER_Y = PALETTE_RADIUS;

		// For colours whose three RGB channels are equal, saturation is forced to 0, so the marker
		// sits at the disc centre; a colour picked since then keeps its saturation.
		if (isGray(getColor())) {
			mHSV[1] = 0;
		}

		if (isLandMode) {
			// The hit rectangle is in view coordinates and extends half a thumb past each end, so
			// the thumb can still be grabbed at value 0 or 1.
			mVerSliderRect.set(PALETTE_POS_X + SLIDER_POS_X,
							   PALETTE_POS_Y + SLIDER_POS_Y - (mVerSliderBar.getHeight()/2),
							   PALETTE_POS_X + SLIDER_POS_X + (SLIDER_WIDTH),
							   PALETTE_POS_Y + SLIDER_POS_Y + (SLIDER_HEIGHT) + (mVerSliderBar.getHeight()/2));
		} else {
			mVerSliderRect.set(PALETTE_POS_X + SLIDER_POS_X - (mVerSliderBar.getWidth()/2),
							   PALETTE_POS_Y + SLIDER_POS_Y,
							   PALETTE_POS_X + SLIDER_POS_X + (SLIDER_WIDTH) + (mVerSliderBar.getWidth()/2),
							   PALETTE_POS_Y + SLIDER_POS_Y + (SLIDER_HEIGHT));
		}



		// The hues run in reverse order (red, magenta, blue and so on) to match initHSV1Palette's
		// angle of 2π minus the hue. Yellow, at hue 60, lands at 300°, which is sweep fraction
		// 5/6, where this array also places yellow.
		mSpectrumColorsRev = new int[] {
				0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
				0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
		};

		// The slider gradient is kept in its own bitmap and canvas so setVerValSlider can repaint
		// it without reallocating.
		mVerSliderBM = Bitmap.createBitmap(SLIDER_WIDTH, SLIDER_HEIGHT, Bitmap.Config.RGB_565);
		mVerSliderCv = new Canvas(mVerSliderBM);
		
		// The shaders are centred at 0,0 because drawHSV1Palette translates to the disc centre.
		// SCREEN blending with a white-to-black radial gives white at the centre and the pure hue
		// at the rim, matching saturation = distance / radius.
		Shader mShaderOvalHueSat = new SweepGradient(0, 0, mSpectrumColorsRev, null);
		Shader mShaderOvalValAlpha = new RadialGradient(0, 0, PALETTE_CENTER_X, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader mShaderOval = new ComposeShader(mShaderOvalHueSat, mShaderOvalValAlpha, PorterDuff.Mode.SCREEN);

		mOvalHueSat = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOvalHueSat.setShader(mShaderOval);
		mOvalHueSat.setStyle(Paint.Style.FILL);
		mOvalHueSat.setDither(true);

		mPosMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPosMarker.setStyle(Paint.Style.STROKE);
		mPosMarker.setStrokeWidth(2);

		initHSV1Palette();
	}

	private void initHSV1Palette() {
		setVerValSlider();

		// 57.295776 converts degrees to radians. For hue 90 the angle is 3π/2, giving cos 0 and
		// sin -1, so the marker sits straight above the centre. Saturation scales the distance
		// from the centre.
		float angle = (2 * PI) - (mHSV[0]/57.295776f);
		float radius = mHSV[1] * (PALETTE_RADIUS);

		mCoord[0] = (int) (radius * Math.cos(angle));
		mCoord[1] = (int) (radius * Math.sin(angle));
		
		if (isLandMode) {
			// Value 1 maps to offset 0 and value 0 to the full length; with SLIDER_HEIGHT 370, a
			// value of 0.5 gives 185.
			mCoord[2] = SLIDER_HEIGHT - (int)(mHSV[2] * (SLIDER_HEIGHT));
		} else {
			mCoord[2] = SLIDER_WIDTH - (int)(mHSV[2] * (SLIDER_WIDTH));
		}
	}
	
	private void setVerValSlider () {
		// The gradient runs from the current hue and saturation at full value down to black. It
		// has to be redrawn whenever hue or saturation changes.
		float[] valToWhite = {mHSV[0], mHSV[1], 1};
		int col = Color.HSVToColor(valToWhite);
		int[] hsvWhite2Black = {col, Color.BLACK};

		GradientDrawable gradDraw;
		if (isLandMode) {
			gradDraw = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, hsvWhite2Black);
		}
		else {
			gradDraw = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hsvWhite2Black);
		}
		gradDraw.setDither(true);
		// 10000 is the maximum drawable level, so the whole gradient is drawn.
		gradDraw.setLevel(10000);
		gradDraw.setBounds(0, 0, SLIDER_WIDTH, SLIDER_HEIGHT);
		gradDraw.draw(mVerSliderCv);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// HSV Color Picker Functions
	///////////////////////////////////////////////////////////////////////////////////////////////////

	private void drawHSV1Palette( Canvas canvas ) {
		// Translations stack: first the disc is drawn around its centre, then the centre shift is
		// undone and the slider is drawn from its origin inside the same block.
		canvas.save();
		canvas.translate(PALETTE_POS_X, PALETTE_POS_Y);			// Position - 2D palette
		canvas.translate(PALETTE_CENTER_X, PALETTE_CENTER_Y);	// Center - 2D palette
		canvas.drawOval(	new RectF( -PALETTE_RADIUS, -PALETTE_RADIUS, PALETTE_RADIUS, PALETTE_RADIUS), mOvalHueSat);
		// The outline and then the marker are painted over the filled disc, so they stay visible.
		hilightFocusedOvalPalette(canvas);
		mark2DPalette(canvas, mCoord[0], mCoord[1]);
		canvas.translate(-PALETTE_CENTER_X, -PALETTE_CENTER_Y);		// Center - 2D palette
		canvas.translate(SLIDER_POS_X, SLIDER_POS_Y);			// Position - ver slider
		canvas.drawBitmap(mVerSliderBM, 0, 0, null);
		hilightFocusedVerSlider(canvas);
		markVerSlider(canvas, mCoord[2]);
		canvas.restore();
	}

	/**
	 * A black circle of radius 5 around a white circle of radius 3 keeps the marker visible on
	 * both light and dark areas.
	 */
	private void mark2DPalette(Canvas canvas, int markerPosX, int markerPosY) {
		mPosMarker.setColor(Color.BLACK);
		canvas.drawOval(	new RectF(	markerPosX - 5,
										markerPosY - 5,
										markerPosX + 5,
										markerPosY + 5), mPosMarker);
		mPosMarker.setColor(Color.WHITE);
		canvas.drawOval(	new RectF(	markerPosX - 3,
										markerPosY - 3,
										markerPosX + 3,
										markerPosY + 3), mPosMarker);
	}

	private void markVerSlider(Canvas canvas, int markerPos) {
		mPosMarker.setColor(Color.BLACK);
		final int nBarWidth = mVerSliderBar.getWidth();
		final int nBarHeight = mVerSliderBar.getHeight();

		if (isLandMode) {
			// Centres the thumb bitmap across the slider's thickness and on the marker position
			// along its length.
			canvas.drawBitmap(mVerSliderBar, (SLIDER_WIDTH-nBarWidth)/2, markerPos - (nBarHeight/2), null);			
		} else {
			canvas.drawBitmap(mVerSliderBar, markerPos - (nBarWidth/2), (SLIDER_HEIGHT-nBarHeight)/2, null);
		}
	}

	private void hilightFocusedOvalPalette( Canvas canvas ) {
		mPosMarker.setColor(OutlineColor);
		canvas.drawOval(new RectF(-PALETTE_RADIUS, -PALETTE_RADIUS, PALETTE_RADIUS, PALETTE_RADIUS), mPosMarker);
	}

	private void hilightFocusedVerSlider( Canvas canvas ) {
		mPosMarker.setColor(OutlineColor);
		canvas.drawRect(new Rect(0, 0, SLIDER_WIDTH, SLIDER_HEIGHT), mPosMarker);
	}

	/**
	 * Alpha is ignored; only the red, green and blue bytes are compared.
	 */
	public static boolean isGray (int color) {
		int[] rgb = {(color>>16) & 0xFF,
					 (color>>8) & 0xFF,
					 (color) & 0xFF};
		return isGray(rgb);
	}

	public static boolean isGray (int [] rgb) {
		boolean isGray = true;
		if (rgb[1] != rgb[0] || rgb[2] != rgb[0]) {
			isGray = false;
		}
		return isGray;
	}

	private int round (double x) {
		return (int) Math.round(x);
	}

	private float pin(float n, float max) {
		if (n < 0) {
			n = 0;
		} else if (n > max) {
			n = max;
		}
		return n;
	}

	private float pinToUnit (float n) {
		if (n < 0) {
			n = 0;
		} else if (n > 1) {
			n = 1;
		}
		return n;
	}

	/**
	 * Interpolates linearly and rounds, for example ave(0, 255, 0.5) = 0 + round(127.5) = 128.
	 */
	private int ave(int s, int d, float p) {
		return s + round(p * (d - s));
	}

	/**
	 * Example: unit 0.25 with 7 colours gives p=1.5, so i=1 and the fraction is 0.5. Halfway
	 * between magenta and blue this gives red = 255 + round(-127.5) = 128, so 0xFF8000FF, which is
	 * hue 270.
	 */
	private int interpColor(int colors[], float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;

		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);

		return Color.argb(a, r, g, b);
	}

	
	/**
	 * Moves the marker by jump pixels along each axis according to the sign of the motion. The
	 * result is clamped to the square and then to the circle, and hue and saturation are derived
	 * the same way as for touch.
	 */
	private void changeHSPalette( float x, float y, int jump ) {
		int nChgJumpX = 0, nChgJumpY = 0;

		// jog trackball moved cursor(+) or moving to reverse direction(-)
		if (x < 0)         { nChgJumpX = -jump;} 
		else if (x > 0)    { nChgJumpX = jump;}
		if (y < 0)         { nChgJumpY = -jump;} 
		else if (y > 0)    { nChgJumpY = jump;}

		mCoord[0] += nChgJumpX;
		mCoord[1] += nChgJumpY;
		if ( mCoord[0] < -PALETTE_RADIUS )     { mCoord[0] = -PALETTE_RADIUS;}
		else if ( mCoord[0] > PALETTE_RADIUS ) { mCoord[0] = PALETTE_RADIUS;}
		if ( mCoord[1] < -PALETTE_RADIUS )     { mCoord[1] = -PALETTE_RADIUS;}
		else if ( mCoord[1] > PALETTE_RADIUS ) { mCoord[1] = PALETTE_RADIUS;}

		float radius = (float) Math.sqrt((mCoord[0] * mCoord[0] + mCoord[1] * mCoord[1]));
		// A square corner can lie outside the disc: (185,185) is 261.6 from the centre. It is cut
		// to 185 along the same angle by the re-projection below.
		if (radius > PALETTE_RADIUS) {radius = PALETTE_RADIUS;}
		float angle = (float)Math.atan2(mCoord[1], mCoord[0]);

		float unit = angle/(2*PI);
		if (unit < 0) { unit += 1; }
		mCoord[0] = round(radius * Math.cos(angle) );
		mCoord[1] = round(radius * Math.sin(angle) );

		int c = interpColor(mSpectrumColorsRev, unit);
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		mHSV[0] = hsv[0];
		mHSV[1] = radius/(PALETTE_RADIUS);

		// The listener has to have been set through setInitialValue before any input arrives.
		mListener.colorChanged(Color.HSVToColor(mHSV));
		setVerValSlider();

		invalidate();
	}

	private void changeSlider(int slider, boolean increase, int jump) { // slider: focused slider
		int iChgJump = 0;

		if (increase) { iChgJump = jump;}
		else    	  { iChgJump = -jump;}

		// Each step changes value by jump/256; a jump of 3 adds about 0.0117, and the result is
		// then clamped to [0,1].
		mHSV[2] +=  (float)iChgJump/256;
		mHSV[2] = pinToUnit(mHSV[2]);

		if (isLandMode) {
			mCoord[2] = SLIDER_HEIGHT - (int)(mHSV[2] * (SLIDER_HEIGHT));			
		} else {
			mCoord[2] = SLIDER_WIDTH  - (int)(mHSV[2] * (SLIDER_WIDTH));
		}

		mListener.colorChanged(Color.HSVToColor(mHSV));
		invalidate();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface Functions  
	///////////////////////////////////////////////////////////////////////////////////////////////////

	public int getColor() {
		// HSVToColor with no alpha returns a fully opaque colour.
		return Color.HSVToColor(mHSV);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Every changed layout rebuilds the geometry, bitmap and shaders, but mHSV is kept, so the
		// colour survives.
		if (changed) {		// This happens on screen orientation change too
			initColorPicker(right - left, bottom - top);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		drawHSV1Palette(canvas);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// ** Touch Event Handler  
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		// pin x,y for slider
		final int xPinned2Slider = (int)pin(round(x - PALETTE_POS_X), SLIDER_WIDTH);
		final int yPinned2Slider = (int)pin(round(y - PALETTE_POS_Y), SLIDER_HEIGHT);

		// x,y for 2D palette (circle)
		final float xPalette = x - PALETTE_POS_X - PALETTE_CENTER_X; // relative to the parent(this)'s position, and the center of circle
		final float yPalette = y - PALETTE_POS_Y - PALETTE_CENTER_Y;
		float radius;
		boolean inOvalPalette = true;
		{	// circle check for 2d palette
			radius = (float) Math.sqrt( xPalette * xPalette + yPalette * yPalette );
			if (radius <= PALETTE_RADIUS) {
				inOvalPalette = true;
			} else {
				inOvalPalette = false;
			}
		}

		boolean inVerSlider = false;
		{	// x,y for slider
			inVerSlider = mVerSliderRect.contains(round(x), round(y));
		}

		// Clamping happens after the inside-disc test, so dragging past the rim keeps the marker
		// on the rim.
		if (radius > PALETTE_RADIUS) {
			radius = PALETTE_RADIUS;
		}

		switch ( event.getAction() ) {
		// The disc is tested first. Touching it resets value to 1, so a new hue pick starts at
		// full brightness.
		case MotionEvent.ACTION_DOWN:
			mTracking = TRACKED_NONE;

			if(inOvalPalette) {
				mTracking = TRACK_HS_PALETTE;
				mFocusedControl = 0;
				mCoord[2] = 0;
				mHSV[2] = 1f;
				invalidate();
			}
			else if (inVerSlider) {
				mTracking = TRACK_VER_VALUE_SLIDER;
				mFocusedControl = 1;
				// The focused thumb bitmap stays in place until ACTION_UP restores the normal one.
				mVerSliderBar = mVerSliderBarFocused;
			}
			// The dialog's scroll view must not take a drag that picks a colour.
			if (mTracking != TRACKED_NONE)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;

		// Move events leave the switch and reach the same update code as the down event, so both
		// the first touch and drags apply a colour.
		case MotionEvent.ACTION_MOVE:	
			break;

		case MotionEvent.ACTION_UP:
			// Re-derives all markers from mHSV, so the thumb snaps to the position the final
			// colour implies.
			mVerSliderBar = mVerSliderBarNormal;

			initHSV1Palette();
			invalidate();
			return true;	// For up action, skip the OnColorChangedListener notification

		// Other actions return early and leave mTracking unchanged.
		default:
			return true;
		}


		if (mTracking == TRACK_HS_PALETTE) {	// HS Palette
			{   //initial check for x,y
				// Example: xPalette 0 and yPalette -50 give an angle of -π/2, so the unit is 0.75.
				// That is halfway from green to yellow, 0xFF80FF00, which is hue 90 and matches
				// initHSV1Palette.
				float angle = (float)Math.atan2(yPalette, xPalette);

				// need to turn angle [-PI ... PI] into unit [0....1]
				float unit = angle/(2*PI);
				if (unit < 0) { unit += 1; }

				mCoord[0] = round(radius * Math.cos(angle) );
				mCoord[1] = round(radius * Math.sin(angle) );

				int c = interpColor(mSpectrumColorsRev, unit);
				float[] hsv = new float[3];
				Color.colorToHSV(c, hsv);

				mHSV[0] = hsv[0];
				mHSV[1] = radius/(PALETTE_RADIUS);

				mListener.colorChanged(Color.HSVToColor(mHSV));
				setVerValSlider();

				invalidate();
			}
		} else if (mTracking == TRACK_VER_VALUE_SLIDER) { // Value Slider
			int nY = 0, nSliderLength = 0;
			if (isLandMode) {
				nY = yPinned2Slider;
				nSliderLength = SLIDER_HEIGHT;
			} else {
				nY = xPinned2Slider;
				nSliderLength = SLIDER_WIDTH;
			}

			// The value and listener are updated only when the pinned position actually changes,
			// which avoids repeated notifications.
			if( mCoord[2] != nY ) {
				mCoord[2] = nY;
				// Value 1 sits at the slider start; nY of 92 on a 370 px slider gives about 0.751.
				float value = 1 - ((float)nY/(nSliderLength));
				mHSV[2] = value;

				mListener.colorChanged(Color.HSVToColor(mHSV));
				invalidate();
			}
		} 

		return true;

	}


	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		// Batched trackball samples become a larger step; with no history the step is 1.
		final int jump = event.getHistorySize() + 1;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			if ( mFocusedControl == 0 ) { // hue/sat
				changeHSPalette(x, y, jump);
			} else if ( mFocusedControl == 1 ) { // value, ver slider
				// Trolling up or left raises value, because value 1 sits at the top or left end of
				// the slider.
				if (isLandMode) {
					if (y < 0) {
						changeSlider(mFocusedControl, true, jump);
					} else if (y > 0) {
						changeSlider(mFocusedControl, false, jump);
					}
				} else {
					if (x < 0) {
						changeSlider(mFocusedControl, true, jump);
					} else if (x > 0) {
						changeSlider(mFocusedControl, false, jump);
					}
				}
			}
			break;

		default :
			break;
		}
		return true;
	}

}
