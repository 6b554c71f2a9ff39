/*
 * Decodes a drawable resource in two passes and sets the result on the view. The first pass reads
 * only the bounds; the second decodes with a power-of-two sample size chosen so the bitmap fits
 * the display metrics.
 */
package com.mivorio.dev245803.app307264;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads a drawable into an ImageView, subsampled so it is no larger than the display.
 */
public final class ImageLoader {

    /**
     * Synchronous. On OOM or an undecodable resource the view is left as it is.
     */
    public static void load(ImageView view, Resources res, int drawableResId) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, drawableResId, options);
            DisplayMetrics metrics = res.getDisplayMetrics();
            int sampleSize = 1;
            if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
                // Doubles until both sides fit. Example with a 3000x2000 image on a 1080x1920
                // display: at 1, 3000 > 1080; at 2, 1500 > 1080; at 4, 750 and 500 both fit, so
                // sampleSize is 4.
                while (options.outWidth / sampleSize > metrics.widthPixels
                        || options.outHeight / sampleSize > metrics.heightPixels) {
                    sampleSize *= 2;
                }
            }
            // Fresh options make sure inJustDecodeBounds is false for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeResource(res, drawableResId, options);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            // keep whatever the view shows
        }
    }
}
