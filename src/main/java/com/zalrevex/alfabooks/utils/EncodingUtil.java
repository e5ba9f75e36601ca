package com.zalrevex.alfabooks.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodingUtil {

    /**
     * Percent-encodes a NAS path for a query value: "/Books/My Book" gives "%2FBooks%2FMy%20Book".
     */
    public static String convertHtml(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }
}
