/*
 * A Robolectric test that runs the clip library from start to end. It makes or reads an image,
 * opens it through MeldelixGetImageUtils.start, rebuilds the started intent as an
 * ImageClipperActivity, clicks its button, then reads the returned content Uri back into a file.
 * The ratio and the crop frame pass between the steps only through static fields of
 * MeldelixGetImageUtils and ImageClipperActivity.
 */
package com.jaldavel.examples;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.jaldavel.tkwsdk.R;
import com.meldelix.basic.imageutils.ImageClipperActivity;
import com.meldelix.basic.imageutils.ImageProvider;
import com.meldelix.basic.model.MeldelixGetImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Clips an image file through MeldelixGetImageUtils and ImageClipperActivity and writes the
 * returned PNG. Properties: clip.image (default target/clip-example.png, drawn if absent),
 * clip.ratio (width:height, default 1:1), clip.out (default target/clip-example-out.png).
 * Robolectric's default graphics keep no pixels when a bitmap is scaled, so the default image is
 * as wide as the frame on the default screen; -Drobolectric.graphicsMode=NATIVE (x86) clips the
 * pixels of any image.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipExample {
    @Test
    public void clip() throws Exception {
        File image = new File(System.getProperty("clip.image", "target/clip-example.png"));
        // "3:4" splits into {"3","4"}; a value without a colon leaves one element, so ratio[1]
        // throws at the start call.
        String[] ratio = System.getProperty("clip.ratio", "1:1").split(":");
        File out = new File(System.getProperty("clip.out", "target/clip-example-out.png"));
        if (!image.exists()) {
            // The disc's centre is (80,200) with radius 60: pixel (80,150) gives 0+2500 < 3600 and
            // is yellow, while (80,130) gives 4900 and is blue.
            Bitmap b = Bitmap.createBitmap(160, 400, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 160; x++) {
                    boolean disc = (x - 80) * (x - 80) + (y - 200) * (y - 200) < 60 * 60;
                    b.setPixel(x, y, disc ? Color.YELLOW : Color.rgb(40, 90, 160));
                }
            }
            // Creates the parent folder (target/ by default) so the FileOutputStream below can
            // open the file.
            image.getParentFile().mkdirs();
            try (OutputStream o = new FileOutputStream(image)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("created " + image + " (160x400, a yellow disc on blue)");
        }

        // setup() drives the activity through create, start and resume, so it can start another
        // activity.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MeldelixGetImageUtils.start(caller, Uri.fromFile(image.getAbsoluteFile()),
                Integer.parseInt(ratio[0]), Integer.parseInt(ratio[1]), 1);
        // Robolectric does not launch the activity; it records the intent, which is reused below
        // to build the clipper by hand.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        System.out.println("MeldelixGetImageUtils.start opened " + intent.getComponent().getClassName()
                + " on " + intent.getData() + " with ratio " + MeldelixGetImageUtils.getX() + ":" + MeldelixGetImageUtils.getY());

        // Registered before the clipper is built, so the Uri that clip() returns can be opened
        // below.
        Robolectric.setupContentProvider(ImageProvider.class);
        ImageClipperActivity clipper = Robolectric.buildActivity(ImageClipperActivity.class, intent).setup().get();
        // Runs the Runnable that onCreate posted, which draws the mask from the crop fields.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity result = shadowOf(clipper);
        // The clipper is already finishing when onCreate could not decode the image; it has then
        // set RESULT_CANCELED, so the click is skipped.
        if (!clipper.isFinishing()) {
            System.out.println("frame at " + ImageClipperActivity.cropLeft + "," + ImageClipperActivity.cropTop + " to "
                    + ImageClipperActivity.cropRight + "," + ImageClipperActivity.cropBottom + " in a "
                    + clipper.findViewById(R.id.clip_view).getWidth() + "x" + clipper.findViewById(R.id.clip_view).getHeight()
                    + " view; clicking the button");
            // The click runs clip(), which sets the result and finishes the activity.
            clipper.findViewById(R.id.clip_button).performClick();
        }
        // When clip() hits an IOException, no result is set, and the activity's default result
        // code of RESULT_CANCELED is printed.
        System.out.println("result " + (result.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + (result.getResultIntent() == null ? "" : " with " + result.getResultIntent().getData()));
        if (result.getResultCode() != Activity.RESULT_OK)
            return;

        // Left open: closing the provider's stream needs --add-opens java.base/java.io on this JVM.
        InputStream in = clipper.getContentResolver().openInputStream(result.getResultIntent().getData());
        byte[] png = in.readAllBytes();
        Files.write(out.toPath(), png);
        // Decoded only to report the clipped size.
        Bitmap clipped = BitmapFactory.decodeByteArray(png, 0, png.length);
        System.out.println("wrote " + out + " (" + clipped.getWidth() + "x" + clipped.getHeight() + ", " + png.length + " bytes)");
    }
}
