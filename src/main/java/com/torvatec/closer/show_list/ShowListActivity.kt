/*
 * Lists shows in a RecyclerView and acts as the view that a presenter calls back into. onCreate
 * wires the adapter, builds a presenter whose loader reads from the shared database, and gives
 * that presenter to the injected download service. onResume starts a load when there is a
 * connection and shows an error when there is none. Loaded shows get their download status from
 * stored downloads before the adapter receives them. Later status changes swap one row in place.
 * onDestroy clears the presenter's reference to this view.
 */
package com.torvatec.closer.show_list

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.core.ConnectionType
import app.core.ConnectivityState
import app.core.ResourceIds
import app.core.ShowLoader
import app.core.sheet.BaseToolbarActivity
import app.showlist.DownloadService
import app.showlist.ShowListAdapter
import app.showlist.ShowListListener
import app.showlist.ShowListPresenter
import app.showlist.ShowListView
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.db.CloserDatabase
import com.richiehawtin.closer.R
import org.koin.android.ext.android.inject

class ShowListActivity : BaseToolbarActivity(), ShowListView {

  /**
   * Lets the adapter reach this screen to show its errors.
   */
  class AdapterListener(val activity: ShowListActivity) : ShowListListener

  /**
   * Koin resolves the service lazily, on first access.
   */
  private val downloadService by inject<DownloadService>()
  private lateinit var adapter: ShowListAdapter
  private lateinit var presenter: ShowListPresenter

  override fun showLoading() {
    findViewById<TextView>(ResourceIds.overlay_loading).visibility = View.VISIBLE
  }

  override fun hideLoading() {
    findViewById<TextView>(ResourceIds.overlay_loading).visibility = View.GONE
  }

  /**
   * All three status callbacks do the same thing: they put the updated show into its row.
   */
  override fun showDownloading(show: Show) {
    replaceShow(show)
  }

  override fun showDownloaded(show: Show) {
    replaceShow(show)
  }

  override fun showAvailableForDownload(show: Show) {
    replaceShow(show)
  }

  fun replaceShow(show: Show) {
    // The lookup relies on Show equality to match the old entry. The write and the row refresh are
    // posted to the UI thread, so callers on other threads still touch the adapter there.
    val index = adapter.shows.indexOf(show)
    runOnUiThread {
      adapter.shows[index] = show
      adapter.notifyItemChanged(index)
    }
  }

  override fun showErrorMessage(message: String?) {
    // A null message falls back to the generic unknown-error text.
    showSnackbar(message ?: getString(R.string.unknown_error))
  }

  override fun showErrorResId(error: Int) {
    showSnackbar(getString(error))
  }

  override fun showShows(list: ArrayList<Show>) {

    list.forEach {
      it.downloadStatus =
        if (DownloadService.isDownloaded(DownloadService.getStoredDownloads(this), it)) {
          DownloadStatus.DOWNLOADED
        } else {
          DownloadStatus.AVAILABLE_FOR_DOWNLOAD
        }
    }

    adapter.shows = list

    // The whole list is replaced, so every row is redrawn.
    adapter.notifyDataSetChanged()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_show_list)
    setupToolbar(true)
    adapter = ShowListAdapter(downloadService, AdapterListener(this))

    findViewById<RecyclerView>(ResourceIds.rv_video_list).adapter = adapter

    val showDataSource = CloserDatabase.getInstance(this)

    presenter = ShowListPresenter(this, ShowLoader(showDataSource))

    // The download service reports progress through this presenter, which calls back into the
    // status methods above.
    downloadService.presenter = presenter

    findViewById<RecyclerView>(ResourceIds.rv_video_list).addItemDecoration(
      DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
        ContextCompat.getDrawable(this@ShowListActivity, R.drawable.divider_video_list)?.also {
          setDrawable(it)
        }
      }
    )

    // Change animations are switched off so that per-row status refreshes redraw at once, without
    // a crossfade.
    findViewById<RecyclerView>(ResourceIds.rv_video_list).itemAnimator?.changeDuration = 0

    (findViewById<RecyclerView>(ResourceIds.rv_video_list).itemAnimator as SimpleItemAnimator)
      .supportsChangeAnimations = false
  }

  override fun onDestroy() {
    super.onDestroy()
    // Callbacks that arrive after destruction go through presenter.view?, so they reach no
    // activity.
    presenter.view = null
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> {
        super.onOptionsItemSelected(item)
      }
    }

  override fun onResume() {
    super.onResume()

    // The overlay appears at once. The no-connection branch hides it again and shows the error
    // instead.
    presenter.view?.showLoading()

    if (ConnectivityState.state != ConnectionType.NO_CONNECTION) {
      presenter.view?.showLoading()

      // The presenter is passed as the interactor's callback target.
      presenter.interactor.loadShows(presenter)

    } else {
      presenter.view?.hideLoading()
      presenter.view?.showErrorResId(R.string.error_no_connection)
    }
  }
}
