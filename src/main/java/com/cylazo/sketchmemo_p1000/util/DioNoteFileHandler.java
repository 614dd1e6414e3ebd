/*
 * Reads and writes memo files in the Sketch_Memo folder on external storage, and builds paths in
 * its export and temp subfolders. A memo file starts with a fixed prefix: the magic name as chars,
 * a version, the creation time, alarm and tag flags, and a reserved long. Next comes a table of
 * (id, offset, size) int triples ended by -1, then the XML body, the PNG thumbnail and the raw
 * bytes of each slide's media. SaveFile writes that layout; readFileInfo parses the prefix, and
 * ReadFileHeader and ReadFile go on through the table, XML and thumbnail in the same order, so
 * writer and readers must stay in step. getMediaObject and getThumbnailImg later reach single
 * items by seeking to the offsets kept in the table.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.FileHeader;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DioNoteFileHandler {

	/**
	 * Memo folder directly under the external storage root. The other folder constants are
	 * subpaths of it, and they are made one level at a time with mkdir, so this folder has to
	 * exist first.
	 */
	public static final String DIONOTEFODER = "Sketch_Memo";
	public static final String DIONOTE_EXPORT_FOLDER = DIONOTEFODER + "/export";
	/**
	 * Written with writeChars at the start of every memo file, two bytes per char, and compared
	 * back by readFileInfo to recognise the format.
	 */
	public static final String PROGRAM_NAME = "DioMemo";
	/**
	 * Number of chars readFileInfo reads back for the magic: with the current name that is 7
	 * readChar calls, 14 bytes.
	 */
	public static final int PROGRAM_NAME_LENGTH = PROGRAM_NAME.length();

	public static final int MAX_BINARY_DATA = 10;
	public static final String DIONOTE_MESSAGE_FOLDER = DIONOTEFODER + "/message";
	public static final String DIONOTE_EMAIL_FOLDER = DIONOTEFODER + "/email";
	public static final String DIONOTE_CALENDAR_FOLDER = DIONOTEFODER + "/calendar";
	public static final String DIONOTE_TEMPORARY_FOLDER = DIONOTEFODER + "/temp";

	// Resolves every external entity to empty content so memo files cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * Writes the string into the memo folder with writeBytes, which keeps only the low eight bits
	 * of each char. Errors are printed and swallowed, so callers get no signal.
	 */
	public static void SaveTextFile(String str, String strFileName) {
		DataOutputStream out = null;
		
		try {
			File fd = getFileInMemoFolder(strFileName);
			
			out = new DataOutputStream(new FileOutputStream(fd));
			out.writeBytes(str);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
	}


	/**
	 * Returns the FileInfo of the written file, or null on any failure. FileToSave is the memo
	 * being replaced or the source of embedded media; null means a brand-new memo.
	 */
	public static FileInfo SaveFile(Context context, int nDpi, FileInfo FileToSave, DioNoteInfo dinoteData, Bitmap bmThumbNail, String strFileName) {
		DataOutputStream out = null;
		boolean bOK = false;
		FileInfo NewFileInfo = null;
		File saveAsTmp = null;

		DioNoteXmlExporter exporter = new DioNoteXmlExporter(nDpi);
		String xmlString = exporter.MakeDioNoteFile(dinoteData);
		// Nothing has been opened yet, so returning here leaves storage untouched.
		if (xmlString == null || bmThumbNail == null || (bmThumbNail != null && bmThumbNail.isRecycled())) {
			return null;
		}

		try {
			File toSave;
			
			// Called before the export-folder mkdir below because it creates Sketch_Memo, the
			// parent that a single-level mkdir needs.
			toSave = getFileInMemoFolder(strFileName);
			
			File backupfolder = new File(Environment.getExternalStorageDirectory(), DIONOTE_EXPORT_FOLDER);
			if (!backupfolder.exists()) {
				backupfolder.mkdir();
			}
			
			// Overwriting the source file: write to a temporary file first and swap it in afterwards.
			if(FileToSave != null) {
				// The old file must stay readable while the new one is written, because internal
				// media are copied out of it through getMediaObject; that is why the data goes to
				// a temp file in the export folder.
				if(FileToSave.fileName.equals(strFileName)) {
					if(toSave.exists()) {
						saveAsTmp = File.createTempFile("save_", ".dnt", backupfolder);
						toSave = saveAsTmp;
					}
				}
			}

			out = new DataOutputStream(new FileOutputStream(toSave));
			NewFileInfo = new FileInfo(toSave.getName());
			NewFileInfo.lastModify = System.currentTimeMillis();
			
			int nSize = dinoteData.mTag.size();
			StringBuilder strTags = new StringBuilder();
			if (nSize > 0) {
				strTags.append(dinoteData.mTag.get(0));
			}
			for (int i = 1; i < nSize; i++) {
				strTags.append(",");
				strTags.append(dinoteData.mTag.get(i));
			}
			NewFileInfo.Tag = strTags.toString();
			NewFileInfo.alarm = dinoteData.mAlarm;
			
			// Prefix field order must match readFileInfo: magic chars, version int, create time
			// long, alarm byte, tag byte, reserved long. With the 7-char name this prefix is
			// 14+4+8+1+1+8 = 36 bytes.
			out.writeChars(PROGRAM_NAME);
			out.writeInt(dinoteData.version);

			Long lCreateTime = Calendar.getInstance().getTime().getTime();
			// The creation time is kept from the previous file when it had a loaded header, so
			// re-saving a memo doesn't reset it; otherwise the current time is used.
			if(FileToSave == null || FileToSave.hd == null) {
				out.writeLong(lCreateTime);
				NewFileInfo.createTime = lCreateTime;
			} else {
				out.writeLong(FileToSave.createTime);
				NewFileInfo.createTime = FileToSave.createTime;
			}

			if(NewFileInfo.alarm != null && NewFileInfo.alarm.getAlarmOn()) {
				out.writeByte(1);
			} else {
				out.writeByte(0);
			}
			if(NewFileInfo.Tag.length() > 0) {
				out.writeByte(1);
			} else {
				out.writeByte(0);
			}
			// Reserved long; readFileInfo reads and discards it.
			out.writeLong(0); 
			 
			
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			int nThumbnailSize = 0;
			boolean bSuccess = false;
			if (baOut != null && bmThumbNail.isRecycled() == false) {
				// The thumbnail is encoded in memory first so its byte count can go into the item
				// table before any item is written. PNG is lossless, so the quality argument has
				// no effect.
				bSuccess = bmThumbNail.compress(Bitmap.CompressFormat.PNG, 100, new DataOutputStream(baOut));
				if (bSuccess) {
					nThumbnailSize = baOut.size();
				}				
			}


			byte[] xmlBuf = xmlString.getBytes();
			// Builds the item table from the XML and thumbnail sizes plus the slide media. Readers
			// expect entry 0 to be the XML and the entry at index 1 to be the thumbnail.
			NewFileInfo.makeFileHeaderInformation(context, FileToSave, dinoteData, xmlBuf.length, nThumbnailSize);
			int nHeadInfoSize = NewFileInfo.hd.getItemCount();
			// Each entry takes three ints, 12 bytes. A -1 in the id slot ends the table, so no
			// real item can use that id.
			for (int i = 0; i < nHeadInfoSize; i++) {
				out.writeInt(NewFileInfo.hd.getItembyIdx(i).nID);
				out.writeInt(NewFileInfo.hd.getItembyIdx(i).nOffset);
				out.writeInt(NewFileInfo.hd.getItembyIdx(i).nSize);
			}
			out.writeInt(-1);

			// Items are written back to back in table order (XML, thumbnail, then media), so
			// readers can read the XML and thumbnail one after the other right after the table.
			out.write(xmlBuf);
			
			if(bSuccess) {
				out.write(baOut.toByteArray());
			}
			
			// Per slide: media objects, then background image, then thumbnail image.
			for (DioSlide slide : dinoteData.mSlide) {
				
				// Two extra passes per slide, at i equal to length and length+1, pick the
				// background and thumbnail images. For example, 3 media objects give indices 0-2
				// for media, 3 for the background and 4 for the thumbnail.
				for(int i=0; i<slide.mMediaObjects.length+2 ;i++) {

					MediaObject media;

					if(i == slide.mMediaObjects.length) {
						media = slide.mOutput != null ? slide.mOutput.mBgImage : null;						
					} else if(i == slide.mMediaObjects.length + 1) {
						media = slide.mOutput != null ? slide.mOutput.mThumbImage : null;						
					} else {
						media = slide.mMediaObjects[i];
					}
					
					if(media != null) {
						if (media.isExternalData()) {
							// External media are read through the content resolver and copied to the
							// end of the stream, as makeFileHeaderInformation counted them.
							DataInputStream in = new DataInputStream(context.getContentResolver().openInputStream((Uri.parse(media.getUri()))));
							try {
								byte[] data = new byte[8192];
								int nRead;
								while ((nRead = in.read(data)) != -1) {
									out.write(data, 0, nRead);
								}
							} finally {
								in.close();
							}
						} else {
							if(FileToSave != null) {
								// Internal media are copied from the old file by id, located
								// through FileToSave's table. An id missing there has no entry in
								// the new table either; one that is there but can't be read fails
								// the save.
								byte[] data = getMediaObject(FileToSave, media.getID());
								if(data != null) {
									out.write(data);
								} else if(FileToSave.hd.getItem(media.getID()) != null) {
									throw new IOException("Can't read media " + media.getID());
								}
							}
						}						
					}
				}
			}
			if(FileToSave != null) {
				if(FileToSave.fileName != null) {
					// The old file is deleted first so the temp copy can be renamed in its place,
					// carrying over the original name and creation time. Without a temp file, this
					// deletes the old memo after it was saved under a new name.
					File oldFile = getFileInMemoFolder(FileToSave.fileName);
					oldFile.delete();
					
					if(saveAsTmp != null) {
						saveAsTmp.renameTo(oldFile);
						NewFileInfo.fileName = FileToSave.fileName;
						NewFileInfo.createTime = FileToSave.createTime;
					}
				} else {
					return null;
				}
			}
			bOK = true;
		}catch(IOException e) {
			e.printStackTrace();
			if(e.toString().equals("java.io.IOException: No space left on device")) {
				NewFileInfo = null;
			}
		}
		finally {
			if(out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			// Any failure drops the result and deletes the file being written: the temp file when
			// the memo was being replaced, so the old memo stays, else strFileName in the memo folder.
			if (bOK == false) {
				File fd = Environment.getExternalStorageDirectory();
				fd = new File(fd, DIONOTEFODER);
				File file = saveAsTmp != null ? saveAsTmp : new File(fd, strFileName);
				file.delete();
				NewFileInfo = null;
			}
		}

		return NewFileInfo;
	}

	/**
	 * Opens the memo file, skips to the item's offset counted from the start of the file and reads
	 * exactly nSize bytes. Returns null if the id isn't in the table or on a read error. info.hd
	 * must already be filled by ReadFileHeader or ReadFile.
	 */
	public static byte[] getMediaObject(FileInfo info, int id) {
		File file = null;
		DataInputStream in = null;
		FileHeader.ItemInfo item = null;
		byte[] data = null;
		
		try {
			file = getFileInMemoFolder(info.fileName);
			item = info.hd.getItem(id);
			
			if(item == null) {
				return null;
			}
			
			in = new DataInputStream(new FileInputStream(file));
			in.skip(item.nOffset);
			// allocateItemBuffer rejects sizes that are negative or larger than the file.
			// readFully then throws EOFException if fewer bytes remain, which turns into a null
			// result.
			data = allocateItemBuffer(item.nSize, file.length());
			in.readFully(data);
		}catch(IOException e) {
			e.printStackTrace();
			data = null;
		}
		finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		return data;
	}
	
	/**
	 * Returns the thumbnail decoded from the entry at table index 1, or null when no header was
	 * loaded, the read falls short or decoding fails.
	 */
	public static Bitmap getThumbnailImg(FileInfo info) {
		Bitmap bmp = null;
		DataInputStream in = null;
		
		if(info.hd != null) {
			try {
				File file = getFileInMemoFolder(info.fileName);
				
				in = new DataInputStream(new FileInputStream(file));
				in.skip(info.hd.getItembyIdx(1).nOffset);
				byte[] data = allocateItemBuffer(info.hd.getItembyIdx(1).nSize, file.length());
				// A single read is used only if it fills the buffer; a partial read leaves bmp
				// null rather than decoding cut-off data.
				int nReadSize = in.read(data);
				if(nReadSize == data.length) {
					bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
			}
		}
		
		return bmp;
	}
	
	/**
	 * Reads only the fixed prefix into info and stores the file's modification time. Returns false
	 * on a wrong magic or on an IOException, which isn't printed.
	 */
	public static boolean ReadFileInfo(FileInfo info) {
		
		String strFileName = info.fileName;

		boolean result = false;
		
		DataInputStream in = null;
		try {
			File fd = getFileInMemoFolder(strFileName);
			in = new DataInputStream(new FileInputStream(fd));
			result = readFileInfo(info, in);
			info.lastModify = fd.lastModified();
		} catch (IOException e) {
			result = false;
		}
		finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		return result;
	}
	
	/**
	 * Reads exactly the prefix SaveFile writes and leaves the stream at the item table. Returns
	 * true without reading when either argument is null.
	 */
	public static boolean readFileInfo(FileInfo info, DataInputStream in) throws IOException {
		
		boolean result = true;
		
		if(in == null || info == null) {
			return result;
		}
		
		StringBuilder strID = new StringBuilder();
		for (int i = 0; i < PROGRAM_NAME_LENGTH; i++) {
			strID.append(in.readChar());
		}
		if (strID.toString().equals(PROGRAM_NAME) == false) {
			result = false;
			return result;
		}
		// The version is read and discarded; the reserved long below is skipped the same way.
		in.readInt();
		info.createTime = in.readLong();
		info.isAlarmOn = in.readByte() == 1 ? true: false;
		info.isTagExist = in.readByte() == 1 ? true: false;
		in.readLong();
		
		return result;
	}
	
	
	/**
	 * Returns the path only; the file itself is neither created nor checked. Throws when external
	 * storage can't be written or Sketch_Memo can't be made.
	 */
	public static File getFileInMemoFolder(String strFileName) throws IOException {
		File fd = Environment.getExternalStorageDirectory();
		if(fd == null || fd.canWrite() == false) {
			throw new IOException("Can't mrite SDCard");
		}
		fd = new File(fd, DIONOTEFODER);
		if(fd == null || (fd.exists() == false && fd.mkdir() == false)) {
			throw new IOException("Can't make directory");
		}
		return new File(fd, strFileName);
	}
	
	
	/**
	 * Works like getFileInMemoFolder for the export subfolder. mkdir makes only one level, so this
	 * throws if Sketch_Memo doesn't exist yet.
	 */
	public static File getFileInExportFolder(String strFileName) throws IOException {
		File fd = Environment.getExternalStorageDirectory();
		if(fd.canWrite() == false) {
			throw new IOException("Can't mrite SDCard");
		}
		fd = new File(fd, DIONOTE_EXPORT_FOLDER);
		if(fd.exists() == false && fd.mkdir() == false) {
			throw new IOException("Can't make directory");
		}
		return new File(fd, strFileName);
	}

	/**
	 * Writes the bitmap as PNG to the given file, replacing any existing content.
	 */
	public static void savePngImageFile(File file, Bitmap bmp) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

		out.flush();
		out.close();
	}

	/**
	 * Creates a new empty file with a unique "tmp_" name in the temp subfolder. The suffix is used
	 * as given, so it needs its dot, e.g. ".png".
	 */
	public static File getFileInDioTempFolder(String dotExtention) throws IOException {
		File fd = Environment.getExternalStorageDirectory();
		if(fd.canWrite() == false) {
			throw new IOException("Can't mrite SDCard");
		}
		fd = new File(fd, DIONOTE_TEMPORARY_FOLDER);
		if(fd.exists() == false && fd.mkdir() == false) {
			throw new IOException("Can't make directory");
		}
		return File.createTempFile("tmp_", dotExtention, fd);
	}
	/**
	 * Same as the two-argument form, with the thumbnail loaded.
	 */
	public static boolean ReadFileHeader(FileInfo info) throws FileNotFoundException {
		return ReadFileHeader(info, true);
	}
	/**
	 * Fills info with the prefix fields, the item table, tags, alarm and, if asked, the thumbnail,
	 * without building slides. Returns false for a missing name, a table not starting with id 0, a
	 * short XML read, parser errors or an IOException.
	 */
	public static boolean ReadFileHeader(FileInfo info, boolean bNeedThumbNail) throws FileNotFoundException {

		String strFileName = info.fileName;

		boolean result = true;
		
		if(strFileName == null) {
			return false;
		}
		
		DataInputStream in = null;
		try {
			File fd = getFileInMemoFolder(strFileName);
			in = new DataInputStream(new FileInputStream(fd));
			// Leaves the stream at the start of the item table.
			readFileInfo(info, in);
			info.lastModify = fd.lastModified();
			
			info.hd = new FileHeader();
			int nID = in.readInt();

			// The first entry must be the XML (id 0); its size sets how much is read below.
			if (nID != 0) {
				return false;
			}
			int nOffset = in.readInt();
			int nSize = in.readInt();

			info.hd.setNewItem(nID, nOffset, nSize);
			int nBinaryCount = 0;

			// The other entries, up to the -1 terminator, are recorded for later offset lookups.
			while ((nID = in.readInt()) != -1) {

				int nItemOffset = in.readInt();
				int nItemSize = in.readInt();

				nBinaryCount++;
				info.hd.setNewItem(nID, nItemOffset, nItemSize);
			}
			
			// The XML starts right after the terminator, so it is read in sequence without
			// seeking.
			byte[] data = allocateItemBuffer(nSize, fd.length());
			int nReadedBytes = in.read(data);
			if(nReadedBytes < data.length) {
				return false;
			}

			DioNoteXMLparser xmlHandler = null;

			try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// DioNoteXMLparser matches on local names, which a SAX parser reports only when namespace aware
			spf.setNamespaceAware(true);
			SAXParser sp;

				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setEntityResolver(NO_EXTERNAL_ENTITIES);

			// true selects the simple read, which stops after tags and alarm by throwing
			// DioSimpleReadCompleteException, handled below.
			xmlHandler = new DioNoteXMLparser(true, 0);
				xr.setContentHandler(xmlHandler);
				InputSource is = new InputSource(new ByteArrayInputStream(data));

				xr.parse(is);
				xmlHandler.getParsedData();
			} catch (SAXException e) {
				// In simple mode the parser ends with this exception, which carries the tags and alarm.
				if(e instanceof DioSimpleReadCompleteException) {
					StringBuilder strTags = new StringBuilder(); 

					DioNoteInfo dinoteData = ((DioSimpleReadCompleteException)e).noteInfo;
					
					// Tags are joined with ", ", e.g. ["a","b"] becomes "a, b".
					int nTagCount = dinoteData.mTag.size();
					strTags = new StringBuilder();
					if (nTagCount > 0) {
						strTags.append(dinoteData.mTag.get(0));
					}
					for (int i = 1; i < nTagCount; i++) {
						strTags.append(", ");
						strTags.append(dinoteData.mTag.get(i));
					}
					info.Tag = strTags.toString();
					info.alarm = dinoteData.mAlarm;
					
				} else {				
				e.printStackTrace();
				    return false;
				}
					
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return false;
		    }

			// The thumbnail follows the XML directly, so the stream is already at its start.
			if (bNeedThumbNail && result) {
				data = allocateItemBuffer(info.hd.getItembyIdx(1).nSize, fd.length());
				nReadedBytes = in.read(data);
				if(nReadedBytes == data.length) {
					info.thumbImg = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}

		return result;
	}
	
	/**
	 * Loads a full memo: the prefix, item table, a complete XML parse at the given dpi, tags,
	 * alarm and thumbnail go into FileToRead, and the parsed note is returned. Returns null when
	 * the file is missing, the table doesn't start with id 0, the XML read is short, the XML is
	 * malformed, the parser yields nothing or an IOException occurs.
	 */
	public static DioNoteInfo ReadFile(FileInfo FileToRead, int dpi) {

		if(FileToRead == null) {
			return null;
		}
		
		String strFileName = FileToRead.fileName;

		DataInputStream in = null;
		DioNoteInfo dinoteData = null;

		try {
			File fd = getFileInMemoFolder(strFileName);
			if(fd != null && fd.exists() == false) {
				return null;
			}
			
			in = new DataInputStream(new FileInputStream(fd));
			readFileInfo(FileToRead, in);

			// The instance from getInstance is cleared and named first. A SAX error returns null;
			// parser-configuration errors are only printed, so then that instance is what gets
			// returned.
			dinoteData = DioNoteInfo.getInstance();
			dinoteData.clear();
			dinoteData.mFileName = strFileName;
	
			FileToRead.hd = new FileHeader();
			int nID = in.readInt();

			if (nID != 0) {
				return null;
			}
			int nOffset = in.readInt();
			int nSize = in.readInt();

			FileToRead.hd.setNewItem(nID, nOffset, nSize);

			int nBinaryCount = 0;

			while ((nID = in.readInt()) != -1) {

				int nItemOffset = in.readInt();
				int nItemSize = in.readInt();

				nBinaryCount++;
				FileToRead.hd.setNewItem(nID, nItemOffset, nItemSize);
			}
			
			byte[] data = allocateItemBuffer(nSize, fd.length());
			int nReadedBytes = in.read(data);
			if(nReadedBytes < data.length) {
				return null;
			}

			DioNoteXMLparser xmlHandler = null;
			
			try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// DioNoteXMLparser matches on local names, which a SAX parser reports only when namespace aware
			spf.setNamespaceAware(true);
			SAXParser sp;

				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setEntityResolver(NO_EXTERNAL_ENTITIES);

				xmlHandler = new DioNoteXMLparser(false, dpi);
				xr.setContentHandler(xmlHandler);
				InputSource is = new InputSource(new ByteArrayInputStream(data));

				xr.parse(is);
				// Replaced by the parser's result on success.
				dinoteData = xmlHandler.getParsedData();
				if (dinoteData == null) {
					return null;
				}

				int nTagCount = dinoteData.mTag.size();
				StringBuilder strTags = new StringBuilder();
				if (nTagCount > 0) {
					strTags.append(dinoteData.mTag.get(0));
				}
				for (int i = 1; i < nTagCount; i++) {
					strTags.append(", ");
					strTags.append(dinoteData.mTag.get(i));
				}
				FileToRead.Tag = strTags.toString();
				FileToRead.alarm = dinoteData.mAlarm;
			} catch (SAXException e) {				
				e.printStackTrace();
				return null;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
		    }

			// The thumbnail is read straight after the XML; a short read skips it without failing
			// the load.
			data = allocateItemBuffer(FileToRead.hd.getItembyIdx(1).nSize, fd.length());
			nReadedBytes = in.read(data);
			if(nReadedBytes == data.length) {
				FileToRead.thumbImg = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
			}
			
			FileToRead.lastModify = fd.lastModified();

		} catch (IOException e) {
			e.printStackTrace();
			dinoteData = null;
		}finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}

		return dinoteData;
	}

	/**
	 * Looks for strFileName plus ".dnt" in the memo folder and returns that name if it exists,
	 * else null.
	 */
	public static String isExistFileName(String strFileName) {
		try {
			File file = getFileInMemoFolder(strFileName + ".dnt");
			if (file.exists())
				return file.getName();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Type 1 maps to png, 2 to txt, 3 to rtf, and anything else to jpg. With IsBasedOnIndex false
	 * it tries name_1.ext up to name_nCount.ext and returns the first that exists, e.g. "memo",
	 * type 1 and count 3 give memo_1.png, memo_2.png, memo_3.png. With true it checks only
	 * name.ext.
	 */
	public static String isExistFileName(String strFileName, int nFileType, boolean IsBasedOnIndex, int nCount) {
		String strExt = "jpg";

		switch (nFileType) {
		case 1:
			strExt = "png";
			break;
		case 2:
			strExt = "txt";
			break;
		case 3:
			strExt = "rtf";
			break;
		}

		if (IsBasedOnIndex == false) {
			for (int i = 0; i < nCount; i++) {
				File file;
				try {
					file = getFileInExportFolder(strFileName + "_" + (i + 1) + "." + strExt);
					if (file.exists()) {
						return file.getName();
					}
				} catch (IOException e) {
					// A folder error stops the search, and the method reports no match.
					break;
				}
			}
		} else {
			File file;
			try {
				file = getFileInExportFolder(strFileName + "." + strExt);
				if (file.exists())
					return file.getName();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Returns the text after the last dot, e.g. "a.b.png" gives "png" and "note." gives an empty
	 * string; null for a null path or a path with no dot.
	 */
	public static String getFileExt(String strPath) {
		String strExt = null;

		if (strPath != null) {
			int nIndex = strPath.lastIndexOf(".");
			if (nIndex != -1) {
				strExt = strPath.substring(nIndex + 1);
			}
		}
		return strExt;
	}

	/**
	 * Guards allocations sized from the table: a size of 5000 in a 4000-byte file, or -1, throws
	 * IOException instead of allocating.
	 */
	private static byte[] allocateItemBuffer(int nSize, long lFileLength) throws IOException {
		if (nSize < 0 || nSize > lFileLength) {
			throw new IOException("Invalid item size: " + nSize);
		}
		return new byte[nSize];
	}

	public boolean DeleteFile(int[] idxArray)
	{

		return true;
	}

	public boolean UpdateFileInfo() {
		
		return true;
	}
	
	/**
	 * Writes "1" or "0" to the config_mode file named in CONFIG_FILE_PATH, walking that path level
	 * by level and creating each missing directory. Returns false if any mkdir fails or an
	 * IOException occurs while writing.
	 */
	public static boolean updateConfigFile(boolean bEnable) {
		DataOutputStream out = null;
		File file;

		boolean bOK = true;
		final String CONFIG_FILE_PATH = "/sys/devices/platform/s3c2410-i2c.2/i2c-adapter/i2c-2/2-004a/config_mode";

		file = new File(CONFIG_FILE_PATH);
		try {
			file = new File("/sys");
			if (file.exists() == false) {
				bOK = file.mkdir();
			}

			file = new File(file, "devices");
			if (bOK && file.exists() == false) {
				bOK = file.mkdir();
			}

			file = new File(file, "platform");
			if (bOK && file.exists() == false) {
				bOK = file.mkdir();
			}

			file = new File(file, "s3c2410-i2c.2");
			if (bOK && file.exists() == false) {
				bOK = file.mkdir();
			}			

			file = new File(file, "i2c-adapter");
			if (bOK && file.exists() == false) {
				bOK = file.mkdir();
			}
			
			file = new File(file, "i2c-2");
			if (bOK && file.exists() == false) {
				bOK = file.mkdir();
			}
			
			file = new File(file, "2-004a");
			if (bOK && file.exists() == false) {
				bOK = file.mkdir();
			}
			
			if (bOK == false) {
				return false;
			}
			file = new File(file, "config_mode");
			// createNewFile does nothing when the file already exists; the FileOutputStream below
			// truncates it either way.
			file.createNewFile();

			out = new DataOutputStream(new FileOutputStream(file));
			out.writeBytes(bEnable ? "1" : "0");
		} catch (IOException e) {
			e.printStackTrace();
			bOK = false;
		}finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bOK;
	}
}
