/*
 * Binds a list of upcoming shows into rows with title, date, location and a live-stream label, and
 * highlights one selected row. Each row's click listener writes its position into selectedPosition
 * and rebinds the whole list. onBindViewHolder then draws the selected row with an accent
 * background and white icons, and the others with a primary background and accent-tinted icons.
 * context is taken from the parent in onCreateViewHolder, which RecyclerView calls before any
 * bind.
 */
package app.upcoming

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvatec.closer.data.UpcomingShow
import com.richiehawtin.closer.R

class UpcomingShowsAdapter(private val shows: ArrayList<UpcomingShow>) :
        RecyclerView.Adapter<UpcomingShowsAdapter.UpcomingShowHolder>() {
    /**
     * -1 means nothing is selected, so every row draws unselected until one is tapped.
     */
    var selectedPosition: Int = -1
    private lateinit var context: Context

    override fun getItemCount(): Int {
        return shows.size
    }
    override fun onBindViewHolder(holder: UpcomingShowHolder, position: Int) {
        val show = shows[position]
        holder.titleView.text = show.title
        holder.dateView.text = show.date
        holder.locationView.text = show.location
        holder.liveStreamedView.apply {
            text = if (show.isLiveStreamed)
                this@UpcomingShowsAdapter.context.getString(R.string.upcoming_livestreamed)
            else
                this@UpcomingShowsAdapter.context.getString(R.string.upcoming_not_livestreamed)

            // A new listener on each bind captures the current position, so a recycled holder
            // reports the row it now shows.
            holder.itemView.setOnClickListener(ItemClickListener(this@UpcomingShowsAdapter, position))

            holder.containerView.setBackgroundColor(ContextCompat.getColor(this@UpcomingShowsAdapter.context,
                    if (selectedPosition == position) R.color.colorAccent else R.color.colorPrimary))
            val colorId = if (selectedPosition == position) R.color.white else R.color.colorAccent
            // Only the compound drawables that are set are tinted; SRC_IN replaces their colour
            // with colorId while keeping their shape.
            this.compoundDrawablesRelative
                    .filterNotNull()
                    .forEach { it: Drawable ->
                        val color = ContextCompat.getColor(this@UpcomingShowsAdapter.context, colorId)
                        it.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                    }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpcomingShowHolder {
        context = parent.context
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.li_upcoming_show, parent, false)
        return UpcomingShowHolder(v)
    }

    inner class UpcomingShowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById(R.id.tv_title) as TextView
        val dateView = itemView.findViewById(R.id.tv_date) as TextView
        val locationView = itemView.findViewById(R.id.tv_location) as TextView
        val liveStreamedView = itemView.findViewById(R.id.tv_is_livestreamed) as TextView
        val containerView = itemView.findViewById(R.id.container) as LinearLayout
    }
}
