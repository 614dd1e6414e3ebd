/*
 * Entry activity that forwards to another screen and then finishes at once. For ACTION_VIEW it
 * takes the last segment of the URI path, for example "b.dnt" from ".../a/b.dnt", puts it in the
 * "filename" extra when it contains ".dnt", reads that file at the screen density, and passes the
 * same intent on to InkMemo. Otherwise it chooses a screen from the most recent running task.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.cylazo.sketchmemo_p1000.DioMemo_Application;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.Utils;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.util.List;

public class sketchMemo_Luncher extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		// Asks only for the most recent task; its top activity and activity count choose the
		// target below.
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1); 
		
		Intent gIntent = getIntent();
		
		if(gIntent.getAction().equals(Intent.ACTION_VIEW))
		{
			Uri myUri  = gIntent.getData();
			
			String path = myUri.getPath();
			
			String[] element = path.split("/");
			
			if(element[element.length - 1].contains(".dnt")){
				gIntent.putExtra("filename", element[element.length-1]);
			}
			
			// The file is read even when the segment lacks ".dnt", but then no "filename" extra is
			// added.
			FileInfo fileInfo = new FileInfo(element[element.length-1]);
			
			DisplayMetrics metrics = new DisplayMetrics();
			
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			DioNoteFileHandler.ReadFile(fileInfo, metrics.densityDpi);
			
			gIntent.setClass(this, InkMemo.class);
			
			gIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(gIntent);
			
			finish();
			
		}
		else
		{
			ComponentName topActivity = task.get(0).topActivity;
			String strPackage = topActivity.getPackageName();
			int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
			
			int startActivityIndex = Utils.getDefaultView(this);
			
			// The NOTELIST action forces index 0 instead of the stored default view.
			if (gIntent.getAction().equals("com.cylazo.sketchmemo_p1000.NOTELIST"))
			{
				startActivityIndex = DioMemo_Application.ACTIVITY_NOTELIST;
			}
			
			// If the most recent task has this package's activity on top and holds at most one
			// activity, NoteList opens with CLEAR_TOP. Otherwise the screen chosen by index is
			// brought forward with REORDER_TO_FRONT.
			if (strPackage.equals(getPackageName()) && task.get(0).numActivities <= 1)
			{
				strPackage = NoteList.class.getName();
			}
			else
			{
				strPackage = DioMemo_Application.ACTIVITY_NAMES[startActivityIndex];
				flag = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
			}
			
			Intent intent = new Intent();
			intent.setClassName(this, strPackage);
			intent.setFlags(flag);
			startActivity(intent);
			
			finish();
		}
	}
}
