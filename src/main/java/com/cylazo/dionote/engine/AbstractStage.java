/*
 * Holds a page of sprites, two full-canvas ARGB bitmaps called the fixed and fluid layers, and one
 * shared Canvas that each render call points at whichever layer it draws. Editing methods change
 * sprites in place. When history is wanted, they push an ISpriteCommand onto the undo stack and
 * clear the redo stack, and undo and redo move one command between the two stacks. Deleting only
 * hides a sprite, so it stays in listOfSprites and a command can bring it back; that is why most
 * queries filter on visibility. Subclasses supply area and whole-layer rendering, and canvas sizes
 * come from the Setting singleton.
 */
package com.cylazo.dionote.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.Editable;
import android.text.Layout;

import com.cylazo.dionote.engine.modes.AbstractModeContext;
import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.ImageSprite;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;
import com.cylazo.dionote.engine.sprites.commands.ISpriteCommand;
import com.cylazo.dionote.engine.sprites.commands.SpriteCreateCommand;
import com.cylazo.dionote.engine.sprites.commands.SpriteDestroyCommand;
import com.cylazo.dionote.engine.sprites.commands.SpriteMoveCommand;
import com.cylazo.dionote.engine.sprites.commands.SpriteResizeCommand;
import com.cylazo.dionote.engine.sprites.commands.SpritesCreateCommand;
import com.cylazo.dionote.engine.sprites.commands.SpritesDestroyCommand;
import com.cylazo.dionote.engine.sprites.commands.TextSpriteModifyCommand;

import java.util.ArrayList;
import java.util.Stack;

public abstract class AbstractStage {

	/**
	 * Shared by every render method, each of which calls setBitmap first, so after any render it
	 * still targets the last layer drawn.
	 */
	public Canvas renderer; // 렌더링을 담당한다.
	protected Stack<ISpriteCommand> listOfUndos; // Undo를 담당
	protected Stack<ISpriteCommand> listOfRedos; // Redo를 담당
	/**
	 * Also holds hidden sprites: visibility, not membership, marks a sprite as deleted.
	 */
	protected ArrayList<AbstractSprite> listOfSprites; // SpriteList
	protected Bitmap fixedStroke;
	protected Bitmap fluidStroke;
	/**
	 * Stored already divided by scaleRate, as setPanning does.
	 */
	protected Point panningPosition; // Panning
	protected float scaleRate= 1; // ZoomIn/ZoomOut
	public AbstractModeContext context;

	public Stack<ISpriteCommand> getUndoList() {
		return listOfUndos;
	}

	public Stack<ISpriteCommand> getRedoList() {
		return listOfRedos;
	}

	/**
	 * Wipes both layers to transparent, then swaps the sprite list and both stacks while the
	 * context is switched off, switching it back on afterwards. Both bitmaps and context must be
	 * non-null here.
	 */
	public void setData(ArrayList<AbstractSprite> _listOfSprites,
			Stack<ISpriteCommand> undos, Stack<ISpriteCommand> redos) {

		this.getFixedStroke().eraseColor(Color.TRANSPARENT);
		this.getFluidStroke().eraseColor(Color.TRANSPARENT);

		context.onActivate(false);

		this.listOfSprites = _listOfSprites;
		this.listOfUndos = undos;
		this.listOfRedos = redos;

		context.onActivate(true);
	}

	/**
	 * Sprite 추가
	 * @param _sprite
	 * @param moveOffset
	 * @param isAddHistory
	 */
	public void addSprite(AbstractSprite _sprite, Point moveOffset,
			boolean isAddHistory) {
		// The sprite is added first and then shifted by moveOffset, so the recorded create command
		// refers to the moved sprite.
		listOfSprites.add(_sprite);
		_sprite.moveBy(moveOffset);

		// Any new history entry drops the redo chain, as in every editing method below.
		if (isAddHistory) {
			this.listOfUndos.push(new SpriteCreateCommand(_sprite, this));
			this.listOfRedos.clear();
		}
	}

	/**
	 * 현재 위치에 존재하는 Sprite를 지운다.
	 * @param positionOfScreen
	 * @return
	 */
	public ArrayList<AbstractSprite> deleteFromPosition(Point positionOfScreen) {

		// Each hit sprite gets its own SpriteDestroyCommand, so erasing three overlapping sprites
		// at one point takes three undos to bring all of them back.
		ArrayList<AbstractSprite> hitObjects = getHits(positionOfScreen, true); // Exact Hit
		for (AbstractSprite each : hitObjects) {
			each.setVisible(false);
			this.listOfUndos.push(new SpriteDestroyCommand(each, this)); // 실행취소 및 재실행
			this.listOfRedos.clear();
		}
		return hitObjects;
	}

