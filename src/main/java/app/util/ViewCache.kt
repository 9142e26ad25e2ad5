package app.util

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment

/** Looks a view up in an activity's content. */
fun Activity.findCachedViewById(id: Int): View = findViewById(id)

/** Looks a view up in a fragment's view. */
fun Fragment.findCachedViewById(id: Int): View? = view?.findViewById(id)
