/*
 * Writes a DioNoteInfo as the XML that DioNoteXMLparser reads: a diomemo root with the default
 * slide size, then keyword, tag and alarm, then one slide element per slide holding its media
 * objects, GPS position, ink layer (strokes and text) and, when the slide has one, its output
 * layer. Text keeps its b, i, u, strike and font markup with sizes turned back from pixels into
 * points at the given dpi, and line breaks become br. Hidden sprites, which is how deleted ones
 * are kept for undo, are left out.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.cylazo.dionote.engine.sprites.AbstractSprite;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;
import com.cylazo.sketchmemo_p1000.util.data.AlarmData;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioShape;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.DioTable;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;
import com.cylazo.sketchmemo_p1000.util.data.OutputData;

import java.text.SimpleDateFormat;
import java.util.List;

public class DioNoteXmlExporter {
	/**
	 * The dpi the parser will read the note with; font sizes are written in points at it.
	 */
	private final int mDpi;
	private StringBuilder mXml;

	public DioNoteXmlExporter(int dpi) {
		mDpi = dpi;
	}

	/**
	 * Returns the whole document as one string; SaveFile stores its bytes as the file's first item.
	 */
	public String MakeDioNoteFile(DioNoteInfo note) {
		mXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		mXml.append("<diomemo");
		attr("defaultSlideSize", note.getDefaultWidth() + "," + note.getDefaultHeight());
		mXml.append(">\n");

		// Both are written even when empty: a simple read stops at the alarm only after it has
		// seen them. The parser splits keywords on ", " and tags on ",".
		mXml.append("<keyword>").append(charData(join(note.mKeyword, ", "))).append("</keyword>\n");
		mXml.append("<tag>").append(charData(join(note.mTag, ","))).append("</tag>\n");

		AlarmData alarm = note.mAlarm;
		if (alarm != null && alarm.getAlarmCalendar() != null) {
			mXml.append("<alarm");
			attr("slideid", String.valueOf(alarm.getSlideId()));
			attr("time", new SimpleDateFormat("yyyy,MM,dd HH:mm").format(alarm.getAlarmCalendar().getTime()));
			attr("on", String.valueOf(alarm.getAlarmOn()));
			attr("vibrate", String.valueOf(alarm.getVibrateOn()));
			attr("uri", alarm.getAlarmUri());
			attr("ring", alarm.getAlarmRing());
			mXml.append("/>\n");
		}

		for (DioSlide slide : note.mSlide) {
			appendSlide(slide);
		}
		mXml.append("</diomemo>\n");
		return mXml.toString();
	}

	private void appendSlide(DioSlide slide) {
		mXml.append("<slide");
		attr("size", slide.GetWidth() + " " + slide.GetHeight());
		attr("bgcolor", String.format("#%08X", slide.mBgColor));
		mXml.append(">\n");

		// Slide media sit outside ink and output; the parser files each by the type in its id.
		for (MediaObject media : slide.mMediaObjects) {
			appendMedia(media);
		}
		if (slide.mGpsData != null) {
			mXml.append("<gps");
			attr("latitude", String.valueOf(slide.mGpsData.mLatitude));
			attr("longitude", String.valueOf(slide.mGpsData.mLongitude));
			mXml.append("/>\n");
		}

		mXml.append("<ink>\n");
		appendSprites(slide.listOfSprites);
		mXml.append("</ink>\n");

		if (slide.mOutput != null) {
			appendOutput(slide.mOutput);
		}
		mXml.append("</slide>\n");
	}

	private void appendOutput(OutputData output) {
		mXml.append("<output");
		attr("lastMode", String.valueOf(output.lastMode));
		attr("lastScope", String.valueOf(output.lastScope));
		mXml.append(">\n");

		appendSprites(output.freedraw);
		for (DioShape shape : output.shapes) {
			appendShape(shape);
		}
		if (output.table != null) {
			appendTable(output.table);
		}
		appendSprites(output.strings);
		// The parser tells the thumbnail from the background by the type in the id.
		appendMedia(output.mBgImage);
		appendMedia(output.mThumbImage);
		mXml.append("</output>\n");
	}

	private void appendMedia(MediaObject media) {
		if (media != null) {
			mXml.append("<mediaobject");
			attr("id", String.valueOf(media.getID()));
			mXml.append("/>\n");
		}
	}

	private void appendSprites(List<AbstractSprite> sprites) {
		for (AbstractSprite sprite : sprites) {
			if (sprite.isVisible() == false) {
				continue;
			}
			if (sprite instanceof StrokeSprite) {
				appendStroke((StrokeSprite) sprite);
			} else if (sprite instanceof TextSprite) {
				appendString((TextSprite) sprite);
			}
		}
	}

	private void appendStroke(StrokeSprite stroke) {
		// A stroke without points (disposed, or a mark stroke after endStroke) has nothing the
		// parser could rebuild.
		if (stroke.strokeSeries == null || stroke.strokeSeries.isEmpty()) {
			return;
		}
		mXml.append("<stroke");
		attr("type", stroke.getType().toString());
		attr("width", String.valueOf(stroke.getWidth()));
		attr("color", String.format("#%08X", stroke.getColor()));
		mXml.append(">");

		mXml.append("<point>").append(points(stroke)).append("</point><time>");
		for (int i = 0; i < stroke.strokeSeries.size(); i++) {
			mXml.append(i > 0 ? "," : "").append(stroke.strokeSeries.get(i).timestamp);
		}
		mXml.append("</time></stroke>\n");
	}

	/**
	 * "x y, x y, ..." in point order. endStroke moved the stored last point one pixel right and
	 * the parser's endStroke moves it once more, so a finished stroke's last x is written one
	 * less.
	 */
	private static String points(StrokeSprite stroke) {
		StringBuilder sb = new StringBuilder();
		final int last = stroke.strokeSeries.size() - 1;
		for (int i = 0; i <= last; i++) {
			Point pt = stroke.strokeSeries.get(i).point;
			sb.append(i > 0 ? ", " : "");
			sb.append((i == last && stroke.completeStroke) ? pt.x - 1 : pt.x).append(' ').append(pt.y);
		}
		return sb.toString();
	}

	private void appendShape(DioShape shape) {
		mXml.append("<shape");
		attr("type", shape.type.val);
		attr("color", String.format("#%08X", shape.getColor()));
		attr("fillcolor", String.format("#%08X", shape.getFillColor()));
		if (shape.stroke != null) {
			attr("width", String.valueOf(shape.stroke.getWidth()));
		}
		mXml.append(">");
		// Shape points carry no times; an empty point element would fail the parse.
		if (shape.stroke != null && shape.stroke.strokeSeries != null && shape.stroke.strokeSeries.isEmpty() == false) {
			mXml.append("<point>").append(points(shape.stroke)).append("</point>");
		}
		if (shape.text != null) {
			appendString(shape.text);
		}
		mXml.append("</shape>\n");
	}

	/**
	 * Cells go in array order: the parser counts them and maps the count back through the row
	 * count.
	 */
	private void appendTable(DioTable table) {
		mXml.append("<table><tableinfo");
		attr("rect", table.rect.left + "," + table.rect.top + "," + table.rect.right + "," + table.rect.bottom);
		attr("col", String.valueOf(table.nColumnCnt));
		attr("row", String.valueOf(table.nRowCnt));
		mXml.append(">");
		// "widths,heights", each a space-separated list.
		for (int i = 0; i < table.nColumnWidth.length; i++) {
			mXml.append(i > 0 ? " " : "").append(table.nColumnWidth[i]);
		}
		mXml.append(",");
		for (int i = 0; i < table.nRowHeight.length; i++) {
			mXml.append(i > 0 ? " " : "").append(table.nRowHeight[i]);
		}
		mXml.append("</tableinfo>\n");

		for (DioTable.Cell[] row : table.cells) {
			for (DioTable.Cell cell : row) {
				mXml.append("<cell");
				attr("align", cell.align.val);
				attr("merged", cell.merged.val);
				mXml.append(">");
				if (cell.text != null) {
					appendString(cell.text);
				}
				mXml.append("</cell>\n");
			}
		}
		mXml.append("</table>\n");
	}

	/**
	 * The rect is the sprite's bounds, which the parser rebuilds from its size and top-left
	 * corner. No whitespace goes between the tags inside: the parser keeps it as text.
	 */
	private void appendString(TextSprite sprite) {
		Rect r = sprite.computeBounds();
		Layout.Alignment alignment = sprite.getLayout().getAlignment();

		mXml.append("<string");
		attr("rect", r.left + "," + r.top + "," + r.right + "," + r.bottom);
		if (alignment == Layout.Alignment.ALIGN_CENTER) {
			attr("align", "center");
		} else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
			attr("align", "right");
		} else {
			attr("align", "left");
		}
		mXml.append(">");

		// One run per stretch without a span boundary, each wrapped in the tags of the spans
		// over it, so the tags always nest even when the spans overlap.
		final Spanned text = sprite.getText();
		final int len = text.length();
		int next;
		for (int start = 0; start < len; start = next) {
			next = text.nextSpanTransition(start, len, CharacterStyle.class);

			StringBuilder open = new StringBuilder();
			StringBuilder close = new StringBuilder();
			String color = null;
			String size = null;
			for (CharacterStyle style : text.getSpans(start, next, CharacterStyle.class)) {
				// An empty span is returned for the runs on both sides of it but covers neither.
				if (text.getSpanStart(style) == text.getSpanEnd(style)) {
					continue;
				}
				if (style instanceof StyleSpan) {
					final int face = ((StyleSpan) style).getStyle();
					if ((face & Typeface.BOLD) != 0) {
						tag(open, close, "b");
					}
					if ((face & Typeface.ITALIC) != 0) {
						tag(open, close, "i");
					}
				} else if (style instanceof UnderlineSpan) {
					tag(open, close, "u");
				} else if (style instanceof StrikethroughSpan) {
					tag(open, close, "strike");
				} else if (style instanceof ForegroundColorSpan) {
					// The parser makes the colour opaque again.
					color = String.format("#%06X", ((ForegroundColorSpan) style).getForegroundColor() & 0xFFFFFF);
				} else if (style instanceof AbsoluteSizeSpan) {
					// The parser reads dpi * size / 72 pixels, rounded down; the smallest size in
					// points that gives at least these pixels gives exactly them whenever any does.
					final int px = ((AbsoluteSizeSpan) style).getSize();
					size = String.valueOf((px * 72 + mDpi - 1) / mDpi);
				}
			}
			if (color != null || size != null) {
				mXml.append("<font");
				attr("color", color);
				attr("size", size);
				mXml.append(">");
				close.append("</font>");
			}
			mXml.append(open);
			String[] lines = text.subSequence(start, next).toString().split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				mXml.append(i > 0 ? "<br/>" : "").append(charData(lines[i]));
			}
			mXml.append(close);
		}
		mXml.append("</string>\n");
	}

	private static void tag(StringBuilder open, StringBuilder close, String name) {
		open.append('<').append(name).append('>');
		close.insert(0, "</" + name + ">");
	}

	/**
	 * Appends name="value" with the value escaped, or nothing for a null value, which the parser
	 * reads back as a missing attribute.
	 */
	private void attr(String name, String value) {
		if (value != null) {
			mXml.append(' ').append(name).append("=\"");
			mXml.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
			mXml.append('"');
		}
	}

	/**
	 * Character data holding markup characters goes into a CDATA section instead of entity
	 * references. SAX hands each reference to characters() on its own, and the parser splits
	 * keyword and tag text per call, so "Q&amp;A" would come back as three tags.
	 */
	private static String charData(String s) {
		if (s.indexOf('&') < 0 && s.indexOf('<') < 0 && s.indexOf('>') < 0) {
			return s;
		}
		return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	private static String join(List<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(i > 0 ? separator : "").append(list.get(i));
		}
		return sb.toString();
	}
}
