/*
 * Listens to a snackbar view animation: when it starts, the snackbar view's children are animated
 * out with animateChildrenOut(0, 180), and when it ends, TSnackbar.onViewHidden receives the fixed
 * event code.
 */
package app.snackbar;

import android.view.View;

import com.androidadvance.topsnackbar.TSnackbar;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public class SnackbarAnimListener extends ViewPropertyAnimatorListenerAdapter {
	/**
	 * Fixed at construction. onAnimationEnd passes it unchanged to TSnackbar.onViewHidden each time it
	 * runs.
	 */
	public final int event;
	public final TSnackbar snackbar;

	public SnackbarAnimListener(TSnackbar snackbar, int event) {
		super();
		this.snackbar = snackbar;
		this.event = event;
	}

	@Override
	public void onAnimationEnd(View view) {
		TSnackbar.onViewHidden(snackbar, event);
	}

	@Override
	public void onAnimationStart(View view) {
		// Runs once for each animation start, before onAnimationEnd reports the snackbar as
		// hidden.
		snackbar.view.animateChildrenOut(0, 180);
	}
}
