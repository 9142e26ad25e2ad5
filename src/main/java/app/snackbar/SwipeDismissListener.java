/*
 * Ties swipe-to-dismiss to the snackbar: a completed swipe reports it hidden with event 0, and
 * drag state changes stop or restart its timeout through SnackbarManager.
 */
package app.snackbar;

import android.view.View;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissListener implements SwipeDismissBehavior.OnDismissListener {
	public final TSnackbar snackbar;

	public SwipeDismissListener(TSnackbar snackbar) {
		super();
		this.snackbar = snackbar;
	}

	@Override
	public void onDismiss(View view) {
		TSnackbar.onViewHidden(snackbar, 0);
	}

	@Override
	public void onDragStateChanged(int i) {
		// Idle (0) restarts the full timeout; dragging (1) and settling (2) remove it, so the
		// snackbar stays up while it is being moved.
		switch(i) {
			case 0:
				SnackbarManager.getInstance().resume(snackbar.managerCallback);
				break;
			case 1:
			case 2:
				SnackbarManager.getInstance().removeTimeout(snackbar.managerCallback);
				break;
		}
	}
}
