package com.ralrilio.userinterface.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} wrapper that passes every touch event to the
 * {@link android.view.View.OnTouchListener} set via {@link #setOnTouchListener} before
 * dispatching it to its children as usual.
 */
public class FragmentWrapperFrameLayout extends FrameLayout {
    private View.OnTouchListener mOnTouchListener;

    public FragmentWrapperFrameLayout(Context context) {
        super(context);
    }

    public FragmentWrapperFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentWrapperFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The listener is kept here rather than passed to View, so only dispatchTouchEvent calls
        // it.
        mOnTouchListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev.getAction();
        if (mOnTouchListener != null) {
            // The listener's return value is ignored. Children still receive every event, so the
            // listener can observe touches but never consume them.
            mOnTouchListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
