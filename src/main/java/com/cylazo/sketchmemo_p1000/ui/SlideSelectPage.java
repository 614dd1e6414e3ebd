package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;

public class SlideSelectPage extends Activity
{
}
