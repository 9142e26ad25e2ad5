/*
 * A shown listener bound to one snackbar; it declares no callback methods of its own.
 */
package app.snackbar;

import com.androidadvance.topsnackbar.TSnackbar;

public class SnackbarShownListener implements com.androidadvance.topsnackbar.TSnackbar.SnackbarLayout.OnShownListener {
	public final TSnackbar snackbar;

	public SnackbarShownListener(TSnackbar snackbar) {
		super();
		this.snackbar = snackbar;
	}
}
