/*
 * Keeps the option dialog's state for the note being edited in the "DioNoteOption" shared
 * preferences file, so the values outlive this object, which holds only a Context. Both
 * constructors first run createOptionPreference(null), which settles a file name. The FileInfo
 * constructor then overwrites the name, tag, alarm and default flag from that file. Getters read
 * keys with fixed defaults, setters commit at once, and clearData and setFilename wipe the whole
 * file. getFileCount supplies the number in the default name by probing the memo folder for the
 * first unused name.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SlideOptionData {
    /**
     * Set in initData before any preference access; every method reads or writes preferences
     * through it.
     */
    private Context context;


    /*
     * Constructor For  FileInfo(Multi-file)
     *
     * @param   context : Context of Application
     * @param   fileInfo : Information of File ( Class FileInfo )
     * @return  None
     *
     */
    public SlideOptionData(Context ctx, FileInfo fileInfo) {
        initData(ctx);
        // Runs after initData's pass with null, so the file's name, and its tag and alarm when
        // present, replace what is stored.
        createOptionPreference(fileInfo);
    }

    /*
     * Constructor For  Previous File Info(Home, Hub)
     *
     * @param   context : Context of Application
     * @return  None
     *
     */
    public SlideOptionData(Context ctx) {
        initData(ctx);
    }


    /*
     * Init Data
     *
     * @param   context : Context of Application
     * @return  None
     *
     */
    private void initData(Context ctx) {
        context = ctx;
        // Writes the file name back, computing the numbered default when none is stored yet.
        createOptionPreference(null);
    }


    /*
     * initialize Preferences
     *
     * @param   None
     * @return  None
     *
     */
    public void clearData() {
        // Convert mode and scope are read before clear() removes them and written back afterwards,
        // so they are the only keys that survive; every other getter falls back to its default.
        boolean tmpMode = getConvertMode();
        boolean tmpScope = getConvertScope();

        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_PRIVATE);
        SharedPreferences.Editor optionEditor = groupPreferences.edit();
        optionEditor.clear();
        optionEditor.putBoolean("text_shape", tmpMode);
        optionEditor.putBoolean("all_slide", tmpScope);
        optionEditor.commit();
    }

    /*
     * Set FileName to option preference
     *
     * @param   filename : file name
     * @return  None
     *
     */
    public void setFilename(String filename) {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_PRIVATE);
        SharedPreferences.Editor optionEditor = groupPreferences.edit();
        // Clearing first drops the tag, alarm and convert settings, so a rename resets them to
        // defaults; a null name throws on trim().
        optionEditor.clear();
        optionEditor.putString("option_file_name", filename.trim());
        optionEditor.commit();

        SharedPreferences flagPreferences = context.getSharedPreferences("DioNoteOption",context.MODE_PRIVATE);
        SharedPreferences.Editor flagEditor = flagPreferences.edit();
        // The name is marked non-default through a second editor and commit.
        flagEditor.putBoolean("option_isdefault", false);
        flagEditor.commit();
    }

    /*
     * get FileName from option preference
     *
     * @param   None
     * @return  option file name
     *
     */
    public String getFileName() {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption",context.MODE_WORLD_READABLE);
        // The default expression is evaluated on every call, even when a name is stored, so
        // getFileCount probes the memo folder each time.
        String fileName = groupPreferences.getString("option_file_name", context.getString(R.string.dioname) + getFileCount());

        return fileName;
    }

    /*
     * get tag information from option preference
     *
     * @param   None
     * @return  option Tag
     *
     */
    public ArrayList<String> getTagInfoArray() {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_WORLD_READABLE);
        String strTagInfo = groupPreferences.getString("option_taginfo", "");
        ArrayList<String> tagInfo = new ArrayList<String>();

        String[] tags = null;
        if (strTagInfo.length() > 0) {
            // Example: "work,home" gives [work, home]; an empty stored string returns the empty
            // list without splitting.
            tags = strTagInfo.split(",");
        } else {
            return tagInfo;
        }

        for (int i = 0; i < tags.length; i++) {
            tagInfo.add(tags[i]);
        }
        return tagInfo;
    }

    public  String getTagInfoString() {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_WORLD_READABLE);
        // Returns the raw comma-separated tag text, empty when none is stored.
        return groupPreferences.getString("option_taginfo", "");
    }

    /*
     * Check option data is default or not
     *
     * @param   None
     * @return  ture : default option, false
     *
     */
    public boolean OptionIsDefault() {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_WORLD_READABLE);
        Boolean isDef = groupPreferences.getBoolean("option_isdefault", true);
        // The options count as non-default only when the flag is false and the file name is not
        // blank; a missing flag counts as default.
        if (isDef) {
            return true;
        } else {
            String name = getFileName();
            if (name.trim().length() > 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    /*
     * Set Option Default to option preference
     *
     * @param   : default option, false
     * @return  None
     *
     */
    public void setOptionDefault(boolean bSet) {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_PRIVATE);
        SharedPreferences.Editor optionEditor = groupPreferences.edit();
        // Only the flag changes; the other option keys are untouched.
        optionEditor.putBoolean("option_isdefault", bSet);
        optionEditor.commit();
    }


    /*
     * get convert mode set option preference
     *
     * @param   None
     * @return  convert mode
     *
     */
    public boolean getConvertMode() {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_WORLD_READABLE);
        // Defaults to true when the key is absent, as after setFilename clears the file.
        return groupPreferences.getBoolean("text_shape", true);
    }


    /*
     * get convert scope set option preference
     *
     * @param   None
     * @return  convert scope
     *
     */
    public boolean getConvertScope() {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_WORLD_READABLE);
        // Uses the same default of true as the convert mode.
        return groupPreferences.getBoolean("all_slide", true);
    }

    /*
     * get Alarm Info from option preference ( Alarm is on , Alarm not off -> do not need data )
     *
     * @param   None
     * @return  AlarmData
     *
     */
    public AlarmData getAlarmOnInfo() {
        AlarmData SaveAlarmData = null;
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_WORLD_READABLE);

        // Returns null unless the alarm flag is stored as true; the off case carries no data.
        if (groupPreferences.getBoolean("option_alarm_on", false) == true) {
            boolean alarmOn = true;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy,MM,dd HH:mm");

            String strCurTime = formatter.format(Calendar.getInstance().getTime());
            // With no stored date, the current time formatted the same way is used; minutes are
            // the finest precision kept.
            String alarmDate = groupPreferences.getString("option_alarm_date", strCurTime);
            boolean alarmVibrate = groupPreferences.getBoolean("option_alarm_vibrate", false);
            int slideid = groupPreferences.getInt("option_alarm", 0);
            String alarmUri = groupPreferences.getString("option_alarm_ring_uri", null);
            String alarmRing = groupPreferences.getString("option_alarm_ring_title", "");

            ParsePosition pp = new ParsePosition(0);
            // parse with a ParsePosition returns null instead of throwing when the text doesn't
            // match, so stored dates must use this same pattern, as setAlarmInfo and
            // createOptionPreference write them.
            Date setTime = formatter.parse(alarmDate, pp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(setTime);

            SaveAlarmData = new AlarmData(slideid, calendar, alarmOn, alarmVibrate, alarmUri, alarmRing);
        }

        return SaveAlarmData;
    }

    /*
     * get Alarm Info from option preference
     *
     * @param   None
     * @return  AlarmData
     *
     */
    public AlarmData getAlarmInfo() {
        AlarmData SaveAlarmData = null;
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_WORLD_READABLE);

        // Unlike getAlarmOnInfo, this always builds an AlarmData; missing keys give slide 0,
        // vibrate off, no ring URI and an empty ring title.
        boolean alarmOn = groupPreferences.getBoolean("option_alarm_on", false);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy,MM,dd HH:mm");

        String strCurTime = formatter.format(Calendar.getInstance().getTime());
        String alarmDate = groupPreferences.getString("option_alarm_date", strCurTime);
        boolean alarmVibrate = groupPreferences.getBoolean("option_alarm_vibrate", false);
        int slideid = groupPreferences.getInt("option_alarm", 0);
        String alarmUri = groupPreferences.getString("option_alarm_ring_uri", null);
        String alarmRing = groupPreferences.getString("option_alarm_ring_title", "");

        ParsePosition pp = new ParsePosition(0);
        Date setTime = formatter.parse(alarmDate, pp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(setTime);

        SaveAlarmData = new AlarmData(slideid, calendar, alarmOn, alarmVibrate, alarmUri, alarmRing);

        return SaveAlarmData;
    }

    /*
     * Set Alarm Info from option preference
     *
     * @param   alarmData : alarm data
     * @return  None
     *
     */
    public void setAlarmInfo(AlarmData alInfo) {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_PRIVATE);
        SharedPreferences.Editor optionEditor = groupPreferences.edit();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy,MM,dd HH:mm");


        optionEditor.putInt("option_alarm", alInfo.getSlideId());
        // Written with the same pattern the getters parse; alInfo and its calendar must be
        // non-null.
        optionEditor.putString("option_alarm_date", formatter.format(alInfo.getAlarmCalendar().getTime()));
        optionEditor.putBoolean("option_alarm_on", alInfo.getAlarmOn());
        optionEditor.putBoolean("option_alarm_vibrate", alInfo.getVibrateOn());
        optionEditor.putString("option_alarm_ring_uri", alInfo.getAlarmUri());
        optionEditor.putString("option_alarm_ring_title", alInfo.getAlarmRing());

        // All six alarm keys go in one commit, and the default flag is left untouched.
        optionEditor.commit();
    }

    /*
     * Set Alarm Time from option preference
     *
     * @param   setTime : alarm time
     * @return  None
     *
     */
    public void setAlarmTime(Date setTime) {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_PRIVATE);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy,MM,dd HH:mm");
        SharedPreferences.Editor optionEditor = groupPreferences.edit();

        // Only the date key changes; the on flag, slide and ring settings keep their stored
        // values.
        optionEditor.putString("option_alarm_date", formatter.format(setTime));
        optionEditor.commit();
    }

    /*
     * Set Tag to option preference
     *
     * @param   tag : tag string
     * @return  None
     *
     */
    public void setTagInfoString(String strTag) {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_PRIVATE);
        SharedPreferences.Editor optionEditor = groupPreferences.edit();

        // Stored trimmed, and getTagInfoArray later splits it on commas; a null tag throws on
        // trim().
        optionEditor.putString("option_taginfo", strTag.trim());
        optionEditor.commit();
    }

    /*
     * Save FileInfo(Option dialog data) to option preference
     *
     * @param   fileInfo : FileInfo (slide Option data)
     * @return  None
     *
     */
    public void createOptionPreference(FileInfo fileInfo) {
        SharedPreferences groupPreferences = context.getSharedPreferences("DioNoteOption", context.MODE_PRIVATE);
        SharedPreferences.Editor optionEditor = groupPreferences.edit();
        String filename;

        // With no FileInfo, the stored name is kept or the numbered default is used; the tag read
        // below has its result discarded.
        if (fileInfo == null) {
            filename = groupPreferences.getString("option_file_name", context.getString(R.string.dioname) + getFileCount());
            groupPreferences.getString("option_taginfo", "");

        }
        else
        {
            filename = new String(fileInfo.fileName);
            // Strips a trailing ".dnt" in any case, so "Memo3.DNT" becomes "Memo3", while a name
            // of exactly ".dnt" is left as it is.
            if (filename.length() > 4) {
                String strExt = filename.substring(filename.length() - 4, filename.length());
                if (strExt.equalsIgnoreCase(".dnt")) {
                    filename = filename.substring(0, filename.length() - 4);
                }
            }

            // A null tag or alarm leaves the previously stored values in place.
            if (fileInfo.Tag != null) {
                optionEditor.putString("option_taginfo", fileInfo.Tag);
            }

            if (fileInfo.alarm != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy,MM,dd HH:mm");

                optionEditor.putInt("option_alarm", fileInfo.alarm.getSlideId());
                optionEditor.putString("option_alarm_date", formatter.format(fileInfo.alarm.getAlarmCalendar().getTime()));
                optionEditor.putBoolean("option_alarm_on", fileInfo.alarm.getAlarmOn());
                optionEditor.putBoolean("option_alarm_vibrate", fileInfo.alarm.getVibrateOn());
                optionEditor.putString("option_alarm_ring_uri", fileInfo.alarm.getAlarmUri());
                optionEditor.putString("option_alarm_ring_title", fileInfo.alarm.getAlarmRing());
            }
            

            // Loading a file marks the options non-default.
            optionEditor.putBoolean("option_isdefault", false);
        }

        optionEditor.putString("option_file_name", filename);
        // All edits from either branch are applied in this one commit.
        optionEditor.commit();
    }

    /*
     * Get Memo File Count from "FileCountPref" preference file
     *
     * @param   : None
     * @return  : File Count
     *
     */

    private final String FILE_COUNT_PREF = "FileCountPref";

    /**
     * Starts from the stored "filecount" (1 if absent) and steps up while the numbered .dnt name
     * exists in the memo folder; for example, a stored 3 with names 3 and 4 already taken returns
     * 5.
     */
    public int getFileCount() {
        int count = 1;
        SharedPreferences prefernece = context.getSharedPreferences(FILE_COUNT_PREF, Context.MODE_PRIVATE);

        count = prefernece.getInt("filecount", 1);

        String fileName = context.getString(R.string.dioname) + count + ".dnt";

        try {
            File file = DioNoteFileHandler.getFileInMemoFolder(fileName);
            // The first name is tested once and the loop runs only if it is taken, so a free
            // stored count is returned unchanged.
            if (file.exists()) {
                while (true) {
                    count++;
                    fileName = context.getString(R.string.dioname) + count + ".dnt";
                    file = DioNoteFileHandler.getFileInMemoFolder(fileName);

                    if (!file.exists()) {
                        break;
                    }
                }
            }
        } catch (IOException iox) {

        }
        // If the folder lookup throws, the count reached at that point is returned without a
        // further check.
        return count;

    }

    /**
     * getting File name extension
     *
     * @param	fileName : File name
     * @return	string : file ext
     *
     */
    public static String getFileExt(String fileName) {
        // Returns the text after the last dot, or null for a null name or one with no dot:
        // "a.b.dnt" gives "dnt", and "name." gives an empty string.
        String ext = null;

        if (fileName != null) {

            int index = fileName.lastIndexOf(".");
            if (index != -1) {

                ext = fileName.substring(index + 1);
            }
        }

        return ext;
    }


}
