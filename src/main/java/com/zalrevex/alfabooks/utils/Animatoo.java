/*
 * Static helpers that apply a pair of enter and exit animation resources to the pending
 * transition; each one casts its Context to Activity.
 */
package com.zalrevex.alfabooks.utils;

import android.app.Activity;
import android.content.Context;

import com.zalrevex.alfabooks.R;

/**
 * Activity transitions; each is called right after startActivity with the starting Activity.
 */
public class Animatoo {

    public static void animateZoom(Context context) {
        ((Activity) context).overridePendingTransition(R.anim.animate_zoom_enter, R.anim.animate_zoom_exit);
    }

    public static void animateFade(Context context) {
        ((Activity) context).overridePendingTransition(R.anim.animate_fade_enter, R.anim.animate_fade_exit);
    }

    /**
     * The new screen slides in from the left while the old one slides out to the right.
     */
    public static void animateSlideRight(Context context) {
        ((Activity) context).overridePendingTransition(R.anim.animate_slide_in_left, R.anim.animate_slide_out_right);
    }
}
