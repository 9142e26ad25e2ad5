/*
 * Looks up a video page's player view, preview image and surface once by id; HolderCallback gives
 * the page's listeners its adapter, index and loaded-once flag.
 */
package app.player.ui

import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import com.google.android.exoplayer2.ui.PlayerView
import com.richiehawtin.closer.R

class VideoViewHolder(val rootView: View) {

    val playerView: PlayerView = rootView.findViewById(R.id.player_view)
    val previewView: ImageView = rootView.findViewById(R.id.player_preview)
    val surfaceView: SurfaceView = rootView.findViewById(R.id.surfaceview)

    internal interface HolderCallback {
        var loaded: Boolean
        val adapter: VideoPagerAdapter
        val itemPosition: Int
    }

}
