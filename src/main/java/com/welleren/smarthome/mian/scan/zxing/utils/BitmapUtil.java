/*
 * Decodes picture files at a bounded size for QR decoding. It reads the image bounds first, picks
 * a power-of-two sample size, then decodes once at that size.
 */
package com.welleren.smarthome.mian.scan.zxing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads picture files for QR decoding.
 */
public final class BitmapUtil {
    private static final int MAX_SIDE = 1024;

    private BitmapUtil() {
    }

    /**
     * Decodes the file sampled down by powers of two until both sides are at most 1024 px.
     * Returns null for a file that is not a readable picture or does not fit in memory.
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. For an unreadable file they are -1, the loop stops at 1, and the second
        // decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 4000x3000 file needs sample 4, because 4000/4 = 1000, so it is decoded as
        // 1000x750.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
