/*
 * Holds the app's shared constants: string keys grouped under option, list and preference
 * headings, default drawing values, and the canvas-size choices. The settingOption labels and the
 * OptionType enum are kept in the same order, and getOptionType turns a chosen label index into
 * its enum constant. Nothing here holds state; every member is a static final field, a static
 * method or the enum.
 */
package com.cylazo.sketchmemo_p1000.ui;

public class DioNoteSetting {
    public static final int DIONOTE_VERSION = 2;
    
//**************************************************************************************
// Option                                                                               
//**************************************************************************************    
    public static final String OPTION_PREFERENCE = "DioNoteOption";
    public static final String OPTION_IS_DEFAULT_KEY = "option_isdefault";
    public static final String OPTION_TAGINFO_KEY = "option_taginfo";
    public static final String OPTION_FILENAME_KEY = "option_file_name";
    /**
     * The stored key strings for convert mode and scope, text_shape and all_slide, do not echo the
     * constant names, so anything reading saved values must match these literal strings rather
     * than the names.
     */
    public static final String OPTION_CONVERT_MODE_KEY = "text_shape";
    public static final String OPTION_CONVERT_SCOPE_KEY = "all_slide";
    public static final String OPTION_ALARM_SLIDE_INDEX_KEY = "option_alarm";
    public static final String OPTION_ALARM_ON_KEY = "option_alarm_on";
    public static final String OPTION_ALARM_DATE_KEY = "option_alarm_date";
    public static final String OPTION_ALARM_RING_TITLE_KEY = "option_alarm_ring_title";
    public static final String OPTION_ALARM_RING_URI_KEY = "option_alarm_ring_uri";
    public static final String OPTION_ALARM_VIBRATE_KEY = "option_alarm_vibrate";
    
//**************************************************************************************
// List                                                                               
//**************************************************************************************  
    public static final String LIST_SORT_KEY = "list_sort_by";
    
    public static final int DEFAULT_SORT_BY = 0;
    /**
     * Pattern in SimpleDateFormat letters: four-digit year, then two-digit month and day separated
     * by commas, then 24-hour hours and minutes.
     */
    public static final String DATE_FORMAT_STR = "yyyy,MM,dd HH:mm";

    public static final String TEXT_SIZE = "dionote_text_size";
    public static final String TEXT_COLOR = "dionote_text_color";
    public static final String STROKE_WIDTH = "dionote_stroke_width";
    public static final String STROKE_COLOR = "dionote_stroke_color";
    public static final String FILL_STROKE_COLOR = "dionote_fill_stroke_color";        
    public static final String CANVAS_SIZE_SETTING_KEY = "dionote_canvas_size";
        
    /**
     * Colour defaults are packed ARGB ints whose top byte is 0xFF, so they are fully opaque; text
     * and stroke default to black, the fill stroke to red.
     */
    public static final int DEFAULT_TEXT_COLOR = 0xFF000000;
    public static final int DEFAULT_STROKE_WIDTH = 5;
    public static final int DEFAULT_STROKE_COLOR = 0xFF000000;
    public static final int DEFAULT_FILL_STROKE_WIDTH = 12;
    public static final int DEFAULT_FILL_STROKE_COLOR = 0xFFFF0000;
    public static final int DEFAULT_TEXT_SIZE = 10;   
    
    
//**************************************************************************************
// Preference                                                                               
//**************************************************************************************  
    public static final String FILE_COUNT_PREFERENCE = "FileCountPref";
    public static final String FILE_COUNT_KEY = "filecount";
    public static final String MEDIA_FILE_COUNT_KEY = "mediaObjectCount";
    
    /**
     * Labels for the canvas-size choices; each label's position is the index getOptionType
     * expects, so adding or reordering an entry needs a matching case there and in OptionType.
     */
    public static final String[] settingOption = {
        "Fit to screen",
        "480 x 320 (410 x 320)",
        "800 x 480 (695 x 480)",
        "854 x 480 (749 x 480)",
        "320 x 480 (320 x 410)",
        "480 x 800 (480 x 695)",
        "480 x 854 (480 x 749)",
        "A4 Size (694 x 1022)"
    };
        
    /**
     * Maps a settingOption index to its OptionType by position, so 1 gives SIZE_480X320 and 7
     * gives SIZE_A4.
     */
    public static OptionType getOptionType(int item)
    {
        OptionType Canvas_Type = null;
        switch (item) {
            // default sits above case 0 and falls through, so any index outside 0 to 7, such as -1
            // or 8, yields FIT_TO_SCREEN and the method never returns the initial null.
            default:             
            case 0: // Fit to screen
                Canvas_Type = OptionType.FIT_TO_SCREEN;
                break;
            case 1: // 480x320
                Canvas_Type = OptionType.SIZE_480X320;
                break;
            case 2: //800x480 
                Canvas_Type = OptionType.SIZE_800X480;
                break;
            case 3: //854x480 
                Canvas_Type = OptionType.SIZE_854X480;
                break;
            case 4: //320x480
                Canvas_Type = OptionType.SIZE_320X480;
                break;
            case 5: //480x800
                Canvas_Type = OptionType.SIZE_480X800;
                break;
            case 6: //480x854  
                Canvas_Type = OptionType.SIZE_480X854;
                break;
            case 7: //A4 (694x1022)
                Canvas_Type = OptionType.SIZE_A4;
                break;
        }
        return Canvas_Type;
    }
    
    public static enum OptionType {
        FIT_TO_SCREEN,
        SIZE_480X320,
        SIZE_800X480,
        SIZE_854X480,
        SIZE_320X480,
        SIZE_480X800,
        SIZE_480X854,
        SIZE_A4,
    }
}
