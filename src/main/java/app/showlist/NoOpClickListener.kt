/*
 * Click listener that does nothing; the adapter sets it on each whole row.
 */
package app.showlist

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
