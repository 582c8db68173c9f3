package com.ralrilio.userinterface.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface, e.g. a font loaded from the assets, which
 * TypefaceSpan (family names only) cannot do.
 */
public class ActionbarTypeFaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public ActionbarTypeFaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        apply(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        apply(textPaint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(mTypeface);
    }
}
