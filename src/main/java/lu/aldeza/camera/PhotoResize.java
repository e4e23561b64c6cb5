/*
 * Produces a Base64 JPEG from a picture, taken either from a content Uri read through the
 * activity's content resolver or from a bitmap already in memory. The Uri path decodes the stream
 * and then goes through the bitmap path. Every failure ends in null rather than an exception.
 */
package lu.aldeza.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picture into a reduced JPEG (longest side at most 1024 px), encoded in Base64.
 */
public class PhotoResize {

    private static final String TAG = "PhotoResize";
    private static final int MAX_SIDE = 1024;
    private static final int JPEG_QUALITY = 80;

    private final Activity activity;

    public PhotoResize(Activity activity) {
        this.activity = activity;
    }

    public String cameraSelectPictureToBase64(Uri uri) {
        if (uri == null) {
            return null;
        }
        // The stream is closed once decoding ends. A stream that cannot be opened, a missing file
        // included, is logged and gives null. Undecodable data makes decodeStream return null,
        // which the bitmap path then turns into null.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return cameraTakePictureToBase64(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.e(TAG, "Cannot read picture " + uri, e);
            return null;
        }
    }

    public String cameraTakePictureToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Scaling keeps the aspect ratio: for example, 4000x3000 gives a scale of 0.256 and a
        // 1024x768 result. Pictures whose longest side is at most 1024 px are left as they are.
        if (longestSide > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longestSide;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        Log.d(TAG, "Picture " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + out.size() + " bytes");
        // NO_WRAP gives a single line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
