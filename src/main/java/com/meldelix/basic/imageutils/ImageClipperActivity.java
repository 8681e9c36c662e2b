/*
 * Shows the image given as the intent's data in an ImageClipView under a dimmed layer with the
 * crop frame cut out of it. Its button writes the clipped part to a PNG in the cache's clipped/
 * folder and returns that file's ImageProvider Uri.
 */
package com.meldelix.basic.imageutils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.jaldavel.tkwsdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageClipperActivity extends Activity {
	/**
	 * The crop frame in the clip view's parent, written by ImageClipView.computeCropRect.
	 */
	public static int cropLeft, cropTop, cropRight, cropBottom;
	private ImageClipView clipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap image = null;
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			image = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e("ImageClipper", "cannot read " + getIntent().getData(), e);
		}
		if (image == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setContentView(R.layout.image_clipper);
		clipView = findViewById(R.id.clip_view);
		clipView.setSource(new ImageClipView.ClipSource.Builder().setBitmap(image).build(), 0);
		// Queued after the clip view's layout run, so the crop fields are set when this runs.
		clipView.post(new Runnable() {
			@Override
			public void run() {
				int radius = (int) (8 * getResources().getDisplayMetrics().density);
				findViewById(R.id.clip_mask).setBackground(new RoundMaskDrawable(new ColorDrawable(getResources().getColor(R.color.clip_dim)),
						cropLeft, cropTop, cropRight, cropBottom, radius, radius));
			}
		});
		findViewById(R.id.clip_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clip();
			}
		});
	}

	private void clip() {
		File dir = new File(getCacheDir(), "clipped");
		dir.mkdirs();
		try {
			File file = File.createTempFile("clip", ".png", dir);
			try (OutputStream out = new FileOutputStream(file)) {
				clipView.clipBitmap(true).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Intent data = new Intent().setData(FileProvider.getUriForFile(this, getPackageName() + ".imageprovider", file));
			setResult(RESULT_OK, data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (IOException e) {
			Log.e("ImageClipper", "cannot write the clip", e);
		}
		finish();
	}
}
