package app.snackbar;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissListener implements SwipeDismissBehavior.b {
	public final TSnackbar snackbar;

	public SwipeDismissListener(TSnackbar snackbar) {
		super();
		this.snackbar = snackbar;
	}

	@Override
	public void a(int i) {
		// State 0 restarts the timeout. States 1 and 2 remove it. Any other value is ignored.
		switch(i) {
			case 0:
				SnackbarManager.getInstance().resume(snackbar.f_3);
				break;
			case 1:
			case 2:
				SnackbarManager.getInstance().removeTimeout(snackbar.f_3);
				break;
		}
	}
}
