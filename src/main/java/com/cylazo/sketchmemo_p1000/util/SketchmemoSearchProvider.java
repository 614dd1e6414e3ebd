/*
 * Serves search over an SQLite FTS3 table that holds one row per memo file, with the file name, a
 * formatted modification date and a tag. query sends each URI through sURIMatcher to one of four
 * paths: a LIKE search on tag and date, a lookup by rowid, a suggestion search shaped for the
 * platform search dialog, or a shortcut refresh. All reads go through SQLiteQueryBuilder with
 * mColumnMap, so the implicit rowid comes back as _id and as the suggestion id columns. insert,
 * delete and update write through the same open helper and notify observers of the URI they
 * changed. The nested helper creates the table and can fill it by scanning the Sketch_Memo folder
 * on external storage for .dnt files.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.NoteList;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Provides search access to a full-text database of memo files,
 * indexed by file name, modification date and tag.
 */
public class SketchmemoSearchProvider extends ContentProvider {
    /**
     * Serves as the database file name, the path segment of CONTENT_URI and the suffix of the FTS
     * table name, so changing it changes all three together.
     */
    private static final String DATABASE_NAME = "sketchmemo_p1000";
    
    /** 
     * A Mime Type String that indicates that the return value is a single memo row
     */
    public static final String DEFINITION_MIME_TYPE =
        "vnd.android.cursor.item/vnd.cylazo.sketchmemo_p1000.util";
    
    /** 
     * A Mime Type String that indicates that the return value is a list of memo rows
     */
    public static final String WORDS_MIME_TYPE =
        "vnd.android.cursor.dir/vnd.cylazo.sketchmemo_p1000.util";
    
    /** "FTSsketchmemo_p1000" */
    private static final String FTS_VIRTUAL_TABLE = "FTS" + DATABASE_NAME;
    
    /** "2" */
    private static final int DATABASE_VERSION = 2;

    /** "SketchMemo_FileName" */
    public static final String KEY_FILENAME = "SketchMemo_FileName";
    
    /** "suggest_text_2" */
    public static final String KEY_MODIFIED = SearchManager.SUGGEST_COLUMN_TEXT_2;
    
    /** "suggest_text_1" */
    public static final String KEY_TAG = SearchManager.SUGGEST_COLUMN_TEXT_1;

    /** The authority of this provider. */
    public static String AUTHORITY = "com.cylazo.sketchmemo_p1000.util.SketchmemoSearchProvider";

    /** 
     * A Uri used to search 
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATABASE_NAME);

    /** The match code for some items in the words table. */
    private static final int SEARCH_WORDS = 0;
    
    /** The match code for an item in the words table. */
    private static final int GET_WORD = 1;
    
    /** The match code for an item in the suggestion table. */
    private static final int SEARCH_SUGGEST = 2;
    
    /** The match code for an item in the shortcut refresh table. */
    private static final int SEARCH_SHORTCUT = 3;

    /** The variable setting of match code */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    
    /** The variable of references HashMap of column */
    private static final HashMap<String,String> mColumnMap = buildColumnMap();

    /** The database open helper. */
    private SketchmemoSearchOpenHelper mDatabaseOpenHelper;