	/**
	 * 해당 영역에 영향을 끼친 Sprite를 지운다.
	 * @param region
	 * @return
	 */
	public ArrayList<AbstractSprite> deleteOnRegion(Region region) {

		// All hits are hidden together and recorded as one SpritesDestroyCommand, which is pushed
		// even when nothing was hit.
		ArrayList<AbstractSprite> hitObjects = getHits(region); // region 영역에 hit한 스프라이트를 가져온다.
		for (AbstractSprite each : hitObjects) {
			each.setVisible(false);
		}

		// 실행취소 및 재실행
		listOfUndos.push(new SpritesDestroyCommand(hitObjects, this));
		listOfRedos.clear();

		return hitObjects;
	}

	/**
	 * 선택되어진 Sprite를 지운다.
	 */
	public void deleteSelectedSprites() {
		// The sprites stay selected after being hidden; only visibility changes, and one command
		// covers them all.
		ArrayList<AbstractSprite> selectedStrokes = getSelectedSprites();
		for (AbstractSprite each : selectedStrokes) {
			each.setVisible(false);
		}

		// 실행취소 및 재실행
		this.listOfUndos.push(new SpritesDestroyCommand(selectedStrokes, this));
		this.listOfRedos.clear();
	}

	/**
	 * listOfSprites에 존재하는 해당 Sprite를 보이게 한다.
	 * 
	 * @param sprites
	 */
	public void pasteSprites(ArrayList<AbstractSprite> sprites) {
		// Only makes sprites visible and adds nothing to listOfSprites, so the sprites must
		// already be in that list to be drawn or hit.
		for (AbstractSprite each : sprites) {
			each.setVisible(true);
		}

		// 실행취소 및 재실행
		listOfUndos.push(new SpritesCreateCommand(sprites, this));
		listOfRedos.clear();
	}

	/**
	 * 선택된 Sprite들을 해제
	 */
	public void deselectSprites() {
		for (AbstractSprite each : listOfSprites) {
			each.deselect();
		}
	}

	/**
	 * Recycles both layers, disposes every sprite and then empties and nulls the list and both
	 * stacks, so no other method can run on this stage afterwards. scaleRate goes back to 1.
	 */
	public void dispose() {
		// 인스턴스 해제 및 참조 해제
		if (fixedStroke != null)
			fixedStroke.recycle();
		if (fixedStroke != null)
			fluidStroke.recycle();
		fixedStroke = null;
		fluidStroke = null;

		renderer = null;

		for (AbstractSprite each : listOfSprites) {
			each.dispose();
		}

		listOfSprites.clear();
		listOfUndos.clear();
		listOfRedos.clear();

		listOfSprites = null;
		listOfUndos = null;
		listOfRedos = null;

		context=null;
		panningPosition = null;
		scaleRate=1;
	}

	/**
	 * Frees only the layer bitmaps; sprites and history survive. renderSprite(sprite, useFixed,
	 * clear) returns early while the layers are null.
	 */
	public void recycle(){
		// 인스턴스 해제 및 참조 해제
		if (fixedStroke != null)
			fixedStroke.recycle();
		if (fixedStroke != null)
			fluidStroke.recycle();
		fixedStroke = null;
		fluidStroke = null;
	}

	/**
	 * 현재 캔버스를 초기화 한다.
	 */
	public void fillTransparentColor() {
		// SRC mode overwrites rather than blends, so every pixel of the current target bitmap
		// becomes transparent.
		renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
	}

