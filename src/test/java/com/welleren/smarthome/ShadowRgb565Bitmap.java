/*
 * Replays RGB_565 frames into a Robolectric bitmap: each two-byte pixel of the buffer is widened
 * to an opaque ARGB int, and the whole grid is written with one setPixels call. Bitmaps of any
 * other config take the superclass's copy unchanged.
 */
package com.welleren.smarthome;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Robolectric's bitmaps (without native graphics, which Arm Linux lacks) copy only 4-byte pixels
 * from a buffer; the door bell's frames are RGB_565 (DoorBell.snap), so these are copied here.
 * Use with @Config(shadows = ShadowRgb565Bitmap.class).
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {
    @RealObject
    private Bitmap real;

    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (real.getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        // The cast means the caller must pass a ByteBuffer. Reading starts at its position and
        // moves it on by one short per pixel.
        ShortBuffer in = ((ByteBuffer) src).order(ByteOrder.nativeOrder()).asShortBuffer();
        int[] colors = new int[real.getWidth() * real.getHeight()];
        for (int i = 0; i < colors.length; i++) {
            int p = in.get() & 0xFFFF;
            // Masking with 0xFFFF drops the sign extension of the short. Example: 0xFFFF gives red
            // 31, green 63 and blue 31, which land as 0xF8, 0xFC and 0xF8, so the pixel is
            // 0xFFF8FCF8; the low bits of each channel stay zero.
            colors[i] = 0xFF000000 | (p >> 11 & 0x1F) << 19 | (p >> 5 & 0x3F) << 10 | (p & 0x1F) << 3;
        }
        real.setPixels(colors, 0, real.getWidth(), 0, 0, real.getWidth(), real.getHeight());
    }
}
