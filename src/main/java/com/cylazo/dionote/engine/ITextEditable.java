/*
 * The text box that the text modes edit: the view that holds it creates, shows and hides the box,
 * and hands back its text, alignment, position and size.
 */
package com.cylazo.dionote.engine;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;

public interface ITextEditable {
	void createTextBox(Rect rect, Editable ed, Layout.Alignment nAlign);
	void createTextBox(Point pt);
	void showTextBox(boolean bShow);
	Editable getTextBoxText();
	Layout.Alignment getTextBoxAlignment();
	Point getTextBoxPosition();
	int getTextBoxWidth();
	int getTextBoxHeight();
	boolean isShowTextBox();
}
