/*
 * Steps the text size down 1 px at a time, from the layout size toward 8 sp, until a StaticLayout
 * of the text fits the content box and the line limit. A text change or a width change sets a
 * flag, and the next onLayout does the fitting once.
 */
package com.zalrevex.alfabooks.utils;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that lowers its text size, down to MIN_TEXT_SIZE sp, until the text fits its box.
 * The size set in the layout is the largest one used.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE = 8;
    private float mMaxTextSize;
    private boolean mNeedsResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size is read once as the upper bound, and later setTextSize calls leave it
        // unchanged.
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
        // Requesting layout makes onLayout run and act on the flag even when the bounds stay the
        // same.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a new width counts: a wrap_content height follows our own size changes.
        if (w != oldw)
            mNeedsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The flag is cleared first, because setTextSize triggers another layout pass, which must
        // not resize again.
        if (mNeedsResize) {
            mNeedsResize = false;
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0)
            return;
        // The sp floor is converted to px so it compares with px sizes, and at density 2 it
        // becomes 16 px.
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
        // A copy of the paint lets trial sizes leave the view's own paint untouched.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // For example, from 40 px with a 16 px floor the loop tries 40, 39 and so on, and if
        // nothing fits it stops at 16 without testing it.
        while (size - 1 >= minSize && !fits(text, paint, size, width, height))
            size -= 1;
        if (size != getTextSize())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        // getMaxLines() is -1 when the limit is a height in pixels rather than lines.
        int maxLines = getMaxLines();
        return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
    }
}
