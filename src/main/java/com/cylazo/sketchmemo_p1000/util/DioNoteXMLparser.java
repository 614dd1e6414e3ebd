/*
 * Reads a note XML document through SAX into a DioNoteInfo: header data (default slide size,
 * keywords, tags, alarm), then slides holding an ink layer (strokes and text) and an output layer
 * (strokes, shapes, tables, text and media objects). The boolean start* flags record which
 * elements are open. startElement creates objects and opens buffers, characters fills those
 * buffers, and endElement parses them and attaches the finished sprites to the current slide,
 * output, shape or table cell. Styled text is built in a SpannableStringBuilder using zero-length
 * marker spans that are replaced by real spans when their tag closes. In simple mode parsing stops
 * early by throwing DioSimpleReadCompleteException once the header is read, and getParsedData
 * returns the result once parsing has ended.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;

import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;
import com.cylazo.sketchmemo_p1000.util.data.AlarmData;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioShape;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.DioString;
import com.cylazo.sketchmemo_p1000.util.data.DioTable;
import com.cylazo.sketchmemo_p1000.util.data.GPSData;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;
import com.cylazo.sketchmemo_p1000.util.data.OutputData;
import com.cylazo.smartmemo.engine.sprites.SpriteFactory;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose parse state lives entirely in instance fields, so one instance parses one
 * document at a time.
 */
public class DioNoteXMLparser extends DefaultHandler 
{
	/**
	 * Result of the parse; set when the root element opens, either to the shared DioNoteInfo
	 * instance (full read) or to a new object (simple read).
	 */
	DioNoteInfo data;
	/**
	 * Flags that are true while the element of that name is open; most start* branches in the SAX
	 * callbacks test them to decide where content belongs.
	 */
	boolean startDioNote, startKeyword, startTag, startSlide, startInk, startOutput, startString, startStroke, startPoint, startTime, startShape, firstPoint, firstY, lastX;
	boolean startTable, startTableInfo, startCell, startRectlist;
	int nLastX, nFirstY;
	StrokeSprite curStroke;
	DioSlide curSlide;
	OutputData curOutput;
	DioShape curShape;
	DioTable curTable;
	DioTable.Cell curCell;
	TextSprite curString;
	/**
	 * curSlideIdx starts at -1 on the root element so the first slide counts as 0; curCellIdx is
	 * reset to -1 per table so the first cell maps to index 0.
	 */
	int curShapeIdx, curStrokeIdx, curSlideIdx, curTableIdx, curCellIdx, curStringIdx;
	/**
	 * When true, only header data is read and parsing is cut short at the first slide or alarm.
	 */
	boolean bSimpleRead;
	/**
	 * Set when the keyword and tag elements close; a simple read ends at the alarm only after both
	 * have been seen.
	 */
	boolean readTag, readKeyword;
	
	/**
	 * State of the string element being read, set by makeString and consumed when that string
	 * element closes; sb is nulled afterwards.
	 */
	Rect curStringRect;
	Layout.Alignment curStringAlignment;
	SpannableStringBuilder sb;
	
	/**
	 * Raw point and time text, gathered across characters() calls because SAX may deliver one
	 * element's text in several chunks.
	 */
	StringBuilder pointString, timeString;
	DioString curOutputString;
	
	SpriteFactory spriteFactory = new SpriteFactory();
	
	/**
	 * Static, so every constructor call overwrites it for all instances; endFont uses it to turn
	 * point sizes into pixels.
	 */
	static int device_dpi = DisplayMetrics.DENSITY_HIGH;
	
	public DioNoteXMLparser( boolean bSimple, int dpi )
	{
		bSimpleRead = bSimple;
		readTag = readKeyword = false;
		DioNoteXMLparser.device_dpi = dpi;
	}
	
	public DioNoteInfo getParsedData() 
	{
		return data;
	}
	
