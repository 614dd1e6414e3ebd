/*
 * Keeps one process-wide set of sketch settings: pen, text, eraser and fill defaults, hit and
 * touch tolerances, pen type and debug flag. It also holds the canvas and screen rectangles,
 * panning and zoom that AbstractStage reads for its sizes and coordinate conversions. The only
 * instance comes from getInstance, and every value is a plain mutable field set without validation
 * or synchronization.
 */
package com.cylazo.dionote.engine;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * 스케치에 필요한 각종 설정값
 */
public class Setting {
	/**
	 * Values for penType; the initial value is PEN_TYPE_BLUR.
	 */
	public static final int PEN_TYPE_NORMAL=0;
	public static final int PEN_TYPE_BLUR=1;
	public static final int PEN_TYPE_EMBOSS=2;
	
	/**
	 * The holder class is loaded on the first getInstance call, and the JVM guarantees INSTANCE is
	 * built once.
	 */
	private static class SettingHolder {
		private static final Setting INSTANCE = new Setting(); 
	}
	
	public static Setting getInstance() {
		return SettingHolder.INSTANCE ;
	}
	
	private final int DEFAULT_STROKE_WIDTH=3; // 스트로크의 크기
	private final int DEFAULT_STROKE_COLOR=Color.BLACK; // 스트로크의 컬러
	private final int DEFAULT_TEXT_SIZE=9; // 텍스트의 크기
	private final int DEFAULT_TEXT_COLOR=Color.BLACK; // 텍스트의 색상
	private final int DEFAULT_ERASE_WIDTH=15; // 지우개의 크기
	private final int DEFAULT_FILL_WIDTH=5; // 채우기의 크기
	private final int DEFAULT_FILL_COLOR=Color.RED; // 채우기의 컬러
	
	/**
	 * 캔버스의 기본 크기
	 */
	private final int DEFAULT_CANVAS_WIDTH=10;
	/**
	 * A 10×10 canvas is used until setCanvasRect is called, as AbstractStage.setStageSize does.
	 */
	private final int DEFAULT_CANVAS_HEIGHT=10;
	
	/**
	 * Hit Tolerance
	 * <p>
	 * 특정 Sprite가 선택되었을때의 예민도를 결정
	 */
	private final int DEFAULT_HIT_TOLERANCE=0;
	private final int DEFAULT_TOUCH_TOLERANCE=0;
	private final int DEFAULT_SELECTED_HIT_TOLERANCE=0;
	private final int DEFAULT_TOUCH_BOX_SIZE=3;
	private final boolean DEFAULT_DEBUG_MODE=false;
	
	private int strokeWidth = DEFAULT_STROKE_WIDTH;
	private int strokeColor=DEFAULT_STROKE_COLOR;
	private int textSize = DEFAULT_TEXT_SIZE; // 텍스트의 크기
	private int textColor=DEFAULT_TEXT_COLOR; // 텍스트의 색상
	private int eraseWidth=DEFAULT_ERASE_WIDTH;
	private int fillWidth=DEFAULT_FILL_WIDTH;
	private int fillColor=DEFAULT_FILL_COLOR; // 채우기의 컬러
	
	private int hitTolerance=DEFAULT_HIT_TOLERANCE;
	private int selectedHitTolerance=DEFAULT_SELECTED_HIT_TOLERANCE;
	private int touchTolerance=DEFAULT_TOUCH_TOLERANCE;
	private int touchBoxSize=DEFAULT_TOUCH_BOX_SIZE;
	private int penType=PEN_TYPE_BLUR;
	
	private boolean isDebugMode=DEFAULT_DEBUG_MODE;
	
	public boolean isDebugMode() {
		return isDebugMode;
	}

	public int getTouchBoxSize() {
		return touchBoxSize;
	}

	public void setTouchBoxSize(int touchBoxSize) {
		this.touchBoxSize = touchBoxSize;
	}

	public void setDebugMode(boolean isDebugMode){
		this.isDebugMode=isDebugMode;
	}
	
	public int getTouchTolerance() {
		return touchTolerance;
	}

	public void setTouchTolerance(int touchTolerance) {
		this.touchTolerance = touchTolerance;
	}

	public int getSelectedHitTolerance(){
		return selectedHitTolerance;
	}
	
	public void setSelectedHitTolerance(int selectedHitTolerance){
		this.selectedHitTolerance = selectedHitTolerance;
	}
	
	
	public int getHitTolerance() {
		return hitTolerance;
	}

	public void setHitTolerance(int hitTolerance) {
		this.hitTolerance = hitTolerance;
	}

	/**
	 * getCanvasRect returns this object itself and setCanvasRect stores the caller's Rect, so
	 * changes on either side are shared.
	 */
	private Rect canvasRect=new Rect(0,0,DEFAULT_CANVAS_WIDTH,DEFAULT_CANVAS_HEIGHT);
	/**
	 * Null until setScreenRect is called; getScreenWidth and getScreenHeight throw
	 * NullPointerException before that.
	 */
	private Rect screenRect;
	
	/**
	 * Copied on both get and set, unlike the rects.
	 */
	private Point panningPosition=new Point(0,0); // Panning
	/**
	 * Read by AbstractStage.getPannedPoint and kept apart from the stage's own scaleRate.
	 */
	private float zoomFactor=1; // ZoomIn/ZoomOut
	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private Setting(){
	}
	
	public int getCanvasHeight() {
		return canvasRect.height();
	}

	public Rect getCanvasRect() {
		return canvasRect;
	}

	public int getCanvasWidth() {
		return canvasRect.width();
	}

	public int getScreenHeight() {
		return screenRect.height();
	}

	public Rect getScreenRect (){
		return screenRect;
	}
	
	public int getScreenWidth() {
		return screenRect.width();
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public int getTextColor() {
		return textColor;
	}
	
	public int getTextSize() {
		return textSize;
	}
	
	public int getEraseWidth() {
		return eraseWidth;
	}
	
	public int getFillColor() {
		return fillColor;
	}
	
	public int getFillWidth() {
		return fillWidth;
	}
	
	public Point getPanningPosition() {
		return new Point(panningPosition);
	}

	public float getZoomFactor() {
		return zoomFactor;
	}

	public void setCanvasRect(Rect canvasRect) {
		this.canvasRect = canvasRect;
	}

	public void setScreenRect(Rect screenRect) {
		this.screenRect = screenRect;
	}
	
	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	public void setEraseWidth(int eraseWidth) {
		this.eraseWidth=eraseWidth;
	}
	
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}
	
	public void setFillWidth(int fillWidth) {
		this.fillWidth = fillWidth;
	}
	
	public void setPanningPosition(Point panningPosition) {
		this.panningPosition = new Point(panningPosition);
	}

	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	public void setPenType(int PenType){
		this.penType=PenType;
	}
	
	public int getPenType(){
		return this.penType;
	}
}
