/*
 * Animates views in and out: expand and collapse change a view's layout height on each frame of a
 * view Animation, and fadeIn and fadeOut animate its alpha with an ObjectAnimator. Every height
 * frame and fade-out callback first checks through AppUtils that the given activity or fragment is
 * still in the foreground and does nothing otherwise. collapse leaves the height param at its last
 * frame value and sets GONE, while expand resets the height to zero before showing, so the two can
 * alternate on one view.
 */
package com.ralrilio.userinterface.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ralrilio.util.AppUtils;

public class AnimationHelper {

	public static final int ANIMATION_DURATION_NO_ANIMATION = 0;
	public static final int ANIMATION_DURATION_EXPAND_COLLAPSE_DEFAULT = 300;
	public static final int ANIMATION_DURATION_FADE_IN_DEFAULT = 400;
	public static final int ANIMATION_DURATION_FADE_OUT_DEFAULT = 200;

	/**
	 * Passing this as a duration makes the view's height set the duration at one dp per
	 * millisecond.
	 */
	public static final int ANIMATION_DURATION_COMPUTE_FROM_VIEW_SIZE = -1;

	/**
	 * Chooses whether fadeOut ends with the view GONE, freeing its space, or INVISIBLE, keeping
	 * it.
	 */
	public enum ViewInVisibilityType {
		INVISIBLE, GONE
	}

	public static void expand(final Activity activity, final Fragment fragment, final View targetView) {
		expand(activity, fragment, targetView, ANIMATION_DURATION_COMPUTE_FROM_VIEW_SIZE);
	}

	public static void expand(final Activity activity, final Fragment fragment, final View targetView, final int targetDuration) {
		if (targetView == null) {
			throw new IllegalArgumentException("Please provide a valid view to animate!");
		}

		if (!AppUtils.isScreenInForeground(activity, fragment, AppUtils.ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
			return;
		}

		// The view is measured at its parent's inner width, exactly, and unbounded height to find
		// its natural height; without a View parent the width is unspecified too.
		final int widthSpec = targetView.getParent() instanceof View
				? View.MeasureSpec.makeMeasureSpec(((View) targetView.getParent()).getWidth()
						- ((View) targetView.getParent()).getPaddingLeft()
						- ((View) targetView.getParent()).getPaddingRight(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		targetView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = targetView.getMeasuredHeight();

		//Hide the view in order to be able to perform the expansion
		targetView.getLayoutParams().height = 0;
		targetView.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (!AppUtils.isScreenInForeground(activity, fragment, AppUtils.ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
					return;
				}

				//set the height only at the end to ensure we have the proper wrap content height
				targetView.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int)(targetHeight * interpolatedTime);
				targetView.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed  = 1dp/ms
		if (targetDuration == ANIMATION_DURATION_COMPUTE_FROM_VIEW_SIZE) {
			// A 300 px target on a density of 2 gives 150 ms; a zero height gives a zero duration.
			a.setDuration((int) (targetHeight / targetView.getContext().getResources().getDisplayMetrics().density));
		} else {
			a.setDuration(targetDuration);
		}

		targetView.startAnimation(a);
	}

	public static void collapse(final Activity activity, final Fragment fragment, final View targetView) {
		collapse(activity, fragment, targetView, ANIMATION_DURATION_COMPUTE_FROM_VIEW_SIZE);
	}

	public static void collapse(final Activity activity, final Fragment fragment, final View targetView, final int targetDuration) {
		if (targetView == null) {
			throw new IllegalArgumentException("Please provide a valid view to animate!");
		}

		if (!AppUtils.isScreenInForeground(activity, fragment, AppUtils.ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
			return;
		}

		// Uses the height from the last measure, so a view that was never laid out collapses from
		// zero.
		final int prevHeight = targetView.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (!AppUtils.isScreenInForeground(activity, fragment, AppUtils.ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
					return;
				}

				// The last frame hides the view instead of setting height zero, leaving the height
				// param at its final intermediate value.
				if (interpolatedTime == 1) {
					targetView.setVisibility(View.GONE);
				} else {
					// E.g. a 200 px view at time 0.25 gets 200 - 50 = 150.
					targetView.getLayoutParams().height = prevHeight - (int)(prevHeight * interpolatedTime);
					targetView.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed  = 1dp/ms
		if (targetDuration == ANIMATION_DURATION_COMPUTE_FROM_VIEW_SIZE) {
			a.setDuration((int) (prevHeight / targetView.getContext().getResources().getDisplayMetrics().density));
		} else {
			a.setDuration(targetDuration);
		}
		targetView.startAnimation(a);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void fadeIn(final View v, final long duration) {
		v.setVisibility(View.VISIBLE);
		if (AppUtils.isMinimumHoneyComb()) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
			anim.setDuration(duration);
			anim.start();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void fadeOut(final Activity activity, final Fragment fragment, final View v,
							   final ViewInVisibilityType inVisibilityType, final long duration) {
		if (AppUtils.isMinimumHoneyComb()) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
			anim.setDuration(duration);
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(final Animator animation) { }

				@Override
				public void onAnimationEnd(final Animator animation) {
					if (!AppUtils.isScreenInForeground(activity, fragment, AppUtils.ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
						return;
					}

					hideView();
				}

				@Override
				public void onAnimationCancel(final Animator animation) {
					if (!AppUtils.isScreenInForeground(activity, fragment, AppUtils.ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
						return;
					}

					hideView();
				}

				@Override
				public void onAnimationRepeat(final Animator animation) {
					if (!AppUtils.isScreenInForeground(activity, fragment, AppUtils.ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
						return;
					}

					hideView();
				}

				private void hideView() {
					if (inVisibilityType == ViewInVisibilityType.GONE) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.INVISIBLE);
					}
				}
			});
			anim.start();
		} else {
			if (inVisibilityType == ViewInVisibilityType.GONE) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

}
