package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;

public class InkMemo extends Activity
{
	public int mProgress = 4;

	public void progressChanged(int progress)
	{
		mProgress = progress;
	}
}
