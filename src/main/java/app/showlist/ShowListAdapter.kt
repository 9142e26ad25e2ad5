/*
 * Lists Show items in a RecyclerView, one swipeable row per show with title, date, location, a
 * thumbnail with a percentage, and play, download and delete buttons. onBindViewHolder sets each
 * row's look from the show's availability and downloadStatus. Button clicks go through
 * ShowButtonListener to a ShowActionsPresenter, which updates the show and the service, and the
 * row is then rebound. The adapter passes itself to that presenter as its view, so the presenter's
 * refusals come back through showError to the listener's activity.
 */
package app.showlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torvatec.closer.data.Show
import com.torvatec.closer.show_list.DownloadStatus
import com.torvatec.closer.show_list.ShowListActivity
import com.torvatec.closer.ui.ProgressImageView
import com.torvatec.closer.video.OfflineVideoActivity
import com.daimajia.swipe.SwipeLayout
import com.richiehawtin.closer.R
import java.util.ArrayList

class ShowListAdapter(downloadService: DownloadService, listener: ShowListListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ShowItemView {
    /**
     * Set from the parent in onCreateViewHolder; binding and showError read it, so they must not
     * run before a holder exists.
     */
    private lateinit var context: Context
    /**
     * Read by position when binding and for the item count; code that replaces or edits it must
     * notify the adapter itself.
     */
    var shows = ArrayList<Show>()
    private val listener: ShowListListener? = listener
    private val actions = ShowActionsPresenter(downloadService, this)

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.li_video, parent, false)
        return ShowViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ShowViewHolder
        val show = shows[position]
        // A recycled holder may still be open from an earlier swipe, so a close is posted to the
        // layout rather than done during binding.
        if (holder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
            holder.swipeLayout.post(CloseSwipeTask(holder))
        }
        // Unavailable shows keep the space of their text views but hide them, while their buttons
        // are removed with GONE below.
        val visibility = if (show.isAvailable) View.VISIBLE else View.INVISIBLE
        holder.titleView.setVisibility(visibility)
        holder.dateView.setVisibility(visibility)
        holder.locationView.setVisibility(visibility)
        holder.titleView.setText(show.title)
        holder.dateView.setText(context.getString(R.string.date, show.date))
        holder.locationView.setText(show.location)
        Glide.with(context)
            .load(show.thumbnail)
            .into(holder.thumbnailView)
        holder.itemView.setOnClickListener(NoOpClickListener)
        // New listeners are made at each bind, so each one captures the show now bound to this
        // holder.
        holder.playButton.setOnClickListener(ShowButtonListener(0, holder, show))
        holder.downloadButton.setOnClickListener(ShowButtonListener(1, holder, show))
        holder.deleteButton.setOnClickListener(ShowButtonListener(2, holder, show))
        // Four states: unavailable has no buttons and no swipe; downloaded shows play and reveals
        // delete by swipe at 100 percent; downloading hides the buttons and reveals cancel by
        // swipe; the rest show the download button with swiping off.
        if (!show.isAvailable) {
            holder.downloadButton.setVisibility(View.GONE)
            holder.playButton.setVisibility(View.GONE)
            // The container copies the download button's visibility, which was just set to GONE.
            holder.buttonContainer.setVisibility(holder.downloadButton.getVisibility())
            holder.thumbnailView.percentage = 0f
            holder.swipeLayout.addSwipeListener(UnavailableShowSwipeListener)
            holder.swipeLayout.setSwipeEnabled(false)
        } else if (show.downloadStatus === DownloadStatus.DOWNLOADED) {
            holder.downloadButton.setVisibility(View.GONE)
            holder.playButton.setVisibility(View.VISIBLE)
            holder.buttonContainer.setVisibility(View.VISIBLE)
            holder.thumbnailView.percentage = 100f
            // The swipe button reads Delete here and Cancel while downloading, and
            // ShowButtonListener chooses the matching action from the same status.
            holder.deleteButton.setText(holder.deleteButton.getContext().getString(R.string.delete))
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown)

            // open swipe from right
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                    holder.deleteButton)
            // Starts the row closed and turns swiping on; the unavailable and not-downloaded
            // branches turn it off.
            holder.swipeLayout.close()
            holder.swipeLayout.setSwipeEnabled(true)
        } else if (show.downloadStatus === DownloadStatus.DOWNLOADING) {
            holder.downloadButton.setVisibility(View.GONE)
            holder.playButton.setVisibility(View.GONE)
            holder.buttonContainer.setVisibility(View.GONE)
            // Progress below 5 is drawn as 5: 2.5 shows 5, while 40 shows 40.
            holder.thumbnailView.percentage = Math.max(5f, show.percentProgress)
            holder.deleteButton.setText(holder.deleteButton.getContext().getString(R.string.cancel))
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown)

            // open swipe from right
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                    holder.deleteButton)
            holder.swipeLayout.close()
            holder.swipeLayout.setSwipeEnabled(true)
        } else {
            // Covers available shows whose status is neither DOWNLOADED nor DOWNLOADING, such as
            // AVAILABLE_FOR_DOWNLOAD or DOWNLOAD_FAILURE.
            holder.downloadButton.setVisibility(if (show.isAvailable) View.VISIBLE else View.GONE)
            holder.playButton.setVisibility(View.GONE)
            holder.buttonContainer.setVisibility(holder.downloadButton.getVisibility())
            holder.thumbnailView.percentage = 0f
            holder.swipeLayout.addSwipeListener(NotDownloadedSwipeListener)
            holder.swipeLayout.setSwipeEnabled(false)
        }
    }

    override fun getItemCount(): Int {
        return shows.size
    }

    /**
     * Does nothing without a listener. Otherwise the listener must be a
     * ShowListActivity.AdapterListener, whose activity shows the resolved string.
     */
    fun showError(@StringRes messageRes: Int) {
        if (listener == null) {
            return
        }

        val message = context.getString(messageRes)
        val activity = (listener as ShowListActivity.AdapterListener).activity
        activity.showErrorMessage(message)
    }

    /**
     * Button 0 plays the downloaded show, 1 downloads it, 2 deletes it or, while it downloads,
     * cancels the download. The row is redrawn afterwards.
     */
    inner class ShowButtonListener(private val button: Int, private val holder: ShowViewHolder, private val show: Show) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Any code other than 0 or 1 falls to the delete or cancel branch, chosen by the
            // status at click time.
            when (button) {
                // Play passes only the show id to OfflineVideoActivity's start intent.
                0 -> context.startActivity(OfflineVideoActivity.getStartIntent(context, show.id))
                1 -> actions.startDownload(show)
                else -> if (show.downloadStatus === DownloadStatus.DOWNLOADING) actions.cancelDownload(show) else actions.deleteDownload(show)
            }
            // adapterPosition is read at click time, so it follows the row's current place in the
            // list rather than its bind-time position.
            notifyItemChanged(holder.adapterPosition)
        }
    }

    /**
     * Looks up each row's views once, when the holder is created, so every rebind reuses them.
     */
    inner class ShowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swipeLayout: SwipeLayout = itemView.findViewById(R.id.swipe_layout)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val dateView: TextView = itemView.findViewById(R.id.tv_date)
        val locationView: TextView = itemView.findViewById(R.id.tv_location)
        val thumbnailView: ProgressImageView = itemView.findViewById(R.id.iv_preview)
        val downloadButton: ImageButton = itemView.findViewById(R.id.bt_download)
        val deleteButton: Button = itemView.findViewById(R.id.bt_delete)
        val playButton: ImageButton = itemView.findViewById(R.id.bt_play)
        val buttonContainer = itemView.findViewById<View>(R.id.container_download)

    }
}
