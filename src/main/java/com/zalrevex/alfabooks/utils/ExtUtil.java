/*
 * Classifies file names as audio or image by extension, compared case-insensitively against fixed
 * lists, and null or dotless names count as neither.
 */
package com.zalrevex.alfabooks.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ExtUtil {

    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "m4b", "aac", "ogg", "wav", "flac", "opus", "wma");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    public static boolean isAudio(String name) {
        return AUDIO.contains(getExtension(name));
    }

    public static boolean isImage(String name) {
        return IMAGE.contains(getExtension(name));
    }

    // Lower-case text after the last '.', or "" when there is none.
    private static String getExtension(String name) {
        if (name == null || name.lastIndexOf('.') < 0)
            return "";
        // Locale.ROOT keeps lower-casing independent of the device language, and "book.Part1.MP3"
        // gives "mp3".
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }
}