	/**
	 * 현재 선택된 Sprite의 수를 구한다.
	 * @return
	 */
	public int getCountOfSelectedSprites() {
		// Counts selected sprites whether or not they are visible.
		int count = 0;
		for (AbstractSprite each : listOfSprites) {
			if (each.isSelected()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 계산되어진 오브젝트 수를 구한다. Stroke는 오브젝트가 아님, 계산하지 않음.
	 * 
	 * @return
	 */
	public int getCountOfObjectSprites() {
		// Only visible ImageSprite and TextSprite instances count; strokes and hidden sprites are
		// skipped.
		int count = 0;
		for (AbstractSprite each : listOfSprites) {
			if (!each.isVisible()) {
				continue;
			}

			if (each instanceof ImageSprite || each instanceof TextSprite) {
				count++;
			}
		}
		return count;
	}

	public int getCountOfUndo() {
		return listOfUndos.size();
	}

	public Bitmap getFixedStroke() {
		return this.fixedStroke;
	}

	public Bitmap getFluidStroke() {
		return this.fluidStroke;
	}

	public int getHeight() {
		return Setting.getInstance().getCanvasHeight();
	}

	/**
	 * 
	 * @param positionOfScreen
	 * @param isExact
	 * @return
	 */
	public ArrayList<AbstractSprite> getHits(Point positionOfScreen,
			boolean isExact) {
		// Hidden sprites are tested too; the result keeps the order of listOfSprites.
		ArrayList<AbstractSprite> hits = new ArrayList<AbstractSprite>();
		if (isExact) {
			for (AbstractSprite sprite : listOfSprites) {
				if (sprite.isHitted(positionOfScreen)) {
					hits.add(sprite);
				}
			}
		} else {

			// A 1×1 rect at the touch point, e.g. (5,7) becomes Rect(5,7,6,8), tested with the
			// rect overload of isHitted and flag false.
			Rect approximateBoundary = new Rect(positionOfScreen.x,positionOfScreen.y,positionOfScreen.x+1,positionOfScreen.y+1);
			for (AbstractSprite sprite : listOfSprites) {
				if (sprite.isHitted(approximateBoundary, false)) {
					hits.add(sprite);
				}
			}
		}
		return hits;
	}

	/**
	 * 
	 * @param region
	 * @return
	 */
	public ArrayList<AbstractSprite> getHits(Region region) {

		ArrayList<AbstractSprite> hits = new ArrayList<AbstractSprite>();
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isHitted(region)) {
				hits.add(sprite);
			}
		}

		return hits;

	}
	
	/**
	 * Same rect test as the approximate point hit, but with the flag set to true.
	 */
	public ArrayList<AbstractSprite> getHits(Rect workRect) {

		ArrayList<AbstractSprite> hits = new ArrayList<AbstractSprite>();
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isHitted(workRect,true)) {
				hits.add(sprite);
			}
		}

