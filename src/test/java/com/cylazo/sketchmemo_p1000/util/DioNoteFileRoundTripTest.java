/*
 * Round-trip tests for DioNoteFileHandler: a two-slide note with tags, an alarm, strokes, styled
 * text and two image sources is saved at 240 dpi and read back through a fresh FileInfo. Sprites
 * are compared as describe() strings and images byte for byte through getMediaObject. The same
 * note is then saved again in ways that fail, and the test checks the file's length is unchanged
 * and the export folder is empty. A separate test checks that cloning InkData keeps its string
 * list.
 */
package com.cylazo.sketchmemo_p1000.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.cylazo.dionote.engine.Setting;
import com.cylazo.dionote.engine.sprites.StrokeSprite;
import com.cylazo.dionote.engine.sprites.TextSprite;
import com.cylazo.sketchmemo_p1000.util.data.AlarmData;
import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;
import com.cylazo.sketchmemo_p1000.util.data.DioSlide;
import com.cylazo.sketchmemo_p1000.util.data.DioString;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;
import com.cylazo.sketchmemo_p1000.util.data.InkData;
import com.cylazo.sketchmemo_p1000.util.data.MediaObject;
import com.cylazo.smartmemo.engine.sprites.SpriteFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DioNoteFileRoundTripTest {
	/**
	 * Used for saving and reading and to turn 12 pt into pixels: 12 × 240 / 72 = 40 px.
	 */
	private static final int DPI = 240;

	@After
	public void tearDown() {
		// ReadFile fills the shared instance, so it is cleared to keep it from leaking into later
		// tests.
		DioNoteInfo.getInstance().clear();
	}

	@Test
	public void savedNoteReadsBackWithTheSameContent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// Canvas of 800×600, the same size as the note and its slides.
		Setting.getInstance().setCanvasRect(new Rect(0, 0, 800, 600));
		SpriteFactory factory = new SpriteFactory();

		// A note of its own, so ReadFile clearing the shared instance leaves it intact.
		DioNoteInfo note = new DioNoteInfo(2);
		note.setDefaultSize(800, 600);
		note.mTag.addAll(Arrays.asList("work", "Q&A"));
		note.mAlarm = new AlarmData(0, new GregorianCalendar(2011, Calendar.JANUARY, 5, 14, 30), true, false, null, null);

		DioSlide first = new DioSlide(800, 600);
		first.mBgColor = Color.YELLOW;
		// The first stroke starts within its width of the edge.
		first.listOfSprites.add(stroke(factory, StrokeSprite.Type.WRITE, 4, Color.BLACK, 2, 3, 40, 50, 90, 70, 120, 130));
		// A BLUR stroke with a half-transparent red colour, so colour alpha must survive the file
		// as well.
		first.listOfSprites.add(stroke(factory, StrokeSprite.Type.BLUR, 9, 0x80FF0000, 300, 200, 310, 260, 400, 250));
		File picture = new File(context.getCacheDir(), "background.png");
		DioNoteFileHandler.savePngImageFile(picture, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		final int image = DioSlide.mediaType.TYPE_IMAGE.ordinal();
		first.mMediaObjects[image] = new MediaObject(image, Uri.fromFile(picture).toString());
		// The same picture from a provider whose stream reports fewer bytes available than it holds.
		final byte[] png = Files.readAllBytes(picture.toPath());
		Uri provided = Uri.parse("content://media/external/images/media/7");
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(provided,
				() -> new SequenceInputStream(new ByteArrayInputStream(png, 0, 8), new ByteArrayInputStream(png, 8, png.length - 8)));

		DioSlide second = new DioSlide(800, 600);
		// Offsets: "Hello " is 0–6, "Q&A" 6–9, "second" 14–20 and "line" 21–25 of 25 characters;
		// the text holds &, <, > and a newline, which describe compares character by character.
		SpannableStringBuilder text = new SpannableStringBuilder("Hello Q&A <x>\nsecond line");
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Two bold words with a plain space between them.
		text.setSpan(new StyleSpan(Typeface.BOLD), 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new StyleSpan(Typeface.BOLD), 21, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new UnderlineSpan(), 6, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Colour and 40 px size spans cover the whole text, inclusive at both ends.
		text.setSpan(new ForegroundColorSpan(Color.BLUE), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(12 * DPI / 72), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		TextSprite textSprite = factory.createTextSprite(300, 100, Layout.Alignment.ALIGN_CENTER, text);
		// Moving the sprite changes its bounds, which describe compares.
		textSprite.moveBy(new Point(50, 60));
		second.listOfSprites.add(textSprite);
		// A stroke of a single point.
		second.listOfSprites.add(stroke(factory, StrokeSprite.Type.WRITE, 2, Color.GREEN, 700, 500));
		second.mMediaObjects[image] = new MediaObject(image, provided.toString());

		note.mSlide.add(first);
		note.mSlide.add(second);

		Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// A null FileInfo saves a new file; the result carries the file name to read back.
		FileInfo saved = DioNoteFileHandler.SaveFile(context, DPI, null, note, thumb, "roundtrip.dnt");
		assertNotNull(saved);
		// A FileInfo built from the name alone, so reading depends only on the file; ReadFile also
		// fills its alarm.
		FileInfo info = new FileInfo(saved.fileName);
		DioNoteInfo read = DioNoteFileHandler.ReadFile(info, DPI);

		assertNotNull(read);
		assertEquals(note.mTag, read.mTag);
		// The alarm date comes back on the FileInfo in year.month.day form.
		assertEquals("2011.01.05", info.alarm.getAlarmDate());
		assertEquals(2, read.mSlide.size());
		for (int s = 0; s < 2; s++) {
			DioSlide expected = note.mSlide.get(s);
			DioSlide actual = read.mSlide.get(s);
			assertEquals(expected.GetWidth(), actual.GetWidth());
			assertEquals(expected.GetHeight(), actual.GetHeight());
			assertEquals(expected.mBgColor, actual.mBgColor);
			assertEquals(expected.listOfSprites.size(), actual.listOfSprites.size());
			for (int i = 0; i < expected.listOfSprites.size(); i++) {
				assertEquals(describe(expected.listOfSprites.get(i)), describe(actual.listOfSprites.get(i)));
			}
		}

		for (DioSlide slide : read.mSlide) {
			assertNotNull(slide.mMediaObjects[image]);
			// Both slides, the one with the file URI and the one with the provider URI, must yield
			// the original PNG bytes.
			assertArrayEquals(png, DioNoteFileHandler.getMediaObject(info, slide.mMediaObjects[image].getID()));
		}

		// Re-saved under its own name, a save that fails on a picture that is gone, or on a file
		// cut short so its last picture can't be copied, leaves the memo as it was and no temp file.
		File memo = DioNoteFileHandler.getFileInMemoFolder(saved.fileName);
		// The memo's length before the failing saves, used to show neither one wrote to it.
		final long length = memo.length();
		// Points slide 1's image at a file that does not exist, so the save cannot read it.
		read.mSlide.get(1).mMediaObjects[image] = new MediaObject(image, Uri.fromFile(new File(context.getCacheDir(), "gone.png")).toString());
		assertNull(DioNoteFileHandler.SaveFile(context, DPI, info, read, thumb, saved.fileName));
		assertEquals(length, memo.length());
		try (RandomAccessFile cut = new RandomAccessFile(memo, "rw")) {
			// Cutting one byte leaves the last stored picture short, so a save that copies it from
			// the old file fails.
			cut.setLength(length - 1);
		}
		assertNull(DioNoteFileHandler.SaveFile(context, DPI, info, DioNoteFileHandler.ReadFile(info, DPI), thumb, saved.fileName));
		assertEquals(length - 1, memo.length());
		// The export folder must be left with zero entries after both failures.
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), DioNoteFileHandler.DIONOTE_EXPORT_FOLDER).list().length);
	}

	@Test
	public void copiedInkKeepsItsStrings() {
		InkData ink = new InkData();
		ink.stringlist.add(new DioString());
		// The cloned list must be equal to the original with its one DioString.
		assertEquals(ink.stringlist, ((InkData) ink.clone()).stringlist);
	}

	/**
	 * Built the way ModeContext copies strokes: the factory's starting point is dropped, the
	 * points are added with their times and endStroke finishes the stroke.
	 */
	private static StrokeSprite stroke(SpriteFactory factory, StrokeSprite.Type type, int width, int color, int... xy) {
		StrokeSprite stroke = factory.createStrokeSprite(type, width, color);
		stroke.strokePath.rewind();
		stroke.strokeSeries.clear();
		for (int i = 0; i < xy.length; i += 2) {
			// Times go 1000 + 16·i with i stepping by 2: points get 1000, 1032, 1064 and so on.
			stroke.addPoint(new Point(xy[i], xy[i + 1]), 1000L + 16 * i);
		}
		stroke.endStroke();
		return stroke;
	}

	/**
	 * Everything the file keeps of a sprite: a stroke's type, width, colour and every point with
	 * its time; a text's bounds, alignment and each character with the styles over it.
	 */
	private static String describe(Object sprite) {
		StringBuilder sb = new StringBuilder(sprite.getClass().getSimpleName());
		if (sprite instanceof StrokeSprite) {
			StrokeSprite stroke = (StrokeSprite) sprite;
			sb.append(stroke.getType()).append(' ').append(stroke.getWidth()).append(' ').append(Integer.toHexString(stroke.getColor()));
			for (StrokeSprite.Data data : stroke.strokeSeries) {
				sb.append(" (").append(data.point.x).append(',').append(data.point.y).append('@').append(data.timestamp).append(')');
			}
		} else {
			TextSprite text = (TextSprite) sprite;
			sb.append(text.getBounds()).append(text.getLayout().getAlignment());
			Spanned spanned = text.getText();
			for (int i = 0; i < spanned.length(); i++) {
				List<String> styles = new ArrayList<String>();
				for (CharacterStyle style : spanned.getSpans(i, i + 1, CharacterStyle.class)) {
					// Each style becomes a short label: StyleSpan by style number, colour in hex,
					// size in pixels, other spans by class name.
					styles.add(style instanceof StyleSpan ? "style" + ((StyleSpan) style).getStyle()
							: style instanceof ForegroundColorSpan ? "color" + Integer.toHexString(((ForegroundColorSpan) style).getForegroundColor())
							: style instanceof AbsoluteSizeSpan ? "size" + ((AbsoluteSizeSpan) style).getSize()
							: style.getClass().getSimpleName());
				}
				// Sorting makes the labels independent of the order getSpans returns them in.
				Collections.sort(styles);
				sb.append('\n').append(spanned.charAt(i)).append(styles);
			}
		}
		return sb.toString();
	}
}
