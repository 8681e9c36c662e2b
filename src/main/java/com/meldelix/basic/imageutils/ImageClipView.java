/*
 * Shows a bitmap behind a fixed crop frame centred in the parent, and lets the user drag it with
 * one finger and pinch-zoom it with two, while keeping the image over the whole frame. After
 * setSource, postLayout runs layoutCutView. That method waits until the parent has a size, writes
 * the frame into ImageClipperActivity's static crop fields, fits the source to the frame and
 * centres it. Touch handling moves the static image bounds and rebuilds dstRect, which onDraw uses
 * as the draw target. getCroppedBitmap scales the fitted bitmap to those bounds and cuts out the
 * frame, using offsets taken from the same bounds.
 */
package com.meldelix.basic.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldelix.basic.model.MeldelixGetImageUtils;

public class ImageClipView extends View {
	public Bitmap bitmap;
	/**
	 * startX/startY and the start* bounds are captured on ACTION_DOWN and when one of two fingers
	 * lifts, and one-finger drags are measured from them; the pinch* bounds and x1Start..y2Start
	 * are captured when a second finger lands.
	 */
	public float scale, y2Start, startSpacing, currentSpacing, zoom, startX, startY, startLeft, startTop, startRight, startBottom, x1Start, x2Start, y1Start, pinchLeft, pinchRight;
	/**
	 * targetZoom holds the last clamped pinch zoom and is copied into zoom only when a finger
	 * lifts; both stay within [1, maxZoom].
	 */
	public float pinchTop, pinchBottom, targetZoom, maxZoom, rawX, rawY;
	/**
	 * scaledWidth/scaledHeight are the fitted bitmap's size at zoom 1; on screen the image spans
	 * scaledWidth*zoom by scaledHeight*zoom.
	 */
	public int scaledWidth, scaledHeight, parentWidth, parentHeight, deltaX, deltaY;
	public boolean multiTouch;
	public ClipSource source;
	public int pointerCount;
	/**
	 * Stays false until layoutCutView has computed the frame and fitted the bitmap, so onDraw
	 * draws nothing before then.
	 */
	public boolean ready = false;

	/**
	 * Static, so every instance shares these bounds; getCroppedBitmap reads imageLeft/imageTop as
	 * the image origin relative to the frame.
	 */
	public static int imageLeft, imageTop, imageRight, imageBottom;
	public static Rect srcRect, dstRect;

	public ImageClipView(Context context) {
		this(context, null);
	}

