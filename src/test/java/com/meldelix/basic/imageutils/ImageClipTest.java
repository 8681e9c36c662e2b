/*
 * Exercises the image clipper through three pieces. The activity is launched by
 * MeldelixGetImageUtils.start, ImageClipView fits, drags, zooms and cuts the picture, and
 * RoundMaskDrawable covers the area around the frame. The frame bounds (cropLeft to cropBottom)
 * and the image bounds (ImageClipView.imageLeft to imageBottom) are static fields. The ratio given
 * to start() and the frame from crop() therefore carry into every later fit, touch and cut.
 * Touches are built by hand as MotionEvents and fed to onTouchEvent, and results are read back
 * through those fields and view.zoom.
 */
package com.meldelix.basic.imageutils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.jaldavel.tkwsdk.R;
import com.meldelix.basic.model.MeldelixGetImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.meldelix.basic.imageutils.ImageClipperActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageClipTest {
	private Activity host;
	private ImageClipView view;

	@Before
	public void setUp() {
		// A plain host activity gives start() something to launch from, and a context to build the
		// view outside the clipper.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ImageClipView(host);
	}

	/** Sets the clip ratio through the library's start call and returns the intent it started. */
	private Intent start(Uri image, int x, int y) {
		MeldelixGetImageUtils.start(host, image, x, y, 7);
		// Robolectric records the intent instead of opening the activity, so the test can build
		// the clipper from it.
		return shadowOf(host).getNextStartedActivityForResult().intent;
	}

	private static Bitmap image(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, Color.rgb(x * 4 & 255, y * 2 & 255, x + y & 255));
		return b;
	}

	private void crop(int parentWidth, int parentHeight) {
		// Sets the size the view would get from layout; computeCropRect then fills the static crop
		// fields from it.
		view.parentWidth = parentWidth;
		view.parentHeight = parentHeight;
		view.computeCropRect();
	}

	private void fit(int w, int h) {
		view.fitBitmap(new ImageClipView.ClipSource.Builder().setBitmap(image(w, h)).build());
	}

	private static void assertRect(int l, int t, int r, int b, int... actual) {
		assertArrayEquals(new int[]{l, t, r, b}, actual);
	}

	private static void assertImage(int l, int t, int r, int b) {
		assertRect(l, t, r, b, ImageClipView.imageLeft, ImageClipView.imageTop, ImageClipView.imageRight, ImageClipView.imageBottom);
	}

	/** Sends an event with one pointer per (x, y) pair. */
	private void touch(int action, float... xy) {
		// One pointer per (x, y) pair, with ids 0 to n-1 in order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void drag(float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_MOVE, dx, dy);
		touch(MotionEvent.ACTION_UP, dx, dy);
	}

	/** Two fingers 'from' apart spread (or close) to 'to' apart, then lift. */
	private void pinch(float from, float to) {
		// The pointer index sits above ACTION_POINTER_INDEX_SHIFT, so this marks pointer 1 as the
		// one going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, 200, 400, 200, 400 + from);
		touch(MotionEvent.ACTION_MOVE, 200, 400, 200, 400 + to);
		touch(MotionEvent.ACTION_POINTER_UP | second, 200, 400, 200, 400 + to);
		touch(MotionEvent.ACTION_UP, 200, 400);
	}

	@Test
	public void clipsTheImageUnderTheFrameThroughTheActivity() throws Exception {
		// As wide as the frame in the default 320x470 screen, so it is shown unscaled.
		Bitmap source = image(160, 320);
		File file = new File(host.getCacheDir(), "in.png");
		try (OutputStream out = new FileOutputStream(file)) {
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers ImageProvider, so the activity's result URI can be opened through the content
		// resolver.
		Robolectric.setupContentProvider(ImageProvider.class);
		ImageClipperActivity a = Robolectric.buildActivity(ImageClipperActivity.class, start(Uri.fromFile(file), 1, 1)).setup().get();
		// Runs the tasks pending on the main looper before the crop fields are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Frame size in pixels. At scale 1 the clipped bitmap must have exactly these sizes.
		int w = cropRight - cropLeft, h = cropBottom - cropTop;
		RoundMaskDrawable mask = (RoundMaskDrawable) a.findViewById(R.id.clip_mask).getBackground();
		RectF frame = new RectF();
		mask.path.computeBounds(frame, true);
		assertEquals(new RectF(cropLeft, cropTop, cropRight, cropBottom), frame);
		assertEquals(0x99000000, ((ColorDrawable) mask.drawable).getColor());
		assertEquals(1f, ((ImageClipView) a.findViewById(R.id.clip_view)).scale, 0f);
		// A drag through the window moves the image: the view keeps the moves after the down.
		int top = ImageClipView.imageTop;
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 200 : 150, 0));
		assertEquals(top - 50, ImageClipView.imageTop);
		// Offset of the frame inside the image, which is where the clipped bitmap must start.
		int x = cropLeft - ImageClipView.imageLeft, y = cropTop - ImageClipView.imageTop;

		a.findViewById(R.id.clip_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Left open: closing the provider's stream needs --add-opens java.base/java.io on this JVM.
		InputStream in = a.getContentResolver().openInputStream(shadowOf(a).getResultIntent().getData());
		Bitmap clipped = BitmapFactory.decodeStream(in);
		assertEquals(w, clipped.getWidth());
		assertEquals(h, clipped.getHeight());
		// The corner pixels match the source at that offset, so the cut is unscaled and in the
		// right place.
		assertEquals(source.getPixel(x, y), clipped.getPixel(0, 0));
		assertEquals(source.getPixel(x + w - 1, y + h - 1), clipped.getPixel(w - 1, h - 1));

		File missing = new File(host.getCacheDir(), "missing.png");
		// A file that does not exist makes the clipper finish during create with RESULT_CANCELED.
		a = Robolectric.buildActivity(ImageClipperActivity.class, start(Uri.fromFile(missing), 1, 1)).create().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void cropRectIsHalfTheParentCentredAtTheRatio() {
		start(null, 3, 4);
		crop(1080, 1920);
		// At 3:4 in 1080x1920 the frame is half the width: 540 wide and 720 tall, centred at
		// 270..810 and 600..1320. In 1920x1080 the height limits it: 540 tall and 405 wide, with
		// left (1920-405)/2 = 757.
		assertRect(270, 600, 810, 1320, cropLeft, cropTop, cropRight, cropBottom);
		crop(1920, 1080);
		assertRect(757, 270, 1162, 810, cropLeft, cropTop, cropRight, cropBottom);
	}

	@Test
	public void fitBitmapFillsTheFrameOnOneAxisAndCentres() {
		start(null, 1, 1);
		crop(400, 800);
		// The 1:1 frame in 400x800 is 200x200 at (100,300). A 100x200 image is scaled to fill the
		// frame's width, giving 200x400 centred at 100..300 and 200..600.
		fit(100, 200);
		assertImage(100, 200, 300, 600);
		assertEquals(400, view.bitmap.getHeight());
		// A 200x100 image fills the frame's height instead, giving 400x200 at 0..400 and 300..500.
		fit(200, 100);
		assertImage(0, 300, 400, 500);
		assertEquals(400, view.bitmap.getWidth());
	}

	@Test
	public void dragKeepsTheFrameCoveredAtEachEdge() {
		start(null, 1, 1);
		crop(400, 800);
		fit(100, 200);
		// Dragging down 50 moves the top to 250. A further 100 would expose the frame's top at
		// 300, so the image stops there.
		drag(0, 50);
		assertImage(100, 250, 300, 650);
		drag(0, 100);
		assertImage(100, 300, 300, 700);
		// A drag up of 300 would leave the bottom at 400, above the frame's bottom at 500, so the
		// image is held at 100..500.
		drag(0, -300);
		assertImage(100, 100, 300, 500);
		fit(200, 100);
		// A drag of 150 is held at left 100, the frame's left. A drag of -400 is held where the
		// right edge meets the frame's right at 300.
		drag(150, 0);
		assertImage(100, 300, 500, 500);
		drag(-400, 0);
		assertImage(-100, 300, 300, 500);
	}

	@Test
	public void pinchZoomStaysWithinOneAndMaxZoom() {
		start(null, 1, 1);
		crop(400, 800);
		fit(100, 200);
		pinch(10, 2000);
		// Zoom is capped at 3, making the image 600x1200, and its bottom sits on the frame's
		// bottom at 500.
		assertEquals(3f, view.zoom, 0f);
		assertImage(-100, -700, 500, 500);
		pinch(1000, 10);
		// Closing the fingers brings the zoom down to no less than 1, back to 400 tall and still
		// covering the frame.
		assertEquals(1f, view.zoom, 0f);
		assertEquals(400, ImageClipView.imageBottom - ImageClipView.imageTop);
		assertTrue(ImageClipView.imageTop <= cropTop && ImageClipView.imageBottom >= cropBottom);
		// From zoom 1, spreading by half the diagonal of the 200x400 image (about 223.6) gives
		// 1.5.
		pinch(10, 10 + (float) Math.sqrt(200 * 200 + 400 * 400) / 2);
		assertEquals(1.5f, view.zoom, 0.01f);
	}

	@Test
	public void croppedBitmapIsTheFrameCutAtItsOffsetFromTheImage() {
		start(null, 1, 1);
		crop(400, 800);
		fit(200, 400);
		drag(0, -50);
		// The 200x400 image sits at (100,200)-(300,600). Dragging it up 50 puts its top at 150, so
		// the frame at y 300 is 150 rows into the bitmap: a 200x200 cut at (0,150).
		Bitmap cropped = view.getCroppedBitmap(true);
		assertTrue(cropped.sameAs(Bitmap.createBitmap(view.bitmap, 0, 150, 200, 200)));
		pinch(10, 2000);
		cropped = view.getCroppedBitmap(true);
		// At zoom 3 the cut still has the frame's 200x200 size.
		assertEquals(200, cropped.getWidth());
		assertEquals(200, cropped.getHeight());
		// A zoom that is not whole, with the bottom edge pinned to the frame.
		crop(1080, 1920);
		fit(540, 540);
		view.zoom = 1.289f;
		drag(0, -2000);
		// The square frame in 1080x1920 is 540 wide, and the cut must still be exactly 540 rows
		// tall.
		assertEquals(540, view.getCroppedBitmap(true).getHeight());
	}

	@Test
	public void roundMaskClearsItsRoundedAreaAndDrawsTheRest() {
		final List<String> calls = new ArrayList<>();
		// The overridden calls record the mask's layer, draw, clear and restore steps in order
		// instead of drawing.
		Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public int saveLayer(float l, float t, float r, float b, Paint paint, int flags) {
				calls.add("layer " + r + "x" + b);
				// Returns 7 so the test can check that the same count is handed to restoreToCount.
				return 7;
			}

			@Override
			public void drawPath(Path path, Paint paint) {
				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				calls.add("clear " + bounds + " " + (paint.getXfermode() instanceof PorterDuffXfermode));
			}

			@Override
			public void restoreToCount(int count) {
				calls.add("restore " + count);
			}
		};
		ColorDrawable red = new ColorDrawable(Color.RED) {
			@Override
			public void draw(Canvas canvas) {
				calls.add("draw " + getBounds().toShortString());
			}
		};
		// The clear call below shows the hole covering 10..90 on both axes.
		RoundMaskDrawable d = new RoundMaskDrawable(red, 10, 10, 90, 90, 10, 10);
		d.setBounds(0, 0, 100, 100);
		d.draw(c);
		// Expected order: a layer the size of the drawable, the colour drawn over all of it, the
		// rounded path cleared with a PorterDuff mode, then the layer restored.
		assertEquals(Arrays.asList("layer 100.0x100.0", "draw [0,0][100,100]",
				"clear RectF(10.0, 10.0, 90.0, 90.0) true", "restore 7"), calls);
		// The paint's xfermode is reset after the clear.
		assertNull(d.paint.getXfermode());
		calls.clear();
		// Built with only a drawable, the mask just draws it, with no layer and no clearing.
		d = new RoundMaskDrawable(red);
		d.setBounds(0, 0, 50, 50);
		d.draw(c);
		assertEquals(Arrays.asList("draw [0,0][50,50]"), calls);
	}
}
