package com.ralrilio.userinterface.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ralrilio.R;

/**
 * Panel of the distance advert banner that slides its content out from a handle. Layout: a direct
 * child with the id advert_banner_handle is the handle, every other direct child is the content.
 * The panel starts closed (content gone); tapping the handle opens or closes it.
 */
public class AdvertBannerSlidingPanel extends LinearLayout {

    /**
     * Told when the panel has finished opening or closing, after the animation if there is one.
     */
    public interface OnPanelListener {
        void onPanelClosed(AdvertBannerSlidingPanel panel);

        void onPanelOpened(AdvertBannerSlidingPanel panel);
    }

    private View mHandle;
    private boolean mIsOpen = false;
    private OnPanelListener mOnPanelListener;
    /** Counts the state changes, so an animation can tell whether its change is still current. */
    private int mChangeCount = 0;

    public AdvertBannerSlidingPanel(Context context) {
        super(context);
    }

    public AdvertBannerSlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(R.id.advert_banner_handle);
        mHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!mIsOpen, true);
            }
        });
        setContentVisibility(View.GONE);
    }

    /**
     * A null listener stops the notifications.
     */
    public void setOnPanelListener(OnPanelListener onPanelListener) {
        mOnPanelListener = onPanelListener;
    }

    /**
     * Opens or closes the panel, sliding the content from or to the handle when animate is true.
     * Returns false and tells no listener when the panel is in that state already.
     */
    public boolean setOpen(final boolean open, boolean animate) {
        if (open == mIsOpen) {
            return false;
        }
        mIsOpen = open;
        final int changeCount = ++mChangeCount;
        clearContentAnimation();

        if (!animate) {
            setContentVisibility(open ? View.VISIBLE : View.GONE);
            notifyPanelListener();
            return true;
        }

        if (open) {
            setContentVisibility(View.VISIBLE);
        }
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        boolean listening = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mHandle) {
                continue;
            }
            // Content comes out of the handle when opening and goes back into it when closing:
            // from below for content above the handle, from above for content below it.
            float handleSide = i < indexOfChild(mHandle) ? 1f : -1f;
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, open ? handleSide : 0f,
                    Animation.RELATIVE_TO_SELF, open ? 0f : handleSide);
            animation.setDuration(duration);
            // The first content animation finishes the change; one cut short by a newer setOpen
            // does nothing.
            if (!listening) {
                listening = true;
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (changeCount != mChangeCount) {
                            return;
                        }
                        if (!open) {
                            setContentVisibility(View.GONE);
                        }
                        notifyPanelListener();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            child.startAnimation(animation);
        }
        return true;
    }

    private void notifyPanelListener() {
        if (mOnPanelListener == null) {
            return;
        }
        if (mIsOpen) {
            mOnPanelListener.onPanelOpened(this);
        } else {
            mOnPanelListener.onPanelClosed(this);
        }
    }

    private void setContentVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHandle) {
                child.setVisibility(visibility);
            }
        }
    }

    private void clearContentAnimation() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHandle) {
                child.clearAnimation();
            }
        }
    }
}
