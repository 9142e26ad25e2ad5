/*
 * A Runnable that reports a snackbar as hidden with event code 3, reaching the snackbar through
 * the given click listener.
 */
package app.snackbar;

import com.androidadvance.topsnackbar.TSnackbar;

public class DismissRunnable implements Runnable {
	public final SnackbarClickListener owner;

	public DismissRunnable(SnackbarClickListener owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		TSnackbar.onViewHidden(owner.snackbar, 3);
	}
}
