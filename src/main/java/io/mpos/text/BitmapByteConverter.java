/*
 * Compresses an Android Bitmap into PNG bytes in memory, passing null through as null.
 */
package io.mpos.text;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Converts a signature bitmap into PNG bytes.
 */
public final class BitmapByteConverter {

    private BitmapByteConverter() {
    }

    public static byte[] convert(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
