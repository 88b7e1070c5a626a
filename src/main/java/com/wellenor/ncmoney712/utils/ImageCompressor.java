/*
 * Shrinks an image for upload as text. The result is a JPEG at quality 60, Base64-encoded with
 * NO_WRAP so it is a single line with no newlines inside a form field.
 */
package com.wellenor.ncmoney712.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageCompressor {
    private static final int MAX_SIDE = 1024;
    private static final int JPEG_QUALITY = 60;

    // Reads the image behind the Uri, scales it to at most MAX_SIDE pixels a side and returns it as Base64 JPEG
    public static String getOptimizedBase64(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        // decodeStream gives null for data it cannot read as an image, so that case becomes an
        // IOException instead of a null bitmap.
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIDE) {
            // Both sides share one factor, which keeps the aspect ratio: 1600×1200 gives 1024/1600
            // = 0.64 and 1024×768. Images already within the limit keep their size.
            float scale = (float) MAX_SIDE / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