	public ImageClipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		zoom = 1.0f;
		targetZoom = 1.0f;
		maxZoom = 3.0f;
	}
	/**
	 * Float division, for example ratio(3, 4) = 0.75.
	 */
	public static float ratio(int x,int y){
		return 1.0f*x/y;
	}

	/**
	 * Recycles only the fitted copy held in bitmap and drops the source reference; the source's
	 * own bitmap is not touched here.
	 */
	public void recycle() {
		setBackgroundColor(0);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		source = null;
	}


	/**
	 * 将原始图片裁剪
	 */
	public final Bitmap getCroppedBitmap(boolean highQuality) {
		// The fitted bitmap is scaled to the image's bounds on screen, about zoom. The frame
		// is then cut at its offset from the image origin: with cropLeft 270 and imageLeft 200 the
		// cut starts at x 70, and its width is cropRight - cropLeft.
		Matrix matrix = new Matrix();
		matrix.postScale((imageRight - imageLeft) * 1f / bitmap.getWidth(), (imageBottom - imageTop) * 1f / bitmap.getHeight());
		// bitmap1按当前缩放比例缩放后的图片
		Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// bitmap2裁剪框内的部分
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap1, ImageClipperActivity.cropLeft - imageLeft, ImageClipperActivity.cropTop - imageTop,
				ImageClipperActivity.cropRight - ImageClipperActivity.cropLeft, ImageClipperActivity.cropBottom - ImageClipperActivity.cropTop);
		return bitmap2;
	}

	public Bitmap clipBitmap(boolean highQuality) {
		return getCroppedBitmap(highQuality);
	}

	public final void layoutCutView() {
		ViewGroup parent = (ViewGroup) getParent();
		parentWidth = parent.getWidth();
		parentHeight = parent.getHeight();
		// Only when both sizes are 0 does it retry after 10 ms; the retry re-enters this method
		// through postLayout.
		if ((this.parentWidth == 0) && (this.parentHeight == 0)) {
			postLayout(10L);
		} else {
			// Must run before fitBitmap, which reads the crop fields this call writes.
			computeCropRect();
			fitBitmap(source);
			this.ready = true;
			postInvalidate();
		}
	}

	/**
	 * 根据裁剪比例在父布局中计算居中的裁剪框
	 */
	public final void computeCropRect() {
		// The frame is always half the parent's width or half its height. Example for parent
		// 1080x1920 and a clip ratio of 1: viewRatio 0.5625, so the first branch gives left 270,
		// right 810, frameHeight 540, top 690 and bottom 1230. For a 1920x1080 parent the last
		// branch gives top 270, bottom 810, left 690 and right 1230.
		float clipRatio = ratio(MeldelixGetImageUtils.getX(), MeldelixGetImageUtils.getY());
		float viewRatio = ratio(this.parentWidth, this.parentHeight);
		if (clipRatio > viewRatio) {
			ImageClipperActivity.cropLeft = parentWidth / 4;
			ImageClipperActivity.cropRight = parentWidth * 3 / 4;
			float frameHeight = parentWidth / 2 / clipRatio;
			float top = (parentHeight - frameHeight) / 2.0f;
			ImageClipperActivity.cropTop = (int) top;
			ImageClipperActivity.cropBottom = (int) (top + frameHeight);
		} else if (clipRatio == viewRatio) {
			ImageClipperActivity.cropLeft = parentWidth / 4;
			ImageClipperActivity.cropRight = parentWidth * 3 / 4;
			float frameHeight = parentWidth / 2 / clipRatio;
			float top = (parentHeight - frameHeight) / 2.0f;
			ImageClipperActivity.cropTop = (int) top;
			ImageClipperActivity.cropBottom = (int) (top + frameHeight);
		} else {
			ImageClipperActivity.cropTop = parentHeight / 4;
			ImageClipperActivity.cropBottom = parentHeight * 3 / 4;
			float frameHeight = parentHeight / 2;
			float left = (parentWidth - frameHeight * clipRatio) / 2.0f;
			ImageClipperActivity.cropLeft = (int) left;
			ImageClipperActivity.cropRight = (int) (left + frameHeight * clipRatio);
		}
		Log.e("initCutView",
				"\nletf:" + ImageClipperActivity.cropLeft + "\ntop:" + ImageClipperActivity.cropTop + "\nright:"
				+ ImageClipperActivity.cropRight + "\nbottom:" + ImageClipperActivity.cropBottom);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Skips drawing until layout is done and a source is set; if drawImage finds no bitmap, a
		// toast is shown.
		if (!ready)
			return;
		if (source == null)
			return;
		if (!drawImage(canvas))
			Toast.makeText(getContext(), "请正确设置裁剪图片", Toast.LENGTH_SHORT).show();
	}

	public final boolean drawImage(Canvas canvas) {
		if (this.bitmap == null)
			return false;
		// The whole bitmap is stretched into dstRect, so zoom is shown by enlarging the target
		// rect without building a new bitmap.
		srcRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
		canvas.drawBitmap(this.bitmap, srcRect, dstRect, null);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stored before handleTouch because the pointer-down and two-finger-move branches read it.
		pointerCount = event.getPointerCount();
		handleTouch(event);
		// The view is not clickable, so it claims the touch stream itself; otherwise the moves
		// after ACTION_DOWN would never arrive.
		super.onTouchEvent(event);
		return true;
	}
	public final boolean handleTouch(MotionEvent event) {
		rawX = event.getRawX();
		rawY = event.getRawY();

		// DOWN, MOVE and UP are compared without a mask, while the pointer events mask the action,
		// because pointer events carry the pointer index in the high bits.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = rawX;
			startY = rawY;
			startLeft = imageLeft;
			startRight = imageRight;
			startTop = imageTop;
			startBottom = imageBottom;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !multiTouch) {
			// The offset is measured from the down point and added to the start bounds, not to the
			// current bounds, so rounding does not build up.
			deltaX = (int) (rawX - startX);
			deltaY = (int) (rawY - startY);// 移动的距离
			// 限制图像始终覆盖裁剪框
			// 水平逻辑判断
			if (startLeft + deltaX <= ImageClipperActivity.cropLeft && startRight + deltaX >= ImageClipperActivity.cropRight) {
				imageLeft = (int) (startLeft + deltaX);
				imageRight = (int) (startRight + deltaX);
			} else {
				if (startLeft + deltaX >= ImageClipperActivity.cropLeft) {
					imageLeft = ImageClipperActivity.cropLeft;
					imageRight = (int) (ImageClipperActivity.cropLeft + scaledWidth * zoom);
				} else {
					imageLeft = (int) (ImageClipperActivity.cropRight - scaledWidth * zoom);
					imageRight = ImageClipperActivity.cropRight;
				}
			}
			// 垂直逻辑
			if (startTop + deltaY <= ImageClipperActivity.cropTop && startBottom + deltaY >= ImageClipperActivity.cropBottom) {
				imageTop = (int) (startTop + deltaY);
				imageBottom = (int) (startBottom + deltaY);
			} else {
				if (startTop + deltaY >= ImageClipperActivity.cropTop) {
					imageTop = ImageClipperActivity.cropTop;
					imageBottom = (int) (ImageClipperActivity.cropTop + scaledHeight * zoom);
				} else {
					imageTop = (int) (ImageClipperActivity.cropBottom - scaledHeight * zoom);
					imageBottom = ImageClipperActivity.cropBottom;
				}
			}
			updateCropRect();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// multiTouch stays true until every finger lifts, so moves with one finger left after
			// a pinch are ignored until then.
			multiTouch = false;
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			// 当同时按下了两个手指放开了一个手指剩下的那个手指出发这个
			startX = rawX;
			startY = rawY;
			startLeft = imageLeft;
			startRight = imageRight;
			startTop = imageTop;
			startBottom = imageBottom;
			zoom = targetZoom;
			updateCropRect();
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			// 当两个手指按下时我们需要初始化一下变量
			multiTouch = true;
			// The snapshot is taken only when exactly two pointers are down.
			if (pointerCount == 2) {
				pinchLeft = imageLeft;
				pinchRight = imageRight;
				pinchTop = imageTop;
				pinchBottom = imageBottom;
				x1Start = event.getX(0);
				x2Start = event.getX(1);
				y1Start = event.getY(0);
				y2Start = event.getY(1);
				startSpacing = spacing(event);
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && pointerCount == 2) {
			// 当按下了两个手指并且在移动的时候表示要开始缩放了
			float x1End = event.getX(0);
			float x2End = event.getX(1);
			float y1End = event.getY(0);
			float y2End = event.getY(1);

			// 两指中点
			double x1moved = (x1End - x1Start);
			double x2moved = (x2End - x2Start);
			double y1moved = (y1End - y1Start);
			double y2moved = (y2End - y2Start);
			// The midpoint moves by the average of the two finger displacements; if the fingers
			// move +20 and +40, xMoved is 30. That pan is clamped against the frame just like a
			// drag.
			float xMoved = (float) (x1moved / 2 + x2moved / 2);
			float yMoved = (float) (y1moved / 2 + y2moved / 2);

			// 两指中点缩放也移动
			if (pinchLeft + xMoved <= ImageClipperActivity.cropLeft && pinchRight + xMoved >= ImageClipperActivity.cropRight) {
				imageLeft = (int) (pinchLeft + xMoved);
				imageRight = (int) (pinchRight + xMoved);
			} else {
				if (pinchLeft + xMoved >= ImageClipperActivity.cropLeft) {
					imageLeft = ImageClipperActivity.cropLeft;
					imageRight = (int) (ImageClipperActivity.cropLeft + scaledWidth * zoom);
				} else {
					imageLeft = (int) (ImageClipperActivity.cropRight - scaledWidth * zoom);
					imageRight = ImageClipperActivity.cropRight;
				}
			}
			if (pinchTop + yMoved <= ImageClipperActivity.cropTop && pinchBottom + yMoved >= ImageClipperActivity.cropBottom) {
				imageTop = (int) (pinchTop + yMoved);
				imageBottom = (int) (pinchBottom + yMoved);
			} else {
				if (pinchTop + yMoved >= ImageClipperActivity.cropTop) {
					imageTop = ImageClipperActivity.cropTop;
					imageBottom = (int) (ImageClipperActivity.cropTop + scaledHeight * zoom);
				} else {
					imageTop = (int) (ImageClipperActivity.cropBottom - scaledHeight * zoom);
					imageBottom = ImageClipperActivity.cropBottom;
				}
			}
			updateCropRect();

			// 获取当前两指距离
			currentSpacing = spacing(event);
			// y = kx+b 这是一个映射函数 将两个点的距离映射到缩放比例上去:
			double nonScaledRatio = (double) (currentSpacing - startSpacing) / (float) Math.sqrt(scaledWidth * scaledWidth + scaledHeight * scaledHeight);
			float finalZoom = (float) (zoom + nonScaledRatio);
			if (finalZoom < 1) {
				finalZoom = 1;
			} else if (1 <= finalZoom && finalZoom <= maxZoom) {
			} else {
				finalZoom = maxZoom;
			}
			targetZoom = finalZoom; // 任何时候都要记录一下最后的缩放比例
			// 图像居中缩放计算起点坐标
			int newLeft = (int) (imageLeft - (((x1End + x2End) / 2f - imageLeft)) * (finalZoom - zoom));
			int newTop = (int) (imageTop - (finalZoom - zoom) * ((y1End + y2End) / 2f - imageTop));
			imageLeft = newLeft;
			imageTop = newTop;
			int newRight = (int) (newLeft + scaledWidth * finalZoom);
			int newBottom = (int) (newTop + finalZoom * scaledHeight);

			imageRight = newRight;
			imageBottom = newBottom;

			// Clamps again after zooming so the resized image still covers the frame, pinning the
			// edge that slipped inside and sizing the other edge from targetZoom.
			if (newLeft <= ImageClipperActivity.cropLeft && imageRight >= ImageClipperActivity.cropRight)// 左右能够使用
				imageRight = (int) (imageLeft + scaledWidth * finalZoom);
			else {
				if (imageLeft > ImageClipperActivity.cropLeft) { // 左超界
					imageRight = (int) (ImageClipperActivity.cropLeft + scaledWidth * targetZoom);
					imageLeft = ImageClipperActivity.cropLeft;
				} else { // 右超界
					imageLeft = (int) (ImageClipperActivity.cropRight - scaledWidth * targetZoom);
					imageRight = ImageClipperActivity.cropRight;
				}
			}

			if (imageTop <= ImageClipperActivity.cropTop && imageBottom >= ImageClipperActivity.cropBottom)// 上下可以使用
				imageBottom = (int) (imageTop + scaledHeight * targetZoom);
			else {
				if (imageTop > ImageClipperActivity.cropTop) { // 上超界
					imageBottom = (int) (ImageClipperActivity.cropTop + scaledHeight * targetZoom);
					imageTop = ImageClipperActivity.cropTop;
				} else { // 下超界
					imageTop = (int) (ImageClipperActivity.cropBottom - scaledHeight * targetZoom);
					imageBottom = ImageClipperActivity.cropBottom;
				}
			}
			if (imageRight < ImageClipperActivity.cropRight) { // 出现错误
				Log.e("出错了", "" + imageRight);
			}
			updateCropRect();
		}
		return true;
	}

	/**
	 * Returns 0 unless exactly two pointers are down; for points (100,100) and (400,500) it
	 * returns 500.
	 */
	public static float spacing(MotionEvent event) {
		// 两指距离
		float x = 0;
		float y = 0;
		if (event.getPointerCount() == 2) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float) Math.sqrt(x * x + y * y);
	}

	public void updateCropRect() {
		// Rebuilt after every change to the bounds; invalidate() then schedules onDraw on the UI
		// thread.
		dstRect = new Rect(imageLeft, imageTop, imageRight, imageBottom);
		invalidate();
	}

	public void setInputCondition(ClipSource source) {
		this.source = source;
	}

	/**
	 * Layout is deferred by delay ms (or posted at once when delay <= 0) so the parent can be
	 * measured first.
	 */
	public void setSource(ClipSource source, long delay) {
		setInputCondition(source);
		postLayout(delay);
	}


	/**
	 * 按裁剪框缩放原始图片，并在父布局中居中显示
	 */
	public final void fitBitmap(ClipSource source) {
		// The image is scaled so that it fills the frame on one axis and overflows it on the
		// other. Example: a 1000x2000 bitmap with a clip ratio of 1 has aspect 0.5 <= 1, so scale
		// = 540/1000 = 0.54, giving 540x1080 over a 540x540 frame.
		int bitmapWidth = source.width;
		int bitmapHeight = source.height;
		float initRatio = MeldelixGetImageUtils.getX() * 1f/ MeldelixGetImageUtils.getY();
		if (bitmapWidth * 1f / bitmapHeight<= initRatio) {
			scale = (ImageClipperActivity.cropRight - ImageClipperActivity.cropLeft) * 1f / bitmapWidth;

			scaledWidth = ImageClipperActivity.cropRight - ImageClipperActivity.cropLeft;
			scaledHeight = (int) (scale * bitmapHeight);

		} else {
			scale = (ImageClipperActivity.cropBottom - ImageClipperActivity.cropTop) * 1f / bitmapHeight;

			scaledHeight = ImageClipperActivity.cropBottom - ImageClipperActivity.cropTop;
			scaledWidth = (int) (scale * bitmapWidth);

		}

		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		bitmap = Bitmap.createBitmap(source.bitmap, 0, 0, source.width, source.height, matrix, true);


		// Centres the image in the parent, where the frame is also centred, so the image starts
		// covering the frame at zoom 1.
		imageLeft = (parentWidth - scaledWidth) / 2;
		imageTop = (parentHeight - scaledHeight) / 2;
		imageRight = imageLeft + scaledWidth;
		imageBottom = imageTop + scaledHeight;
		dstRect = new Rect(imageLeft, imageTop, imageRight, imageBottom);
	}

	public void postLayout(long delayMillis) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				layoutCutView();
			}
		};
		if (delayMillis > 0)
			postDelayed(r, delayMillis);
		else
			post(r);
	}

	/**
	 * Holds the source bitmap and its size; width and height stay 0 when the builder had no
	 * bitmap.
	 */
	public static final class ClipSource {
		public Bitmap bitmap;
		public int width, height;

		public static final class Builder {
			public Bitmap bitmap = null;

			public ClipSource build() {
				ClipSource source = new ClipSource();
				if (bitmap != null) {
					source.bitmap = bitmap;
					source.height = bitmap.getHeight();
					source.width = bitmap.getWidth();
				}
				return source;
			}

			public Builder setBitmap(Bitmap bitmap) {
				this.bitmap = bitmap;
				return this;
			}
		}
	}
}
