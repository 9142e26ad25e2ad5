/*
 * A click listener bound to one snackbar whose click handler takes no action.
 */
package app.snackbar;

import android.view.View;

import com.androidadvance.topsnackbar.TSnackbar;

public class SnackbarClickListener implements TSnackbar.SnackbarLayout.OnViewClickListener {
	/**
	 * Kept so that DismissRunnable can reach the snackbar through this listener.
	 */
	public final TSnackbar snackbar;

	public SnackbarClickListener(TSnackbar snackbar) {
		super();
		this.snackbar = snackbar;
	}

	public void onViewClick(View view) {
	}
}
