/*
 * Wraps another drawable and, when a rounded rectangle was given, erases that rounded area from
 * the wrapped drawable's output. The wrapped content is drawn into an offscreen layer and the path
 * is painted over it with CLEAR. Alpha, colour filter and opacity are passed straight to the
 * wrapped drawable.
 */
package com.meldelix.basic.imageutils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 包装一个Drawable，并在绘制时清除圆角矩形路径内的区域
 */
public class RoundMaskDrawable extends Drawable {
	public Drawable drawable;
	public Paint paint;
	public Path path = new Path();

	public RoundMaskDrawable(Drawable drawable) {
		this.drawable = drawable;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
	}


	public RoundMaskDrawable(Drawable drawable, int left, int top, int right, int bottom, int rx, int ry) {
		this(drawable);
		// This addRoundRect overload needs API 21; on older versions the path stays empty and draw
		// falls back to plain drawing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			path.addRoundRect(left, top, right, bottom, rx, ry, Path.Direction.CW);
		}
	}


	@Override
	public void draw(@NonNull Canvas canvas) {

		// Copied on every draw so the wrapped drawable follows this drawable's bounds.
		drawable.setBounds(getBounds());

		if (path == null || path.isEmpty()) {
			drawable.draw(canvas);
			return;
		}

		// The offscreen layer limits CLEAR to the wrapped drawable's pixels rather than the canvas
		// content beneath it; restoreToCount composites the layer back. The path is used in canvas
		// coordinates, not relative to the bounds.
		int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), paint, Canvas.ALL_SAVE_FLAG);
		drawable.draw(canvas);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPath(path, paint);

		//set xfermode to null
		paint.setXfermode(null);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		drawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}


}
