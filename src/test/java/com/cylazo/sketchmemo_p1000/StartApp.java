/*
 * The start: runs sketchMemo_Luncher in Robolectric as the phone's launcher does and saves the
 * screen it opens as target/start.png. Robolectric plays the host's part only: the card is mounted
 * and the running-task list shows the launcher on top of a fresh task. With -Dstart.file=<a .dnt>
 * the file is put on the card's memo folder and the launcher gets VIEW of it instead.
 * Not part of the test suite: README's start command runs it by name.
 */
package com.cylazo.sketchmemo_p1000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.cylazo.sketchmemo_p1000.ui.sketchMemo_Luncher;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.cylazo.sketchmemo_p1000", sketchMemo_Luncher.class.getName());
		task.numActivities = 1;
		ActivityManager am = (ActivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String path = System.getProperty("start.file", "");
		if (path.length() > 0) {
			File card = DioNoteFileHandler.getFileInMemoFolder(new File(path).getName());
			Files.copy(new File(path).toPath(), card.toPath());
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(card));
		}
		Activity launcher = Robolectric.buildActivity(sketchMemo_Luncher.class, intent).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
		System.out.println("started " + screen.getSimpleName());

		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved target/start.png");
	}
}