	/* ALARM SET */
	private AlarmData makeAlarm( Attributes attr )
	{
		boolean alarmOn, vibrate;
		String uri, ring;
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy,MM,dd HH:mm");
		
		// The time attribute is read in the "yyyy,MM,dd HH:mm" form; the result is stored in
		// data.mAlarm and also returned.
		int slideID = Integer.parseInt( attr.getValue("slideid") );
		ParsePosition pos = new ParsePosition(0);
		Date setTime = formatter.parse( attr.getValue("time"), pos );
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( setTime );
		
		alarmOn = Boolean.parseBoolean( attr.getValue("on") );
		vibrate = Boolean.parseBoolean( attr.getValue("vibrate") );
		uri = attr.getValue("uri");
		ring = attr.getValue("ring");
		data.mAlarm = new AlarmData( slideID, calendar, alarmOn, vibrate, uri, ring);
		return data.mAlarm;
	}
	
	/* SLIDE */
	private DioSlide makeSlide( Attributes attr )
	{
		// Size is "width height" separated by one space, e.g. "800 1280" gives a 800x1280 slide.
		String[] sizeParts = attr.getValue("size").split(" ");
		curSlide = new DioSlide( Integer.parseInt(sizeParts[0]), Integer.parseInt(sizeParts[1]));
		
		// Each slide pushes its bounds into both DioDrawEngine and Setting, so after parsing both
		// hold the size of the last slide read.
		DioDrawEngine.getInstance().setCanvasRect( new Rect( 0, 0, curSlide.GetWidth(), curSlide.GetHeight() ) );
		
		curSlide.mBgColor = Color.parseColor(attr.getValue("bgcolor"));

		Setting.getInstance().setCanvasRect(new Rect(0, 0, curSlide.GetWidth(), curSlide.GetHeight()));
		return curSlide;
	}
	
	/* STROKE */
	private StrokeSprite makeStroke( Attributes attr )
	{
		// Types other than fill, mark, blur and emboss stay WRITE.
		StrokeSprite.Type type = StrokeSprite.Type.WRITE;

		String pen_type = attr.getValue("type");
		if (pen_type.equals("fill")) {
			type = StrokeSprite.Type.FILL;
		} else if (pen_type.equals("mark")) {
			type = StrokeSprite.Type.MARK;
		} else if (pen_type.equals("blur")) {
			type = StrokeSprite.Type.BLUR;
		} else if (pen_type.equals("emboss")) {
			type = StrokeSprite.Type.EMBOSS;
		}
		
		curStroke = spriteFactory.createStrokeSprite(type, Integer.parseInt( attr.getValue("width") ), Color.parseColor( attr.getValue("color") ));
		return curStroke;
	}
	
	/* TABLE */
	private void makeTable( Attributes attr )
	{
		// The rect attribute is "left,top,right,bottom", matching Rect's constructor order; the
		// row count is passed before the column count.
		String[] rect = attr.getValue("rect").split(",");
		String column = attr.getValue("col");
		String row = attr.getValue("row");
		
		curTable = new DioTable( Integer.parseInt(row), Integer.parseInt(column), new Rect( Integer.parseInt(rect[0]), Integer.parseInt(rect[1]), Integer.parseInt(rect[2]),Integer.parseInt(rect[3])));
	}
	
	/* STRING */
	private void makeString( Attributes attr )
	{
		String[] rect = attr.getValue("rect").split(",");
		String align = attr.getValue("align");
		
		curStringRect = new Rect( Integer.parseInt(rect[0]), Integer.parseInt(rect[1]),Integer.parseInt(rect[2]), Integer.parseInt(rect[3]));
		
		// A missing or unrecognised align stays ALIGN_NORMAL; "right" maps to ALIGN_OPPOSITE.
		curStringAlignment = Layout.Alignment.ALIGN_NORMAL;
		if( align != null )
		{
			if( align.equalsIgnoreCase("left") )
				curStringAlignment = Layout.Alignment.ALIGN_NORMAL;
			else if( align.equalsIgnoreCase("center") )
				curStringAlignment = Layout.Alignment.ALIGN_CENTER;
			else if( align.equalsIgnoreCase("right") )
				curStringAlignment = Layout.Alignment.ALIGN_OPPOSITE;
		}
		
		// Each string element starts a fresh styled buffer that inline tags and character data are
		// appended to.
		sb = new SpannableStringBuilder();
	}
	
	/**
	 * Will be used to push style information onto the stack. This depends on
	 * the fact that SpannableStringBuilder masks the actual nesting from us. Instead, when
	 * we call end on a particular tag, we just pop any extra spans which were pushed after
	 * the tag and that are now on top. 
	 */