    /**
     * Provides a mapping from the URI in the words table to the action associated with that URI
     */
    private static UriMatcher buildUriMatcher() {
        // Unmatched URIs yield NO_MATCH. query and getType reject it with
        // IllegalArgumentException, and the write methods reject it in their guard checks.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get definitions...
        matcher.addURI(AUTHORITY, DATABASE_NAME, SEARCH_WORDS);
        matcher.addURI(AUTHORITY, DATABASE_NAME + "/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The trailing segment holds the typed text, but query reads the search text only from
        // selectionArgs[0].
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // Shortcut URIs end with the id saved from SUGGEST_COLUMN_SHORTCUT_ID, which
        // refreshShortcut reads back as the last path segment.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SEARCH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SEARCH_SHORTCUT);
        return matcher;
    }

    /**
     * Builds up a HashMap to Map from AUTOCOMPLETE suggest data columns to
     * SQLite Table columns
     */
    private static HashMap<String,String> buildColumnMap() {
        // Keys are the column names callers request, and values are the SQL placed in the SELECT
        // list; the three stored columns map to themselves.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(KEY_FILENAME, KEY_FILENAME);
        map.put(KEY_MODIFIED, KEY_MODIFIED);
        map.put(KEY_TAG, KEY_TAG);
        // FTS3 tables declare no primary key, so the implicit rowid is aliased to _id, which
        // cursor adapters and the search dialog expect.
        map.put(BaseColumns._ID, 
                "rowid AS " + BaseColumns._ID);
        // The same rowid is exposed as the intent data id and the shortcut id, so a chosen
        // suggestion or a refreshed shortcut carries the row number that GET_WORD and
        // refreshShortcut look up.
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, 
                "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }
    
    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; the file is created or upgraded on
        // the first getReadableDatabase or getWritableDatabase call. The result is always true,
        // because a constructor never yields null.
        mDatabaseOpenHelper = new SketchmemoSearchOpenHelper(getContext());
        return (mDatabaseOpenHelper == null) ? false : true;
    }  
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        Cursor cursor = null;
        
        // The result is null for an empty suggestion string or when no row matches, so callers
        // must check the cursor before using it.
        switch (sURIMatcher.match(uri)) {
            // url에 따른 search query
            case SEARCH_WORDS:
                // Only selectionArgs[0] is read; the selection string passed in is ignored.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                String query = selectionArgs[0];
                // Lowercasing with a fixed locale makes the result independent of the device
                // locale; for example "Trip" becomes "trip" and is then searched as %trip%.
                query = query.toLowerCase(Locale.KOREAN);
                
                String[] columns = {
                        BaseColumns._ID,
                        KEY_FILENAME,
                        KEY_MODIFIED,
                        KEY_TAG};
                // Matches on tag or modification date only; file names are returned but not
                // searched.
                cursor = getWordMatches(query, columns);
                break;
                
            case GET_WORD:
                // The matcher has already checked that this segment is numeric, and it is bound as
                // a parameter rather than concatenated into the SQL.
                String rowId = uri.getLastPathSegment();
                String[] get_projection = {
                        KEY_FILENAME,
                        KEY_MODIFIED,
                        KEY_TAG};
                String get_selection = "rowid = ?";
                String[] get_selectionArgs = new String[] {rowId};
                // Unlike getMemo, this path catches SQLException and returns null.
                cursor = dbQquery(get_selection, get_selectionArgs, get_projection);
                break;
            case SEARCH_SUGGEST:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                
                String searchText = selectionArgs[0];
                // An empty string leaves cursor null, so no suggestions appear until at least one
                // character is typed.
                if (searchText.length() >= 1) {
                    // getSuggestions adds the shortcut and intent data id columns that the search
                    // dialog uses to build its result intent.
                    cursor = getSuggestions(selectionArgs[0]);
                }
                break;
            case SEARCH_SHORTCUT:
                // The cursor is null when the row no longer exists.
                cursor = refreshShortcut(uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        
        return cursor;
    }
    
    /**
     * Make word list from DB query
     * @param selection The columns to filter
     * @param selectionArgs The arguments for the selection
     * @param columns The columns to return
     * @return cursor positioned on the first row, or null if there is no result
     */
    private Cursor dbQquery(String selection, String[] selectionArgs, String[] columns) {
        // setProjectionMap applies mColumnMap, so requests for _id and the suggestion ids resolve
        // to rowid.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);
        builder.setProjectionMap(mColumnMap);

        Cursor cursor;
        try {
            cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                    columns, selection, selectionArgs, null, null, null);
            // A cursor with no rows is closed here and reported as null, so every caller gets
            // either null or a cursor already positioned on its first row.
            if (cursor == null)
                return null;
            else if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

        } catch (SQLException e) {
            // An SQL error is reported the same way as an empty result.
            cursor = null;
        }

        return cursor;
    }
    
    /**
     * Searches the database for rows whose tag or modification date contains the query.
     * @param query the text to look for
     * @param columns the columns to return
     * @return cursor with the matching rows, or null if there is no result
     */
    public Cursor getWordMatches(String query, String[] columns) {
        // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it, so
        // the query "it's" becomes '%it''s%'. Any % or _ in the query keeps its LIKE wildcard
        // meaning.
        String pattern = DatabaseUtils.sqlEscapeString("%" + query + "%");
        // The pattern is inlined as a quoted literal rather than bound, which is why dbQquery
        // receives null selectionArgs.
        String selection = KEY_TAG +" LIKE  " + pattern + " "
            + " or " + KEY_MODIFIED +" LIKE  " + pattern + " ";
        return dbQquery(selection, null, columns);
    }
    
    /**
     * Performs a database lookup returning a cursor that can
     * be used to return suggestions in the format required by
     * SearchManager.
     * @param query search string to find
     * @return definition return to cursor
     */
    private Cursor getSuggestions(String query) {
        // Repeats the lowercasing done in query's SEARCH_WORDS branch, so both paths search with
        // the same text.
        query = query.toLowerCase(Locale.KOREAN);
        
        // KEY_TAG and KEY_MODIFIED are SUGGEST_COLUMN_TEXT_1 and TEXT_2, so the dialog shows the
        // tag on the first line and the date on the second.
        String[] columns = {
                BaseColumns._ID,
                KEY_FILENAME,
                KEY_MODIFIED,
                KEY_TAG,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,            
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};
        return getWordMatches(query, columns);
    }

    /**
     * Looks up the row of a shortcut so it can be refreshed
     * @param uri the shortcut uri, whose last segment is the row id
     * @return getMemo return to cursor.
     */
    private Cursor refreshShortcut(Uri uri) {
        // The shortcut pattern uses * instead of #, so a non-numeric id reaches the rowid
        // comparison and simply finds no row.
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[] {
            BaseColumns._ID,
            KEY_FILENAME,
            KEY_MODIFIED,
            KEY_TAG,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,            
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};
        return getMemo(rowId, columns);
    }
    
    /**
     * Looks up the row with the given row id, and return cursor.
     * @param rowId The row id
     * @param columns The columns to return
     * @return Cursor that contain the row results
     */
    private Cursor getMemo(String rowId, String[] columns) {

        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};
        
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);
        builder.setProjectionMap(mColumnMap);
        
