/*
 * Storage helpers for the memo app. They check that external storage is mounted and, when writing
 * is needed, that a file can be created in its Sketch_Memo folder. They also estimate how many
 * memos the free space holds and ask the media provider whether the external volume is being
 * scanned. Failures become return values, not exceptions.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class MenuHelper {

    public static final int NO_STORAGE_ERROR = -1;
    public static final int CANNOT_STAT_ERROR = -2;

    /**
     * Space budgeted per memo in the remaining-count estimate, 400,000.
     */
    private final static float NOTE_SIZE = 400*1000.f;

    private static boolean checkFsWritable() {
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/" + "Sketch_Memo";
        File directory = new File(directoryName);
        // Creates the folder on first use; if it cannot be created, storage counts as not
        // writable.
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) return false;
        }
        // Probe: delete any leftover file, create a fresh one and delete it again; only a
        // successful create proves write access.
        File f = new File(directoryName, ".probe");
        try {
            if (f.exists()) {
                f.delete();
            }
            if (!f.createNewFile()) return false;
                f.delete();
                return true;
        } catch (IOException ex) {
            return false;
        }
    }


    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        boolean ret = false;
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (requireWriteAccess)
            {
                ret = checkFsWritable();
            }
            else
            {
                ret = true;
            }
        }
        else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // Read-only media counts as available only when writing is not required.
            ret = true;
        }
        return ret;
    }

    public static int calculateMemosRemaining() {
        try {

            if (!hasStorage(true)) {
                return NO_STORAGE_ERROR;
            }
            String storageDirectory = Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(storageDirectory);
            // Free bytes divided by the per-memo size, truncated. For example, 10,000 free blocks
            // of 4096 bytes is 40,960,000 bytes, which gives 102 memos.
            return (int) ((float)stat.getAvailableBlocks() * (float)stat.getBlockSize() / NOTE_SIZE);
        } catch (Exception e) {
            // Any exception from the storage check or StatFs is reported as CANNOT_STAT_ERROR.
            return CANNOT_STAT_ERROR;
        }
    }

    /**
     * Returns null for a null resolver or when the provider throws UnsupportedOperationException,
     * so callers must check for null.
     */
    private static Cursor query(ContentResolver res, Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        Cursor c = null;
        if (null != res)
        {
            try
            {
                c = res.query(url, projection, selection, selectionArgs, sortOrder);
            }
            catch (UnsupportedOperationException ex)
            {
                
            }
        }
        return c;
    }

    public static boolean isMediaScannerScanning(ContentResolver res)
    {
        boolean result = false;
        Cursor cursor = query(res, MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        if (cursor != null)
        {
            // True only when the scanner reports exactly one row naming the "external" volume; the
            // cursor is closed whenever it is non-null.
            if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

}
