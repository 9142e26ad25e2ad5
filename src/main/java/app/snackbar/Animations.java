/*
 * Holds one fast-out-slow-in interpolator, built once when the class loads, which callers share
 * instead of creating their own.
 */
package app.snackbar;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class Animations {
	public static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR;

	static {
		new LinearInterpolator();
		FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
		new DecelerateInterpolator();
	}
}
