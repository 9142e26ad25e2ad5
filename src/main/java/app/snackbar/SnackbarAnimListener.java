package app.snackbar;

import android.view.View;

import com.androidadvance.topsnackbar.TSnackbar;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public class SnackbarAnimListener extends ViewPropertyAnimatorListenerAdapter {
	/**
	 * Fixed at construction. onAnimationEnd passes it unchanged to TSnackbar.onViewHidden each time it
	 * runs.
	 */
	public final int duration;
	public final TSnackbar snackbar;

	public SnackbarAnimListener(TSnackbar snackbar, int duration) {
		super();
		this.snackbar = snackbar;
		this.duration = duration;
	}

	@Override
	public void onAnimationEnd(View view) {
		TSnackbar.onViewHidden(snackbar, duration);
	}

	@Override
	public void onAnimationStart(View view) {
		snackbar.view.animateChildrenOut(0, 180);
	}
}
