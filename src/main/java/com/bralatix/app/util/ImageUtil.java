package com.bralatix.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.bralatix.app.bean.ImageDetails;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for media messages: blurred previews, thumbnails and URL-safe Base64 encodings.
 * The compress format follows the file's extension: PNG for ".png", JPEG otherwise.
 */
public class ImageUtil {

    /**
     * Largest blur radius, the same limit Android's own blur script has.
     */
    private static final float MAX_RADIUS = 25f;
    private static final int THUMBNAIL_QUALITY = 70;

    /**
     * Returns a blurred copy of the bitmap, reduced by the given factor (at least one pixel each
     * side) so that the preview stays small; the radius is measured on the reduced copy.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius, int scale) {
        if (bitmap == null) {
            return null;
        }
        if (scale < 1) {
            scale = 1;
        }
        int width = Math.max(1, bitmap.getWidth() / scale);
        int height = Math.max(1, bitmap.getHeight() / scale);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

        int r = (int) Math.ceil(Math.min(Math.max(radius, 0f), MAX_RADIUS));
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two box passes in each direction come close to a gaussian blur.
        for (int pass = 0; pass < 2; pass++) {
            pixels = boxBlur(pixels, width, height, r, true);
            pixels = boxBlur(pixels, width, height, r, false);
        }
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return small;
    }

    /**
     * Averages every pixel with its r neighbours on each side along rows (horizontal) or columns;
     * neighbours past the edge repeat the edge pixel.
     */
    private static int[] boxBlur(int[] in, int width, int height, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[index(line, Math.min(Math.max(i, 0), length - 1), width, horizontal)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = (int) (a / window) << 24 | (int) (red / window) << 16
                        | (int) (green / window) << 8 | (int) (blue / window);
                int leaving = in[index(line, Math.max(i - r, 0), width, horizontal)];
                int entering = in[index(line, Math.min(i + r + 1, length - 1), width, horizontal)];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                green += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                blue += (entering & 0xff) - (leaving & 0xff);
            }
        }
        return out;
    }

    private static int index(int line, int position, int width, boolean horizontal) {
        return horizontal ? line * width + position : position * width + line;
    }

    /**
     * The whole bitmap, compressed at full quality, as URL-safe Base64; "" when there is no bitmap.
     */
    public static String getEncodeImage(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return "";
        }
        return encode(bitmap, path, 100);
    }

    /**
     * A thumbnail that fits within maxWidth x maxHeight, as URL-safe Base64. When no thumbnail can
     * be made the given fallback is returned, or "THUMB_NOT_FOUND" when the fallback is empty.
     */
    public static String getEncodedThumbal(Context context, Bitmap bitmap, String path, int maxWidth, int maxHeight, String fallback) {
        String notFound = fallback == null || "".equals(fallback) ? "THUMB_NOT_FOUND" : fallback;
        if (bitmap == null) {
            return notFound;
        }
        try {
            return encode(fit(bitmap, maxWidth, maxHeight), path, THUMBNAIL_QUALITY);
        } catch (Exception e) {
            return notFound;
        }
    }

    /**
     * The bitmap reduced to fit within width x height and compressed at the given quality. The
     * details carry the path, the URL-safe Base64 text and the compressed size in KB.
     */
    public static ImageDetails encodeImage(Context context, Bitmap bitmap, String path, int width, int height, int quality) {
        ImageDetails imageDetails = new ImageDetails();
        imageDetails.setImagePath(path);
        if (bitmap == null) {
            return imageDetails;
        }
        byte[] bytes = compress(fit(bitmap, width, height), path, quality);
        imageDetails.setEncodingString(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP));
        imageDetails.setSize(bytes.length / 1024);
        return imageDetails;
    }

    /**
     * Scales the bitmap down, keeping its proportions, until it fits; a bitmap that already fits is
     * returned as it is.
     */
    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || (width <= maxWidth && height <= maxHeight)) {
            return bitmap;
        }
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    private static String encode(Bitmap bitmap, String path, int quality) {
        return Base64.encodeToString(compress(bitmap, path, quality), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static byte[] compress(Bitmap bitmap, String path, int quality) {
        Bitmap.CompressFormat format = path != null && path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        return stream.toByteArray();
    }
}
