/*
 * Lists upcoming shows in a RecyclerView, fed by a presenter built from an interactor over the
 * injected database. onCreate must run before onResume, because it creates the presenter that
 * onResume uses. Each resume shows the loading overlay and asks the interactor to load shows,
 * passing it the presenter. showShows installs a fresh adapter for each list it is given, and both
 * error callbacks appear as snackbars. The nested decoration draws a line drawable under every
 * visible row.
 */
package com.torvatec.closer.upcoming_shows

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.core.ResourceIds
import app.core.sheet.BaseToolbarActivity
import app.upcoming.UpcomingShowsAdapter
import app.upcoming.UpcomingShowsInteractor
import app.upcoming.UpcomingShowsPresenter
import app.upcoming.UpcomingShowsView
import com.torvatec.closer.data.UpcomingShow
import com.torvatec.closer.data.db.CloserDatabase
import com.richiehawtin.closer.R
import org.koin.android.ext.android.inject

class UpcomingShowsActivity : BaseToolbarActivity(), UpcomingShowsView {

  private val db: CloserDatabase by inject()
  private lateinit var presenter: UpcomingShowsPresenter

  override fun showLoading() {
    findViewById<TextView>(ResourceIds.overlay_loading).visibility = View.VISIBLE
  }

  override fun hideLoading() {
    findViewById<TextView>(ResourceIds.overlay_loading).visibility = View.GONE
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_upcoming_shows_list)
    setupToolbar(true)
    val database = db
    presenter = UpcomingShowsPresenter(this, UpcomingShowsInteractor(database))
    // A zero change duration makes item-change updates apply at once instead of crossfading.
    findViewById<RecyclerView>(ResourceIds.rv_upcoming_shows).itemAnimator?.changeDuration = 0L
    findViewById<RecyclerView>(ResourceIds.rv_upcoming_shows).addItemDecoration(DividerDecoration(this))
  }

  override fun onDestroy() {
    super.onDestroy()
    // Clearing the view reference stops the presenter from calling into this destroyed activity.
    presenter.view = null
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onResume() {
    super.onResume()
    // The safe call skips the overlay when the presenter's view has already been cleared.
    presenter.view?.showLoading()
    presenter.interactor.loadShows(presenter)
  }

  override fun showShows(list: ArrayList<UpcomingShow>) {
    // Clearing first detaches the old adapter before a new one wraps the given list.
    findViewById<RecyclerView>(ResourceIds.rv_upcoming_shows).adapter = null
    findViewById<RecyclerView>(ResourceIds.rv_upcoming_shows).adapter = UpcomingShowsAdapter(list)
  }

  override fun showErrorResource(stringRes: Int) {
    showSnackbar(getString(stringRes))
  }

  override fun showErrorMessage(error: String) {
    showSnackbar(error)
  }

  class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * The !! throws at construction if the drawable cannot be loaded.
     */
    private val divider = ContextCompat.getDrawable(context, R.drawable.line_divider)!!

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
      // Left and right edges follow the list's padding, so each divider spans only the content
      // width.
      val left = parent.paddingLeft
      val right = parent.width - parent.paddingRight

      val childCount = parent.childCount
      for (i in 0 until childCount) {
        val child = parent.getChildAt(i)

        val params = child.layoutParams as RecyclerView.LayoutParams

        // The divider starts just below the child's bottom margin: a child ending at 200 px with
        // an 8 px margin and a 2 px drawable gets a divider from 208 to 210.
        val top = child.bottom + params.bottomMargin
        val bottom = top + divider.intrinsicHeight

        divider.setBounds(left, top, right, bottom)
        divider.draw(c)
      }
    }
  }
}
