package com.zalrevex.alfabooks.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

public class PaletteUtils {

    private static final String DEFAULT_COLOR = "#303030";
    // Dominant color of the last analysed poster, "#RRGGBB".
    public static String hexcolor = DEFAULT_COLOR;

    /**
     * Stores the poster's dominant color in hexcolor and returns a width x height bitmap with a
     * vertical gradient from that color to a darker shade. A null bm makes Palette throw
     * IllegalArgumentException.
     */
    public static Bitmap getDominantGradient(Bitmap bm, int height, int width) {
        Palette palette = Palette.from(bm).generate();
        int color = palette.getDominantColor(Color.parseColor(DEFAULT_COLOR));
        hexcolor = String.format("#%06X", 0xFFFFFF & color);

        int darker = ColorUtils.blendARGB(color, Color.BLACK, 0.6f);
        Bitmap gradient = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, color | 0xFF000000, darker | 0xFF000000, Shader.TileMode.CLAMP));
        new Canvas(gradient).drawRect(0, 0, width, height, paint);
        return gradient;
    }
}
