/*
 * Entry point of the clip library: keeps the clip ratio that ImageClipView reads and opens
 * ImageClipperActivity on an image.
 */
package com.meldelix.basic.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.meldelix.basic.imageutils.ImageClipperActivity;

public class MeldelixGetImageUtils {
	private static int x = 1, y = 1;

	public static int getX() {
		return x;
	}

	public static int getY() {
		return y;
	}

	/**
	 * Opens ImageClipperActivity on image with a crop frame of ratio x:y (width:height). The
	 * activity's result reaches activity.onActivityResult with requestCode: RESULT_OK with the
	 * clipped PNG's content Uri as data, or RESULT_CANCELED when the image can't be read.
	 */
	public static void start(Activity activity, Uri image, int x, int y, int requestCode) {
		MeldelixGetImageUtils.x = x;
		MeldelixGetImageUtils.y = y;
		activity.startActivityForResult(new Intent(activity, ImageClipperActivity.class).setData(image), requestCode);
	}
}
