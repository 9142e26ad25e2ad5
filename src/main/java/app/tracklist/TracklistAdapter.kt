/*
 * Shows track titles in a RecyclerView, each drawn with the same progress fill, and gives the last
 * row a layout whose button opens a Beatport search for that title. Every holder created is kept
 * in holders, so TracklistScrollListener.setProgress can push a new progress value to all rows
 * directly, while onBindViewHolder applies progress to rows bound later. addTrack appends a title
 * and reports its index.
 */
package app.tracklist

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.torvatec.closer.data.TrackTitle
import com.torvatec.closer.ui.ProgressTextView
import com.richiehawtin.closer.R
import java.net.URLEncoder

/**
 * duration uses the same unit as the positions passed to setProgress, and progress is a
 * percentage of it.
 */
class TracklistAdapter(val duration: Long,
                       val tracks: MutableList<TrackTitle>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val VIEW_TYPE_REGULAR = 0
        val VIEW_TYPE_ACTIVE_BOTTOM = 1
    }

    /**
     * Percentage from 0 to 100 applied to every title. It stays 40 until setProgress sets it.
     */
    var progress: Float = 40.0f
    /**
     * Holders are added on creation and never removed, so the list also holds recycled ones.
     */
    val holders = ArrayList<TrackViewHolder>()

    override fun getItemCount(): Int {
        return tracks.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val holder = holder as TrackViewHolder
        holder.bind(tracks[i], progress)
    }

    // Only the last track uses the layout with the Beatport button.
    override fun getItemViewType(position: Int): Int {
        // With 3 tracks, positions 0 and 1 get VIEW_TYPE_REGULAR and position 2 gets
        // VIEW_TYPE_ACTIVE_BOTTOM.
        return if (position < itemCount - 1) VIEW_TYPE_REGULAR else VIEW_TYPE_ACTIVE_BOTTOM

    }


    fun addTrack(track: TrackTitle): Int {
        Log.v("TracklistAdapter", "Added song ".plus(track.title))
        tracks.add(track)
        // The new item sits at the last index, e.g. index 3 after adding a fourth track.
        notifyItemRangeInserted(tracks.size - 1, 1)
        return tracks.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId: Int
        var holder: TrackViewHolder
        when (viewType) {
            VIEW_TYPE_ACTIVE_BOTTOM -> {
                layoutId = R.layout.li_track_active
                holder = BeatportViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
            }
            VIEW_TYPE_REGULAR -> {
                layoutId = R.layout.li_track
                holder = TrackViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
            }
            else -> {
                layoutId = R.layout.li_track
                holder = TrackViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
            }
        }
        holders.add(holder)
        return holder
    }

    open inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: ProgressTextView = itemView.findViewById(R.id.tv_track_title)

        open fun bind(track: TrackTitle, progress: Float) {
            title.text = track.title
            title.progress = progress
        }
    }

    inner class BeatportViewHolder(itemView: View) : TrackViewHolder(itemView) {
        private val button: Button = itemView.findViewById(R.id.bt_beatport)

        override fun bind(track: TrackTitle, progress: Float) {
            super.bind(track, progress)
            // The listener is set again on each bind, so it searches for the title currently
            // bound.
            button.setOnClickListener {
                // Form encoding turns spaces into + before the title is inserted into the
                // beatport_url format string.
                val query = URLEncoder.encode(track.title, "utf-8")
                val url = button.context.getString(R.string.beatport_url, query)
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                button.context.startActivity(i)
            }
        }
    }

}