        // There is no SQLException handler here, so a database error propagates to the caller of
        // query.
        Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, null);

        // Follows the same contract as dbQquery: either null or a cursor positioned on its first
        // row.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // Each match code maps to one MIME type: the two provider types for a row list and a
        // single row, and the platform types for suggestions and shortcuts.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                type = WORDS_MIME_TYPE;
                break;
            case GET_WORD:
                type = DEFINITION_MIME_TYPE;
                break;
            case SEARCH_SUGGEST:
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case SEARCH_SHORTCUT:
                type = SearchManager.SHORTCUT_MIME_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // SEARCH_SHORTCUT is rejected here, so shortcut URIs are read-only.
        if (sURIMatcher.match(uri) == SEARCH_WORDS
                || sURIMatcher.match(uri) == GET_WORD
                || sURIMatcher.match(uri) == SEARCH_SUGGEST) {
        } else
            throw new IllegalArgumentException("Unknown URI " + uri);

        SQLiteDatabase memoDB = mDatabaseOpenHelper.getWritableDatabase();
        // Null values, or an insert the database refuses (rowID -1), fall through to
        // UnsupportedOperationException instead of returning null.
        if (initialValues != null) {
            long rowID = memoDB.insert(FTS_VIRTUAL_TABLE, null, initialValues);
            if (rowID > 0) {
                Uri genuri = ContentUris.withAppendedId(uri, rowID);
                // Passing null as the observer means no registered observer is left out of the
                // notification.
                getContext().getContentResolver().notifyChange(genuri, null);
                return genuri;
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Same guard as insert; SEARCH_SUGGEST passes it but reaches the default branch below and
        // throws UnsupportedOperationException.
        if (sURIMatcher.match(uri) == SEARCH_WORDS
                || sURIMatcher.match(uri) == GET_WORD
                || sURIMatcher.match(uri) == SEARCH_SUGGEST) {
        } else
            throw new IllegalArgumentException("Unknown URI " + uri);

        SQLiteDatabase memoDB = mDatabaseOpenHelper.getWritableDatabase();
        int count = 0;
        switch (sURIMatcher.match(uri)) {
            case GET_WORD: {
                String rowId = uri.getLastPathSegment();
                String where = "rowid = ?";
                String[] whereArgs = new String[] { rowId };
                count = memoDB.delete(FTS_VIRTUAL_TABLE, where, whereArgs);
                break;
            }
            // The selection is taken as a literal file name, not as SQL: the selection "a.dnt"
            // becomes SketchMemo_FileName='a.dnt'. A null selection becomes the text 'null'.
            case SEARCH_WORDS: {
                // the selection holds the file name to delete
                count = memoDB.delete(FTS_VIRTUAL_TABLE,
                        KEY_FILENAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(selection)), selectionArgs);
                break;
            }
            default:
                throw new UnsupportedOperationException();
        }
        // Observers are notified on the request URI even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        if (sURIMatcher.match(uri) == SEARCH_WORDS
                || sURIMatcher.match(uri) == GET_WORD
                || sURIMatcher.match(uri) == SEARCH_SUGGEST) {
        } else
            throw new IllegalArgumentException("Unknown URI " + uri);

        // Only SEARCH_WORDS updates rows; GET_WORD and SEARCH_SUGGEST pass the guard above but
        // throw in the default branch.
        SQLiteDatabase memoDB = mDatabaseOpenHelper.getWritableDatabase();
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                // Null values skip the write and return 0, but observers are still notified. As in
                // delete, selection names the file to change and is quoted as a literal.
                if (values != null) {
                    // the selection holds the file name to update
                    count = memoDB.update(FTS_VIRTUAL_TABLE, values,
                            KEY_FILENAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(selection)), null);
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return count;
    }
    
    /**
     * This creates/opens the database.
     */
    static class SketchmemoSearchOpenHelper extends SQLiteOpenHelper {

        /**
         * Used by loadFiles to read the date format string resource.
         */
        Context mContext;
        /**
         * Assigned only in onCreate, which runs when the database file is first created; addWord
         * writes through this reference, so it relies on onCreate having run on this instance.
         */
        private SQLiteDatabase mDatabase;

        /**
         * FTS3 stores every column as text and supplies the implicit rowid used throughout the
         * provider.
         */
        private static final String FTS_TABLE_CREATE =
                "CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE +
                " USING fts3 (" + KEY_FILENAME + ", "
                + KEY_MODIFIED + ", " + KEY_TAG + ");";
        
        public SketchmemoSearchOpenHelper(Context context) {
            // Passing DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade when it opens a file
            // with an older version.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(FTS_TABLE_CREATE);
            try {
                loadFiles();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Starts a thread to load the database table with the memo files
         */
        private void loadFileName() {
            // The scan runs off the caller's thread; an IOException is rethrown as
            // RuntimeException and ends that thread uncaught.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        loadFiles();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }).start();
        }

        /**
         * Adds a row for every memo file in the Sketch_Memo folder
         */
        final void loadFiles() throws IOException {

            // Nothing is indexed unless external storage is writable, since the folder may need to
            // be created.
            File sdCard = Environment.getExternalStorageDirectory();
            if (!sdCard.canWrite())
                return;

            // The folder is created on first run; if mkdir fails, indexing stops without reporting
            // anything.
            File dir = new File(sdCard, "Sketch_Memo");
            if (!dir.exists()) {
                if (!dir.mkdir())
                    return;
            }

            // listFiles returns null when the path is not a readable directory, and the check
            // below handles that case.
            File[] file_list = dir.listFiles();

            if (file_list != null) {
                int nSize = file_list.length;
                for (int i = 0; i < nSize; i++) {
                    String filename = file_list[i].getName();

                    // Only files whose extension, as given by NoteList.getFileExt, is dnt are
                    // indexed; all others are skipped.
                    if ("dnt".equals(NoteList.getFileExt(filename))) {
                        FileInfo fInfo = new FileInfo(filename);
                        try {
                        	// The row is built from fInfo's fileName, lastModify and Tag after
                        	// this call; a FileNotFoundException skips only this file.
                        	DioNoteFileHandler.ReadFileHeader(fInfo, false);
                            // The formatter is rebuilt for each file from the date_format3
                            // resource and the default locale, and its output is the date text
                            // that getWordMatches searches with LIKE.
                            SimpleDateFormat formatter = new SimpleDateFormat(
                                    mContext.getString(R.string.date_format3));
                            // lastModify is treated as milliseconds since the epoch, as Date
                            // expects.
                            Date date = new Date(fInfo.lastModify);
                            String lastModiDate = formatter.format(date);
                            addWord(fInfo.fileName, lastModiDate, fInfo.Tag);
                        } catch (FileNotFoundException e) {

                        }
                    }
                }
            }
        }

        /**
         * Add a memo file to the index.
         * @param filename The file name
         * @param modified The formatted modification date
         * @param tag The tag of the memo
         * @return rowId or -1 if failed
         */
        public long addWord(String filename, String modified, String tag) {
            // The keys match the columns in FTS_TABLE_CREATE, so each value lands in its own
            // column.
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_FILENAME, filename);
            initialValues.put(KEY_MODIFIED, modified);
            initialValues.put(KEY_TAG, tag);
            // insert returns -1 on failure instead of throwing.
            return mDatabase.insert(FTS_VIRTUAL_TABLE, null, initialValues);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Upgrading discards every indexed row; onCreate recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
            onCreate(db);
        }
    }
}