	private static void start(SpannableStringBuilder text, Object mark) {
		// Marks where a style begins with a zero-length span at the current end of the text; the
		// span grows or is replaced when the tag closes.
		int len = text.length();
		text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
	}

	private static void end(SpannableStringBuilder text, Class kind,
			Object repl) {
		// Replaces the newest marker of the given kind with repl covering the text added since the
		// marker; if nothing was added, the marker is just dropped.
		int len = text.length();
		Object obj = getLast(text, kind);
		int where = text.getSpanStart(obj);

		text.removeSpan(obj);

		if (where != len) {
			text.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	// Font tag handler.
	private static class Font {
		public String mColor;
		public String mSize;

		public Font(String color, String size) {
			mColor = color;
			mSize = size;
		}
	}

	/**
	 * Works like start, but the marker carries the font attributes for endFont to read.
	 */
	private static void startFont(SpannableStringBuilder text,
			Attributes attributes) {
		String color = attributes.getValue("", "color");
		String size = attributes.getValue("", "size");

		int len = text.length();

		text.setSpan(new Font(color, size), len, len, Spanned.SPAN_MARK_MARK);
	}

	private static void endFont(SpannableStringBuilder text) {
		// Like end, but may emit two spans from one marker: a color span and a size span over the
		// same range.
		int len = text.length();
		Object obj = getLast(text, Font.class);
		int where = text.getSpanStart(obj);

		text.removeSpan(obj);

		if (where != len) {
			Font f = (Font) obj;

			if (f != null) {
				if (f.mColor != null && f.mColor.length() > 0) {
					int nColor = Color.parseColor(f.mColor);
					// Alpha is forced to opaque, e.g. "#0000FF00" parses to 0x0000FF00 and becomes
					// 0xFF00FF00.
					text.setSpan(new ForegroundColorSpan(0xff000000 | nColor), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (f.mSize != null && f.mSize.length() > 0) {
					int nSize = Integer.parseInt(f.mSize);
					// Size is taken as points at 72 per inch; at 240 dpi, size 12 gives 240*12/72
					// = 40 pixels (integer division).
					text.setSpan(new AbsoluteSizeSpan(device_dpi * nSize / 72), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}
	
	private static Object getLast(Spanned text, Class kind) {
		/*
		 * This knows that the last returned object from getSpans() will be the most
		 * recently added.
		 */
		Object[] objs = text.getSpans(0, text.length(), kind);

		if (objs.length == 0) {
			return null;
		} else {
			return objs[objs.length - 1];
		}
	}
	
	/**
	 * Marker types only; end() finds the open marker by class and swaps in the matching Android
	 * span.
	 */
	private static class Bold {	}

	private static class Italic { }
	
	private static class Underline {}
	
	private static class Strike {	}
	
	/**
	 * Opens a style marker for b, i, u, strike or font; any other tag is ignored, and the result
	 * is always true.
	 */
	private boolean ControlString( String localName, Attributes attributes )
	{
		if( localName.equalsIgnoreCase("b") )
		{
			start(sb, new Bold());
		}
		if( localName.equalsIgnoreCase("i") )
		{
			start(sb, new Italic());
		}
		if( localName.equalsIgnoreCase("u") )
		{
			start(sb, new Underline());
		}
		if( localName.equalsIgnoreCase("strike") )
		{
			start(sb, new Strike());
		}
		if( localName.equalsIgnoreCase("font") )
		{
			startFont(sb, attributes);
		}
		return true;
	}
	
	/**
	 * Appends character data with HTML-like whitespace handling: each run of spaces or newlines
	 * becomes one space, and none is added when the text so far is empty or already ends in a
	 * space or newline.
	 */
	private void stringCharacters(char ch[], int start, int length) {
		char pred;
		StringBuilder charsb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char c = ch[i + start];
			// Only ' ' and '\n' count as whitespace here; tabs and carriage returns are copied as
			// they are.
			if (c == ' ' || c == '\n') {
				int len = charsb.length();
				// With nothing buffered yet, the previous character is taken from sb so whitespace
				// across chunk boundaries still collapses; an empty sb acts like a newline so
				// leading spaces are dropped. E.g. "a \n b" becomes "a b".
				if (len == 0) {
					len = sb.length();
					if (len == 0) {
						pred = '\n';
					} else {
						pred = sb.charAt(len - 1);
					}
				} else {
					pred = charsb.charAt(len - 1);
				}
				if (pred != ' ' && pred != '\n') {
					charsb.append(' ');
				}
			} else {
				charsb.append(c);
			}
		}
		sb.append(charsb);
	}

	/* CELL */
	private void setCellAttribute( Attributes attr )
	{
		// curCell stays null whenever the index cannot be resolved, so a later string in that cell
		// is built but attached nowhere.
		curCell = null;
		if( curTable == null || curTable.nRowCnt <= 0 || curCellIdx < 0 )
			return;
		// The running cell index is split by the row count: with 3 rows, index 4 gives
		// cells[1][1].
		final int nFirst = curCellIdx / curTable.nRowCnt;
		final int nSecond = curCellIdx % curTable.nRowCnt;
		if( nFirst >= curTable.cells.length || curTable.cells[nFirst] == null || nSecond >= curTable.cells[nFirst].length )
			return;
		curCell = curTable.cells[nFirst][nSecond];
		if( curCell == null )
			return;
		curCell.setAlign( attr.getValue("align") );
		curCell.setMerged( attr.getValue("merged") );
	}
	
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		// The root element gives the default slide size as "width,height", with spaces allowed
		// around each number.
		if (localName.equalsIgnoreCase("diomemo")) // DioNote
		{
			// set the default data size
			final String defaultSize = attributes.getValue("defaultSlideSize").trim();
			String[] widthHeight = defaultSize.split(",");
			final int nWidth = Integer.parseInt(widthHeight[0].trim());
			final int nHeight = Integer.parseInt(widthHeight[1].trim());

			startDioNote = true;
			
			if(!bSimpleRead)
			{
				// A full read reuses the shared instance and clears it, keeping only its file name
				// across the clear.
				this.data = DioNoteInfo.getInstance();
				String filename = data.mFileName;
				data.clear();
				data.mFileName = filename;
			}
			else
				data = new DioNoteInfo(2);
			
			data.setDefaultSize(nWidth, nHeight);

			curSlideIdx = -1;
		}

		// The root element itself falls through here too but matches none of the branches.
		if(startDioNote)
		{
			if( localName.equalsIgnoreCase("keyword") ) // KEYWORD
			{
				startKeyword = true;
			}
			else if( localName.equalsIgnoreCase("tag") ) // TAG
			{
				startTag = true;
			}
			else if( localName.equalsIgnoreCase("alarm") ) // ALARM
			{

				makeAlarm(attributes);
				// In simple mode the alarm ends the read only after both keyword and tag elements
				// have closed; otherwise parsing continues.
				if( bSimpleRead && readKeyword && readTag )
					throw new DioSimpleReadCompleteException(data);
			}

			else if( localName.equalsIgnoreCase("slide") ) 
			{
				// A simple read never enters slides: the first slide ends the parse with what has
				// been gathered.
				if( bSimpleRead )
					throw new DioSimpleReadCompleteException(data);
				
				curSlideIdx++;
				startSlide = true;
				data.mSlide.add( makeSlide(attributes) );
			}

			// The slide element is tested again here, but matches none of the inner names.
			if( startSlide )
			{
				if( localName.equalsIgnoreCase("ink") ) // INK
				{
					startInk = true;
				}
	 			else if( localName.equalsIgnoreCase("output") ) // OUTPUT
	 			{
	 				startOutput = true;
	 				curOutput = curSlide.mOutput = new OutputData();
	 				curOutput.lastMode = Integer.parseInt( attributes.getValue("lastMode") );
	 				curOutput.lastScope = Integer.parseInt( attributes.getValue("lastScope") );
	 			}
	 			else if( localName.equals("mediaobject") && !startInk && !startOutput )		// MEDIAOBJECT
	 			{
	 				int nID = Integer.parseInt( attributes.getValue("id"));
	 				int nType = MediaObject.getItemType(nID);
	 				MediaObject obj = null;
	 				if( nType != -1 )
	 				{
	 					obj = new MediaObject(nID);
	 					curSlide.mMediaObjects[ nType ] = obj;
	 					data.mObjectList.add(obj);
	 				}
	 			}
	 			else if( localName.equalsIgnoreCase("gps") )
	 			{
	 				curSlide.mGpsData = new GPSData( Float.parseFloat(attributes.getValue("latitude")), Float.parseFloat(attributes.getValue("longitude")));
	 			}
	 			
				if( startInk )
				{
					if( localName.equalsIgnoreCase("stroke") )
					{
						startStroke = true;
						// The stroke is added to the slide immediately; its points are filled in
						// when the stroke element closes.
						curSlide.listOfSprites.add(makeStroke(attributes));
						firstPoint = true;
		 				lastX = firstY = false;
					}
					else if( localName.equalsIgnoreCase("string") )
					{
						startString = true;
						makeString(attributes);
					}
					else
					{
						// Point, time and inline style tags are only recognised inside an open
						// stroke or string respectively.
						if( startStroke )
						{
							if( localName.equalsIgnoreCase("point") )
							{
								startPoint = true;
								pointString = new StringBuilder();
							}
							else if( localName.equalsIgnoreCase("time") )
							{
								startTime = true;
								timeString = new StringBuilder();
							}
						}
						else if( startString )
						{
							ControlString( localName, attributes );
						}
					}
				}
				else if( startOutput )
				{
					if( localName.equalsIgnoreCase("stroke") )
					{
						startStroke = true;
						curOutput.freedraw.add(makeStroke(attributes));
						firstPoint = true;
		 				lastX = firstY = false;
					}
					else if( localName.equalsIgnoreCase("shape") )
					{
						startShape = true;
						makeShape( attributes );
					}
					else if( localName.equalsIgnoreCase("table") )
					{
						// Cell counting restarts per table so cell indices index into that table's
						// grid from 0.
						startTable = true;
						curCellIdx = -1;
					}
					else if( !startShape && !startTable && localName.equalsIgnoreCase("string") )
					{
						makeString(attributes);
						startString = true;
					}
					else if( localName.equals("mediaobject"))	// MEDIAOBJECT
					{
						int nID = Integer.parseInt( attributes.getValue("id"));
						MediaObject obj = new MediaObject(nID);
						
		 				// A media object under output is either the thumbnail (thumb item type)
		 				// or, for any other type, the background image.
		 				if( MediaObject.getItemType(nID) == DioSlide.mediaType.TYPE_THUMB.ordinal() )
		 				{
		 					curOutput.mThumbImage = obj;
		 				}
		 				else
		 				{
		 					curOutput.mBgImage = obj;
		 				}
		 				
		 				data.mObjectList.add(obj);
	 				}

					if( startStroke )
					{
						if( localName.equalsIgnoreCase("point") )
						{
							startPoint = true;
							pointString = new StringBuilder();
						}
						else if( localName.equalsIgnoreCase("time") )
						{
							startTime = true;
							timeString = new StringBuilder();
						}
					}
					else if( startShape )
					{
						if( localName.equalsIgnoreCase("point") )
						{
							startPoint = true;
							pointString = new StringBuilder();
						}
						else if( localName.equalsIgnoreCase("string") )
						{
							startString = true;
							makeString(attributes);
						}
						// For the shape's own string element this call has no effect; inline style
						// tags inside it open markers.
						if( startString )
						{
							ControlString( localName, attributes );
							
							if( localName.equalsIgnoreCase("rectlist") )
								startRectlist = true;
						}
					}
					else if( startTable )
					{
						if( localName.equalsIgnoreCase("tableinfo") )
						{
							startTableInfo = true;
							makeTable(attributes);
						}
						if( localName.equalsIgnoreCase("cell") )
						{
							startCell = true;
							curCellIdx++;
							setCellAttribute( attributes );
						}
						// A string only starts once a cell is open; strings inside tableinfo are
						// not read.
						if( startCell )
						{
							if( localName.equalsIgnoreCase("string") )
							{
								startString = true;
								makeString(attributes);
							}
							if( startString )
							{
								ControlString( localName, attributes );
							}
						}
					}
					else if( startString )
					{
						ControlString( localName, attributes );
					}
				}
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Trimmed text is used only to skip whitespace-only chunks outside strings and for
		// keywords, tags and tableinfo; stroke and string data below use the untrimmed chunk so
		// numbers and spaces split across chunks join correctly, and a space alone between two
		// style tags still separates their words.
		String text = new String(ch, start, length).trim();

		if(text.length() != 0 || startString)
		{
			if( startKeyword )
			{
				// Keywords split on exactly ", " while tags split on "," and are trimmed: "a, b,c"
				// gives keywords "a" and "b,c" but tags "a", "b" and "c".
				String[] keywords = text.split(", ");
				for( int i=0; i < keywords.length ; i++ )
					data.mKeyword.add(keywords[i]);
			}
			else if( startTag )
			{
				String[] tags = text.split(",");
				for( int i=0; i < tags.length ; i++ )
					data.mTag.add(tags[i].trim());
			}
			else if( startSlide )
			{
				if( startInk )
				{
					if( startStroke )
					{
						text = new String( ch, start, length );
						controlStroke( ch, start, length, text );
					}
					else
					{
						if( startShape )
						{
							
						}
						else if( startString )
						{
							stringCharacters(ch, start, length);
						}
					}
					
				}
				else if (startOutput) {
					if( startStroke )
					{
						text = new String( ch, start, length );
						controlStroke( ch, start, length, text );
					}
					else
					{
						if( startString )
							stringCharacters(ch, start, length);
						else if( startShape )
						{
							if( startPoint )
								pointString.append(new String( ch, start, length ));
						}
						else if( startTable )
						{
							if( startTableInfo )
							{
								// Table info text is "widths,heights", each a space-separated
								// list, e.g. "100 120,40 40 40" with 2 columns and 3 rows sets
								// widths 100,120 and heights 40,40,40.
								String[] widtheight = text.split(",");
								String[] widths = widtheight[0].split(" ");
								String[] heights = widtheight.length > 1 ? widtheight[1].split(" ") : new String[0];
								
								// Counts are clamped to the table's size and the values supplied,
								// so extra or missing numbers are ignored rather than overflowing
								// the arrays.
								final int nRows = Math.min( curTable.nRowCnt, Math.min( heights.length, curTable.nRowHeight.length ) );
								for( int i=0; i < nRows ; i++ )
								{
									curTable.nRowHeight[i] = Integer.parseInt(heights[i]);
								}
								final int nColumns = Math.min( curTable.nColumnCnt, Math.min( widths.length, curTable.nColumnWidth.length ) );
								for( int i=0; i < nColumns ; i++ )
								{
									curTable.nColumnWidth[i] = Integer.parseInt(widths[i]);
								}
								
							}
						}
					}
				}
			}
		}
	}
	
	private boolean makeShape( Attributes attributes )
	{
		String type = attributes.getValue("", "type");
		String fillcolor = attributes.getValue( "", "fillcolor" );
		String width = attributes.getValue("", "width");		
		String color = attributes.getValue("", "color");
		
		DioShape.ShapeType shapetype = DioShape.ShapeType.POLYGON;
		
		// Square, triangle and any unknown type become POLYGON.
		if( type.equals("square") || type.equals("triangle"))
			shapetype = DioShape.ShapeType.POLYGON;
		else if( type.equals("circle") )
			shapetype = DioShape.ShapeType.CIRCLE;
		else if( type.equals("line"))
			shapetype = DioShape.ShapeType.LINE;
			
		int backColor = Color.BLACK;
		int nColor = Color.BLACK;
		// Color is cut to 9 characters, the length of "#AARRGGBB", and an unparsable value falls
		// back to black.
		if( color.length() > 9 )
		{
			color = color.substring(0, 9 );
		}

		try
		{
			nColor = Color.parseColor(color);
		}
		catch( IllegalArgumentException e )
		{
			nColor = Color.BLACK;
		}
		
		curShape = new DioShape( shapetype, nColor );
		// The shape joins the current slide's output list immediately; its points and text are
		// attached when those child elements close.
		curSlide.mOutput.shapes.add(curShape);
		
		// Width defaults to 5 when the attribute is absent or is the literal text "null".
		int nWidth = 5;
		if( width != null && width.equals("null") == false )
			nWidth = Integer.parseInt(width);

		curShape.stroke = spriteFactory.createStrokeSprite(StrokeSprite.Type.WRITE, nWidth, nColor );
		
		if( fillcolor != null && fillcolor.length() > 0 )
		{
			backColor = Color.parseColor(fillcolor);
			curShape.setFillColor( backColor );
		}
		return true;
	}
	
	/**
	 * Point text is "x y, x y, ...": "10 20, 30 40" gives points (10,20) and (30,40), each with
	 * timestamp 0, replacing any points already in the shape's stroke.
	 */
	private void makeShapePoint()
	{
		if( pointString != null )
		{
			String line = pointString.toString().trim();
			String points[] = line.split(",");
			String xy[] = points[0].trim().split(" ");
			Point pt = new Point( Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) );
			curShape.stroke.strokeSeries.clear();
			curShape.stroke.addPoint(pt, 0);
			int nSize = points.length;
			for( int k=1; k < nSize ; k++ )
			{
				points[k] = points[k].trim();
				// Empty entries from a trailing or doubled comma are skipped, as are entries
				// without two numbers.
				if( points[k].length() == 0 )
					continue;
				xy = points[k].split(" ");
				if( xy.length >= 2 )
				{
					curShape.stroke.addPoint(new Point( Integer.parseInt( xy[0] ), Integer.parseInt( xy[1] ) ), 0);
				}
			}
			curShape.stroke.endStroke();
		}
	}
	
	/**
	 * Turns the buffered point and time text of the closing stroke into stroke data; any parse
	 * exception propagates to endElement, which then clears curStroke.
	 */
	private void makeStrokeSprite() throws Exception
	{
		if( startStroke )
		{
			if( pointString != null )
			{
				String line = pointString.toString().trim();
				// Buffers are nulled so the next stroke does not reuse this stroke's text.
				pointString = null;
				String points[] = line.split(",");
				String xy[] = points[0].trim().split(" ");
				// The drag behaviour moves the factory's (0,0) point to the first pair; the
				// sprite's moveBy refuses moves near the canvas edge and would leave it at (0,0).
				curStroke.dragBehavior.moveBy(new Point( Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) ));
				int nSize = points.length;
				for( int k=1; k < nSize ; k++ )
				{
					points[k] = points[k].trim();
					if( points[k].length() == 0 )
						continue;
					xy = points[k].split(" ");
					if( xy.length >= 2 )
						curStroke.addPoint(new Point( Integer.parseInt( xy[0] ), Integer.parseInt( xy[1] ) ), 0);
				}
				
				curStroke.endStroke();
			}
			if( timeString != null )
			{
				String sTime = timeString.toString().trim();
				timeString = null;
				String timePoints[] = sTime.split(",");
				if( timePoints != null )
				{
					// Timestamps are matched to points by index, limited to whichever list is
					// shorter; blank entries leave that point's timestamp unchanged.
					final int nCount = Math.min( curStroke.strokeSeries.size(), timePoints.length );
					for( int i=0; i < nCount ; i++ )
					{
						if( timePoints[i] == null )
							continue;
						timePoints[i] = timePoints[i].trim();
						if( timePoints[i].length() == 0 )
							continue;
						curStroke.strokeSeries.get(i).timestamp = Long.parseLong( timePoints[i] );
					}
				}
			}
		}
	}
	
	/**
	 * Routes stroke character data into whichever of the point or time buffers is open.
	 */
	private void controlStroke( char[] ch, int start, int length, String sText )
	{
		if( startPoint )
			pointString.append( sText );
		else if( startTime )
			timeString.append( sText );
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if( startDioNote )
		{
			if( localName.equalsIgnoreCase("dionote") )
			{
				startDioNote = false;
			}
			
			else if( localName.equalsIgnoreCase("keyword") ) // KEYWORD
			{
				startKeyword = false;
				readKeyword = true;
			}
			else if( localName.equalsIgnoreCase("tag") ) // TAG
			{
				startTag = false;
				readTag = true;
			}
			// Closing a slide clears startSlide before the test below, so the slide element itself
			// reaches none of the inner branches.
			if( localName.equalsIgnoreCase("slide") )
			{
				startSlide = false;
			}
			if( startSlide )
			{
				if( startInk )
				{
					if( localName.equalsIgnoreCase("ink") )
					{
						startInk = false;
					}
					if( startStroke )
					{
						if( localName.equalsIgnoreCase("stroke") )
						{
							// A parse failure only clears curStroke; startStroke is still reset so
							// later elements are read normally.
							try
							{
								makeStrokeSprite();
							}catch( Exception e )
							{
								curStroke = null;
							}
							startStroke = false;
						}
						if( localName.equalsIgnoreCase("point") )
						{
							startPoint = false;
						}
						else if( localName.equalsIgnoreCase("time") )
						{
							startTime = false;
						}
					}
					else
					{
						if( startString && localName.equalsIgnoreCase("string") )
						{
							// The text sprite is sized by the string's rect and placed at its left
							// and top corner.
							TextSprite text = spriteFactory.createTextSprite(curStringRect.width(), curStringRect.height(), curStringAlignment, sb);
							text.moveBy(new Point( curStringRect.left, curStringRect.top ));
							curSlide.listOfSprites.add(text);
							startString = false;
							sb = null;
						}
					}
				}
				else if( startOutput )
				{
					if( localName.equalsIgnoreCase("output") )
					{
						startOutput = false;
					}
					if( startStroke )
					{
						if( localName.equalsIgnoreCase("stroke") )
						{
							try
							{
								makeStrokeSprite();
							}catch( Exception e )
							{
								curStroke = null;
							}
							startStroke = false;
						}
						if( localName.equalsIgnoreCase("point") )
						{
							startPoint = false;
						}
						else if( localName.equalsIgnoreCase("time") )
						{
							startTime = false;
						}
					}
					else if( startTable )
					{
						if( localName.equalsIgnoreCase("table") )
						{
							startTable = false;
						}
						if( localName.equalsIgnoreCase("tableinfo") )
						{
							startTableInfo = false;
						}
						else 
						{
							if( localName.equalsIgnoreCase("cell") ) 
								startCell = false;
						}
						// Cell strings go to the resolved cell; when setCellAttribute found no
						// cell the sprite is discarded.
						if( startCell )
						{
							if( localName.equalsIgnoreCase("string") )
							{
								TextSprite text = spriteFactory.createTextSprite(curStringRect.width(), curStringRect.height(), curStringAlignment, sb);
								text.moveBy(new Point( curStringRect.left, curStringRect.top ));
								if( curCell != null )
									curCell.text = text;
								startString = false;
								sb = null;
							}
						}
					}
					else if( startShape )
					{
						if( localName.equalsIgnoreCase("shape") )
						{
							startShape = false;
						}
						if( localName.equalsIgnoreCase("point") )
						{
							startPoint = false;
							// Shape points are parsed when the point element closes, unlike stroke
							// points which wait for the stroke to close.
							makeShapePoint();
						}
						if( localName.equalsIgnoreCase("string") )
						{
							TextSprite text = spriteFactory.createTextSprite(curStringRect.width(), curStringRect.height(), curStringAlignment, sb);
							text.moveBy(new Point( curStringRect.left, curStringRect.top ));
							curShape.text = text;
							startString = false;
							sb = null;
						}
					}
					else
					{
						if( localName.equalsIgnoreCase("string") )
						{
							TextSprite text = spriteFactory.createTextSprite(curStringRect.width(), curStringRect.height(), curStringAlignment, sb);
							text.moveBy(new Point( curStringRect.left, curStringRect.top ));
							startString = false;
							curOutput.strings.add( text );
							sb = null;
						}
					}
				}
			}
			// Inline tags close after the string checks above; once a string has closed,
			// startString is false and sb is null, so this block is skipped.
			if (startString) {
				if (localName.equalsIgnoreCase("br")) {
					// A br adds a newline, which stringCharacters then treats as preceding
					// whitespace, so leading spaces of the next text are dropped.
					sb.append("\n");
				}
				if (localName.equalsIgnoreCase("b")) {
					end(sb, Bold.class, new StyleSpan(android.graphics.Typeface.BOLD));
				} else if (localName.equalsIgnoreCase("i")) {
					end(sb, Italic.class, new StyleSpan(
							android.graphics.Typeface.ITALIC));
				} else if (localName.equalsIgnoreCase("u")) {
					end(sb, Underline.class, new UnderlineSpan());
				} else if (localName.equalsIgnoreCase("strike")) {
					end(sb, Strike.class, new StrikethroughSpan());
				} else 	if (localName.equalsIgnoreCase("font")) {
					endFont(sb);
				}
			}
		}
	}
}
