/*
 * Pages through a slot's videos, with each page showing a muted, paused player of the video's
 * local file. videos and holders are parallel lists of equal length: addVideo appends a null
 * holder, and instantiateItem fills an empty index with a new view, callback and player.
 * destroyItem releases that player and clears the index, so a later visit builds a fresh one. show
 * has to be set before the first page is instantiated.
 */
package app.player.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.VideoSlot
import com.richiehawtin.closer.R
import app.player.PlayerFactory
import java.util.ArrayList

internal class VideoPagerAdapter(val context: Context, val slot: VideoSlot, val videoListener: VideoListener)
    : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val videos = ArrayList<Media>()
    val holders = ArrayList<VideoViewHolder?>()
    private val trackSelector = DefaultTrackSelector()

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, which
     * instantiateItem would hit.
     */
    lateinit var show: Show

    fun addVideo(video: Media) {
        // A resumed screen shows its list again; a video already here keeps its page.
        if (video in videos) return
        videos += video
        holders += null
    }

    override fun getCount(): Int = videos.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun getItemPosition(`object`: Any): Int {
        // A view not held by any page gives -1, which equals PagerAdapter.POSITION_UNCHANGED, so
        // the pager keeps that view where it is.
        return holders.indexOfFirst { it?.rootView == `object` }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inside with, this is the holder at position; null means the page has no live view or
        // player.
        with(holders[position]) {
            if (this == null) {
                val rootView = inflater.inflate(R.layout.frag_video, container, false)
                val holder = VideoViewHolder(rootView)
                val callback = object : VideoViewHolder.HolderCallback {
                    override var loaded: Boolean = false
                    override val adapter: VideoPagerAdapter = this@VideoPagerAdapter
                    // Fixed at creation; it stays the page's index because addVideo only appends.
                    override val itemPosition: Int = position
                }
                val currentShow = show
                val video = videos[position]
                val playerListener = PlayerEventListener(callback)
                // Muted, paused player that renders the local video into the holder's surface.
                val playerContext = holder.rootView.context
                val player = SimpleExoPlayer.Builder(playerContext).setTrackSelector(trackSelector).build()
                player.addListener(playerListener)
                player.prepare(PlayerFactory.createLocalSource(playerContext, video, currentShow), true, true)
                player.volume = 0.0f
                player.playWhenReady = false
                holder.playerView.useController = false
                holder.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                holder.playerView.player = player
                player.setVideoSurfaceView(holder.surfaceView)
                holder.surfaceView.setOnClickListener(OnVideoClickListener(callback))
                holder.surfaceView.setOnLongClickListener(OnVideoLongClickListener(callback))
                holders[position] = holder
                container.addView(rootView)
                return rootView
            } else {
                // An existing holder is reused as it is, with its player and callback.
                val view = holders[position]!!.rootView
                container.addView(view)
                return view
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // The player is released before the holder is dropped; the next instantiateItem for this
        // position builds a new one with loaded reset to false.
        holders[position]?.playerView?.player?.release()
        container.removeView(view as View)
        holders[position] = null
    }

}
