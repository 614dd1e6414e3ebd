/*
 * Holds the metadata of one note file (name, header, thumbnail, times, alarm, tag, check flag) and
 * works out the byte layout of the file it describes. That layout is a fixed 36-byte start, one
 * 12-byte entry per header item and a 4-byte end tag, followed by each item's data in header
 * order. makeFileHeaderInformation builds a fresh FileHeader from a note's slides and stores each
 * item's offset. getFileSize later recomputes the same total from whatever header is set. release
 * frees the header, thumbnail bitmap and alarm and drops the references.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileInfo
{
	public static final int FILE_HEADER_END_TAG_SIZE	= 4;
	public static final int FILE_HEADER_OFFSET 			= 36;
	public static final int FILE_HEADER_INFO_SIZE		= 12;
	
	
	public FileHeader 		hd;
	public Bitmap			thumbImg;
	public String 			fileName;
	public long 			createTime;
	public long 			lastModify;
	public AlarmData		alarm;
	public boolean 			isAlarmOn = false;
	public boolean 			isTagExist = false;
	public String 			Tag;
	public boolean			mCheckFlag;
	
	public FileInfo(String fName)
	{
		fileName = fName;
	}

	public void release()
	{
		if(hd != null)
		{
			hd.release();
			hd = null;
		}
		if(thumbImg != null)
		{
			thumbImg.recycle();
			thumbImg = null;
		}
		fileName = null;
		if(alarm != null)
		{
			alarm.release();
			alarm = null;
		}
		Tag = null;
	}

	public int getFileSize()
	{
		int nSize = hd.getItemCount();
		// Example: three items of 100, 200 and 50 bytes give 36 + 36 + 4 = 76 header bytes and 426
		// bytes in total; hd must be set before this is called.
		int nFileSize = FILE_HEADER_OFFSET + FILE_HEADER_INFO_SIZE * nSize + FILE_HEADER_END_TAG_SIZE;
		for(int i=0; i<nSize; i++)
		{
			nFileSize += hd.getItembyIdx(i).nSize;
		}
		return nFileSize;
	}

	public int makeFileHeaderInformation(Context c, FileInfo srcInfo, DioNoteInfo noteData, int nXmlStringLength, int nImgSize)
	{
		hd = new FileHeader();
		int nSize = noteData.mSlide.size();

		//StringXML
		hd.setNewItem(0, -1, nXmlStringLength);

		//Slide Thumbnail
		hd.setNewItem(1, -1, nImgSize);

		//MediaObject
		for(int i=0; i<nSize; i++)
		{
			MediaObject object = null;
			DioSlide slide = noteData.mSlide.get(i);

			// Two extra passes past the media objects pick up the slide output's background and
			// thumbnail, which are skipped when the output or the object is null.
			for(int j=0; j<slide.mMediaObjects.length+2; j++)
			{
				if(j == slide.mMediaObjects.length) object = (slide.mOutput != null) ? slide.mOutput.mBgImage : null;
				else if(j == slide.mMediaObjects.length + 1) object = (slide.mOutput != null) ? slide.mOutput.mThumbImage : null;
				else object = slide.mMediaObjects[j];

				if(object != null)
				{
					if(object.isExternalData())
					{
						//external
						InputStream in;
						try {
							ContentResolver resolver =  c.getContentResolver();
							in = resolver.openInputStream(Uri.parse(object.getUri()));
							
							// The high bit marks the entry as internal, as
							// MediaObject.isExternalData reads it; the size is counted by
							// reading the stream to its end, and if opening the stream fails no
							// entry is added.
							byte[] buf = new byte[8192];
							int nLength = 0, nRead;
							while((nRead = in.read(buf)) != -1)
							{
								nLength += nRead;
							}
							hd.setNewItem(0x80000000 | object.getID(), -1, nLength);
							in.close();
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						//internal
						if(srcInfo != null)
						{
							// The size is copied from the source file's header; with no source or
							// no matching item, no entry is written.
							FileHeader.ItemInfo hdItemInfo = srcInfo.hd.getItem(object.getID());
							if(hdItemInfo != null)
							{
								hd.setNewItem(0x80000000 | object.getID(), -1, hdItemInfo.nSize);
							}
						}
					}
				}
			}
		}

		nSize = hd.getItemCount();
		int nCurFileSize = FILE_HEADER_OFFSET + FILE_HEADER_INFO_SIZE * nSize + FILE_HEADER_END_TAG_SIZE;
		FileHeader.ItemInfo hdItemInfo = null;
		for(int i=0; i<nSize; i++)
		{
			hdItemInfo = hd.getItembyIdx(i);

			// Offsets follow the same layout as getFileSize, so items of 100, 200 and 50 bytes get
			// offsets 76, 176 and 376.
			hdItemInfo.nOffset = nCurFileSize;
			nCurFileSize += hdItemInfo.nSize;
		}

		return nCurFileSize;
	}
	
	@Override
	public String toString()
	{
		return "FileName : " + fileName + " CreateTime : " + createTime + " lastModify : " + lastModify + " isAlarmOn : " + isAlarmOn + " hasTag : " + isTagExist;
	}
}
