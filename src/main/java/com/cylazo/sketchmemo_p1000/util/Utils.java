/*
 * Provides small helpers: storing and reading which view the app starts in, and choosing a file
 * name not yet used in a folder.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class Utils {
    
    public static void setDefaultView(Context context, int view)
    {
        SharedPreferences last_lunch_activity;
        // setDefaultView and getDefaultView share this file and key.
        last_lunch_activity = context.getSharedPreferences("last_lunch_activity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = last_lunch_activity.edit();
        editor.putInt("start_view", view);
        editor.commit();
    }
    
    public static int getDefaultView(Context context)
    {
        SharedPreferences last_lunch_activity;
        last_lunch_activity = context.getSharedPreferences("last_lunch_activity", Context.MODE_PRIVATE);
        // Returns 0 if nothing has been saved.
        return last_lunch_activity.getInt("start_view", 0);
    }

    public static String getUniqueFilename(File dir, String filename, String ext) {
        if (dir == null || filename == null)
        {
            return null;
        }
        
        String curFileName = filename + "." + ext;
        File curFile = new File(dir, curFileName);
        int i = 1;
        // Tries name.ext, then name_1.ext and name_2.ext; with memo.dnt and memo_1.dnt present it
        // returns memo_2.dnt, a bare name rather than a path.
        while (curFile.exists())
        {
            curFileName = filename + "_" + (i++) + "." + ext;
            curFile = new File(dir, curFileName);
        }
        return curFileName;
    }
}