		return hits;

	}

	/**
	 * ImageSprite를 가져온다.
	 * 
	 * @param includeDeletedSprite
	 *            지워진 Sprite를 포함시킬 것인가 ?
	 * @return
	 */
	public ArrayList<ImageSprite> getImageSprites(boolean includeDeletedSprite) {
		// Passes an ImageSprite when deleted ones are wanted or when it is visible.
		ArrayList<ImageSprite> imageSprites = new ArrayList<ImageSprite>();
		for (AbstractSprite each : listOfSprites) {
			if (each instanceof ImageSprite
					&& ((includeDeletedSprite) || (!includeDeletedSprite && each
							.isVisible()))) {
				imageSprites.add((ImageSprite) each);
			}
		}
		return imageSprites;
	}

	/**
	 * Adds panning divided by the zoom factor, e.g. panning (200,100) at zoom 2 shifts point
	 * (10,10) to (110,60).
	 */
	public Point getPannedPoint(Point p) {
		Point cpy = new Point(p);
		float zoomFactor = Setting.getInstance().getZoomFactor();
		cpy.offset((int) (panningPosition.x / zoomFactor), (int) (panningPosition.y / zoomFactor));
		return cpy;
	}

	public Rect getPannedRect(Rect r) {
		Rect cpy = new Rect(r);
		float zoomFactor = Setting.getInstance().getZoomFactor();
		cpy.set(Math.round(cpy.left * zoomFactor), Math.round(cpy.top * zoomFactor), Math.round(cpy.right * zoomFactor), Math.round(cpy.bottom * zoomFactor));
		cpy.offset(-this.panningPosition.x, -this.panningPosition.y);
		return cpy;
	}

	/**
	 * 팬닝된 위치를 가져온다.
	 * @return
	 */
	public Point getPanning() {
		// Returns a copy, so callers cannot change the stored panning.
		return new Point(this.panningPosition);
	}

	/**
	 * 스프라이트가 차지한 사각 영역을 구한다.
	 * @return 사각형 좌표값
	 */
	public Rect getRectOfSelectedSprite() {
		// Starts from an empty Rect; Rect.union skips empty bounds and replaces an empty receiver,
		// so with nothing selected the result is (0,0,0,0). Hidden selected sprites still count.
		Rect rect = new Rect();
		for (AbstractSprite each : listOfSprites) {
			if (each.isSelected()) {
				rect.union(each.getBounds());
			}
		}
		return rect;
	}

	/**
	 * 스프라아트가 차지한 사각 영역을 구한다.
	 * @return 사각형 좌표값.
	 */
	public Rect getRectOfSprites() {
		// Only visible sprites add to the bounds.
		Rect rect = new Rect();
		for (AbstractSprite each : listOfSprites) {
			if (each.isVisible()) {
				rect.union(each.getBounds());
			}
		}
		return rect;
	}

	/**
	 * 현재 선택된 Sprite를 구한다.
	 * @return
	 */
	public ArrayList<AbstractSprite> getSelectedSprites() {
		ArrayList<AbstractSprite> selected = new ArrayList<AbstractSprite>();
		for (AbstractSprite each : listOfSprites) {
			if (each.isSelected()) {
				selected.add(each);
			}
		}
		return selected;
	}

	/**
	 * Sprite List를 가져온다.
	 * @return
	 */
	public ArrayList<AbstractSprite> getSprites() {
		// Returns the live list, hidden sprites included, so changes made by callers affect the
		// stage.
		return listOfSprites;
	}

	/**
	 * Stroke Sprite를 가져온다.
	 * @param includeDeletedSprites 지워진 Sprite를 포함시킬 것인가 ???
	 * @return
	 */
	public ArrayList<StrokeSprite> getStrokeSprites(boolean includeDeletedSprites) {
		ArrayList<StrokeSprite> result = new ArrayList<StrokeSprite>();
		for (AbstractSprite each : listOfSprites) {
			if (each instanceof StrokeSprite && ((includeDeletedSprites)||(!includeDeletedSprites && each.isVisible()))) {
				result.add((StrokeSprite) each);
			}
		}
		return result;
	}

	/**
	 * Text Sprite를 구한다.
	 * @param includeDeletedSprite 지워진 Sprite를 포함시킬 것인가 ???
	 * @return
	 */
	public ArrayList<TextSprite> getTextSprites(boolean includeDeletedSprite) {
		ArrayList<TextSprite> textSprites = new ArrayList<TextSprite>();
		for (AbstractSprite each : listOfSprites) {
			if ((each instanceof TextSprite) && ((includeDeletedSprite) || (!includeDeletedSprite && each.isVisible()))) {
				textSprites.add((TextSprite) each);
			}
		}
		return textSprites;
	}

	public int getWidth() {
		return Setting.getInstance().getCanvasWidth();
	}

	public boolean isRedoable() {
		return !listOfRedos.isEmpty();
	}

	public boolean isUndoable() {
		return !listOfUndos.isEmpty();
	}

	/**
	 * TextSprite 수정과정에 대한 명령어 등록
	 * @param textSprite 수정된 TextSprite
	 * @param offset
	 * @param width
	 * @param height
	 * @param alignment
	 * @param modifiedText
	 */
	public void modifyTextSprite(TextSprite textSprite, Point offset,
			int width, int height, Layout.Alignment alignment, Editable modifiedText) {

		// Copied into a new Editable before modifyText runs, so the undo command keeps the old
		// text.
		Editable originalText = Editable.Factory.getInstance().newEditable(textSprite.getText());

		// The old size and alignment are read before the change for the same reason.
		int originalWidth = textSprite.getBounds().width();
		int originalHeight = textSprite.getBounds().height();
		Point originalPosition = textSprite.spritePosition;
		Layout.Alignment originalAlignment = textSprite.getLayout().getAlignment(); 


		textSprite.modifyText(modifiedText, offset, width, height, alignment, true);

		// One command records every old and new value, so undo and redo restore text, position,
		// size and alignment together.
		listOfUndos.push(new TextSpriteModifyCommand(textSprite, this, 
				originalText, modifiedText, 
				originalPosition, offset, 
				originalWidth, width, originalHeight, height,
				originalAlignment,alignment));
		listOfRedos.clear();
	}

	/**
	 * Moves without recording history.
	 */
	public void moveSelectedSprites(Point moveOffset){
		for (AbstractSprite eachSprite : listOfSprites) {
			if (eachSprite.isSelected()) {
				eachSprite.moveBy(moveOffset);
			}
		}
	}
	
	/**
	 * sprite를 이동시킨다.
	 * 
	 * @param sprites
	 * @param moveOffset
	 * @param isAddHistory
	 */
	public void moveSprites(ArrayList<AbstractSprite> sprites, Point moveOffset,
			boolean isAddHistory) {

		// The whole list and its offset go into one SpriteMoveCommand.
		for (AbstractSprite each : sprites) {
			each.moveBy(moveOffset);
		}
		if (isAddHistory) {
			this.listOfUndos.push(new SpriteMoveCommand(sprites, this, moveOffset));
			this.listOfRedos.clear();
		}
	}

	/**
	 * 재실행
	 */
	public void redo() {
		// Reapplies the newest undone command and makes it undoable again; does nothing when the
		// redo stack is empty.
		if (isRedoable()) {
			ISpriteCommand redo = this.listOfRedos.pop();
			redo.redo();
			this.listOfUndos.push(redo);
		}
	}

	/**
	 * 설정된 Sprite 이외의 Sprite를 렌더링
	 * 
	 * @param ignoredSprites
	 *            제외할 Sprite
	 * @param useFixed
	 *            Fixed/Fluid 결정
	 * @param clear
	 *            clear를 시킬 것인가 ???
	 */
	public void renderOtherSprites(ArrayList<AbstractSprite> ignoredSprites,
			boolean useFixed, boolean clear) {

		// Works on a copy, so listOfSprites is untouched; removeAll matches sprites by equals.
		ArrayList<AbstractSprite> others = new ArrayList<AbstractSprite>();

		others.addAll(listOfSprites);
		others.removeAll(ignoredSprites);

		renderSprites(others, useFixed, clear);
	}

	/**
	 * 설정된 Area만 렌더링
	 * @param sprite
	 * @param causeArea 새로고침될 영역
	 */
	public abstract void renderSprite(AbstractSprite sprite, Rect causeArea);
	
	/**
	 * 설정된 Sprite를 설정된 Area에 새롭게 Rendering.
	 * @param causeArea
	 */
	public abstract void renderSprites(Rect causeArea);
	
	/**
	 * Fixed와 Fluid 값의 해당 Layer의 Sprite Rendering
	 * @param isFixedLayer Stroke Layer 결정
	 */
	public abstract void renderSprites(boolean isFixedLayer);
	
	/**
	 * Returns early once the layers are freed by dispose or recycle.
	 */
	public void renderSprite(AbstractSprite sprite, boolean useFixed, boolean clear){
		if(this.fixedStroke==null || this.fluidStroke==null){
			return; // Already Disposed
		}
		
		this.renderer.setBitmap(useFixed?this.fixedStroke:this.fluidStroke);
		if(clear){
			this.fillTransparentColor();
		}
		sprite.render(renderer);
		// Invalidates only the sprite's own bounds, even when the layer was cleared.
		context.invalidate(sprite.getBounds());
	}
	
	/**
	 * 전체 영역에 대해서 렌더링.
	 * @param renderer
	 */
	public abstract void preRender(Canvas renderer);
	
	/**
	 * 설정된 Sprite List의 Sprite를 새롭게 렌더링한다.
	 * @param sprites
	 * @param layer
	 * @param clear
	 */
	public void renderSprites(ArrayList<AbstractSprite> sprites, Bitmap layer,boolean clear){
		// Retargets the shared canvas, so the target bitmap must be non-null.
		this.renderer.setBitmap(layer);
		if(clear)
			this.fillTransparentColor();
		
		Rect invalidatedArea=new Rect();
		for(AbstractSprite eachSprite:sprites){
			// Each render call returns the area it drew; the union of these areas becomes the
			// dirty rect.
			invalidatedArea.union(eachSprite.render(renderer));
		}
		
		// A cleared layer lost content everywhere, so the whole view is invalidated rather than
		// just the drawn union.
		if(clear){
			this.context.invalidate();
		} else{
			this.context.invalidate(invalidatedArea);
		}
	}
	
	/**
	 * 설정된 Sprite List를 Fixed 또는 Fluid Layer에 렌더링한다.
	 * @param sprites
	 * @param useFixed
	 * @param clear
	 */
	public void renderSprites(ArrayList<AbstractSprite> sprites, boolean useFixed, boolean clear){
		renderSprites(sprites, useFixed?this.fixedStroke:this.fluidStroke, clear);
	}
	
	/**
	 * 모든 Sprite를 Fixed 또는 Fluid Layer에 렌더링한다.
	 * @param useFixed
	 * @param clear
	 */
	public void renderSprites(boolean useFixed, boolean clear){
		renderSprites(listOfSprites, useFixed, clear);
	}
	
	/**
	 * 해당 Sprite의 크기를 변경한다.
	 * @param sprite
	 * @param resizeTo
	 * @param addHistory
	 */
	public void resizeSprite(AbstractSprite sprite, Rect resizeTo, boolean addHistory){
		// The old bounds are copied before resizing, so the command keeps them even if getBounds
		// returns the sprite's own Rect.
		Rect origin=new Rect(sprite.getBounds());
		sprite.resizeTo(resizeTo);
		
		if(addHistory){
			this.listOfUndos.push(new SpriteResizeCommand(sprite,this,origin, resizeTo));
			this.listOfRedos.clear();
		}
	}
	
	/**
	 * 설정된 좌표에 대해 Sprite를 선택한다.
	 * @param positionOfScreen
	 * @return
	 */
	public ArrayList<AbstractSprite> selectSpriteFromPosition(Point positionOfScreen,boolean isSensitiveMode){
		// True means the exact point test; false means the 1×1 rect test in getHits.
		ArrayList<AbstractSprite> selectedSprites = getHits(positionOfScreen, isSensitiveMode);
		
		for(AbstractSprite each:selectedSprites){
			each.select();
		}
		
		return selectedSprites;
	}

	/**
	 * 해당 영역에 영향을 끼친 Sprite를 선택한다.
	 * @param area
	 */
	public ArrayList<AbstractSprite> selectSpritesFromArea(Rect area){
		// Sprites already selected stay selected, and the return value lists every selected
		// sprite, not only the new hits.
		ArrayList<AbstractSprite> selectedSprites = getHits(area);
		
		for(AbstractSprite each:selectedSprites){
			each.select();
		}
		
		return getSelectedSprites();
	}
	
	/**
	 * Panning값을 설정한다.
	 * @param pan
	 */
	public void setPanning(Point pan) {
		
		// Divides by the current scaleRate, e.g. pan (100,50) at scaleRate 2 is stored as (50,25).
		this.panningPosition=new Point((int)(pan.x/this.scaleRate),(int)(pan.y/this.scaleRate));
	}

	public void setScaleRate(float scaleRate) {
		Point pt=getPanning();
		// Rescales the stored panning by old/new rate and stores it as it is, since it is already
		// divided. For example, (100,50) going from rate 2 to 4 becomes (50,25).
		pt.x=(int) (pt.x*this.scaleRate/scaleRate);
		pt.y=(int) (pt.y*this.scaleRate/scaleRate);
		this.panningPosition=pt;
		this.scaleRate = scaleRate;
	}

	public float getScaleRate() {
		// Rates of zero or below read back as 1.
		return scaleRate<=0?1:scaleRate;
	}

	/**
	 * 현재 Stage Size를 설정한다.
	 * @param w
	 * @param h
	 */
	public void setStageSize(int w, int h) {
		// Needs both layers non-null, since they are recycled before being replaced with new w×h
		// ARGB_8888 bitmaps.
		renderer=new Canvas();
		fixedStroke.recycle();
		fixedStroke=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		fluidStroke.recycle();
		fluidStroke=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		// Setting's canvas rect now matches the layers, so getWidth and getHeight report w and h.
		Setting.getInstance().setCanvasRect(new Rect(0,0,w,h));
		
		renderer.setBitmap(fixedStroke);
		renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		
		renderer.setBitmap(fluidStroke);
		renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

		// Redraws the fixed layer through the subclass after both layers are blank.
		renderSprites(true);
	}

	/**
	 * 실행취소 기능 수행.
	 */
	public void undo() {
		// Reverts the newest command and moves it onto the redo stack; does nothing when the undo
		// stack is empty.
		if (isUndoable()) {
			ISpriteCommand undo = this.listOfUndos.pop();
			undo.undo();
			this.listOfRedos.push(undo);
		}
	}

	/**
	 * Layer sizes come from Setting's canvas width and height, so Setting must already hold the
	 * new rect; both layers must be non-null before being recycled.
	 */
	public void setCanvasRect(Rect r) {
		this.fixedStroke.recycle();
		this.fixedStroke = Bitmap.createBitmap(Setting.getInstance().getCanvasWidth(),
				Setting.getInstance().getCanvasHeight(), Bitmap.Config.ARGB_8888);

		this.fluidStroke.recycle();
		this.fluidStroke = Bitmap.createBitmap(Setting.getInstance().getCanvasWidth(),
				Setting.getInstance().getCanvasHeight(), Bitmap.Config.ARGB_8888);

		this.renderer.setBitmap(fixedStroke);
		this.renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		
		this.renderer.setBitmap(fluidStroke);
		this.renderer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		
		renderSprites(true);
	}
}
