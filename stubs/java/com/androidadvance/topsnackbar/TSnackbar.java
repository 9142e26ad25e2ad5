// Stands in for com.androidadvance:topsnackbar's TSnackbar (not served by Maven): a message bar
// shown at the top of the given parent, queued and timed out by app.snackbar.SnackbarManager.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.google.android.material.behavior.SwipeDismissBehavior;

import app.snackbar.Animations;
import app.snackbar.DismissRunnable;
import app.snackbar.SnackbarAnimListener;
import app.snackbar.SnackbarClickListener;
import app.snackbar.SnackbarManager;
import app.snackbar.SwipeDismissListener;

public class TSnackbar {
	/** SnackbarManager posts here: what 0 shows the snackbar in obj, what 1 hides it (reason in arg1). */
	public static final Handler handler = new Handler(Looper.getMainLooper(), message -> {
		switch (message.what) {
			case 0:
				((TSnackbar) message.obj).showView();
				return true;
			case 1:
				((TSnackbar) message.obj).hideView(message.arg1);
				return true;
			default:
				return false;
		}
	});

	private static final int ANIMATION_DURATION = 250;

	private final ViewGroup parent;
	public final SnackbarLayout view;
	/** Passed to SnackbarManager.show: -2 stays, -1 short, 0 long, above 0 milliseconds. */
	public int duration;
	public final ManagerCallback managerCallback = new ManagerCallback(this);

	public TSnackbar(ViewGroup parent) {
		this.parent = parent;
		view = new SnackbarLayout(parent.getContext());
		final SnackbarClickListener clickListener = new SnackbarClickListener(this);
		view.clickListener = clickListener;
		// A bar taken away with its window (screen closed) tells the manager it is gone.
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (SnackbarManager.getInstance().isShowing(managerCallback)) {
					handler.post(new DismissRunnable(clickListener));
				}
			}
		});
	}

	final void showView() {
		if (view.getParent() == null) {
			ViewGroup.LayoutParams params;
			if (parent instanceof CoordinatorLayout) {
				CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.TOP;
				SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior<>();
				behavior.setListener(new SwipeDismissListener(this));
				lp.setBehavior(behavior);
				params = lp;
			} else if (parent instanceof FrameLayout) {
				params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
			} else {
				params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			parent.addView(view, params);
		}
		// Slides down from above the parent's top edge; the timeout starts once it is in place.
		view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.setTranslationY(-view.getMeasuredHeight());
		ViewCompat.animate(view)
			.translationY(0f)
			.setInterpolator(Animations.FAST_OUT_SLOW_IN_INTERPOLATOR)
			.setDuration(ANIMATION_DURATION)
			.setListener(new ViewPropertyAnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(View v) {
					SnackbarManager.getInstance().resume(managerCallback);
				}
			})
			.start();
	}

	final void hideView(int event) {
		ViewCompat.animate(view)
			.translationY(-view.getHeight())
			.setInterpolator(Animations.FAST_OUT_SLOW_IN_INTERPOLATOR)
			.setDuration(ANIMATION_DURATION)
			.setListener(new SnackbarAnimListener(this, event))
			.start();
	}

	/** The bar is gone (event: 0 swiped, 2 timed out, 3 dismissed, 4 replaced): free the manager's slot. */
	public static void onViewHidden(TSnackbar snackbar, int event) {
		SnackbarManager.getInstance().cancel(snackbar.managerCallback);
		ViewParent viewParent = snackbar.view.getParent();
		if (viewParent instanceof ViewGroup) {
			((ViewGroup) viewParent).removeView(snackbar.view);
		}
	}

	/** What the manager's records hold (weakly) for this snackbar. */
	public static class ManagerCallback implements SnackbarManager.Callback {
		public final TSnackbar snackbar;

		ManagerCallback(TSnackbar snackbar) {
			this.snackbar = snackbar;
		}
	}

	public static class SnackbarLayout extends LinearLayout {
		public final TextView messageView;
		public final Button actionView;
		/** Held by the bar so its snackbar lives as long as the bar is shown. */
		OnViewClickListener clickListener;

		public SnackbarLayout(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
			setPadding(padding, padding, padding, padding);
			messageView = new TextView(context);
			messageView.setTextColor(0xFFFFFFFF);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			actionView = new Button(context);
			// No caller sets an action, so the action button stays hidden.
			actionView.setVisibility(GONE);
			addView(actionView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/** Fades the message and action out, starting after delay ms and lasting duration ms. */
		public void animateChildrenOut(int delay, int duration) {
			messageView.animate().alpha(0f).setStartDelay(delay).setDuration(duration).start();
			actionView.animate().alpha(0f).setStartDelay(delay).setDuration(duration).start();
		}

		public interface OnViewClickListener {
			void onViewClick(View view);
		}

		public interface OnShownListener {
		}
	}
}
