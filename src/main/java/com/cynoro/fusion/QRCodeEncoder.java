package com.cynoro.fusion;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes a text as a square black-on-white barcode bitmap of the given format with ZXing.
 * Only the "TEXT_TYPE" contents are used, so the Bundle is ignored.
 */
public class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private String contents;
    private BarcodeFormat format;
    private int dimension;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension)
    {
        this.contents = data;
        this.dimension = dimension;
        this.format = BarcodeFormat.valueOf(format);
    }

    /**
     * Empty contents throw WriterException, which every caller already handles.
     */
    public Bitmap encodeAsBitmap() throws WriterException
    {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, format, dimension, dimension);
        } catch (IllegalArgumentException e) {
            throw new WriterException(e.getMessage());
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
