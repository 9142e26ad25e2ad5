package app.snackbar;

import android.view.View;

import com.androidadvance.topsnackbar.TSnackbar;

import f.g.k.v;

public class SnackbarAnimListener extends v {
	/**
	 * Fixed at construction. a passes it unchanged to TSnackbar.b each time it runs.
	 */
	public final int duration;
	public final TSnackbar snackbar;

	public SnackbarAnimListener(TSnackbar snackbar, int duration) {
		super();
		this.snackbar = snackbar;
		this.duration = duration;
	}

	@Override
	public void a(View view) {
		TSnackbar.b(snackbar, duration);
	}

	@Override
	public void b(View view) {
		snackbar.c_4.b(0, 180);
	}
}
