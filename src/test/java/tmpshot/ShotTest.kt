package tmpshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.core.ConnectionType
import app.core.ConnectivityState
import com.richiehawtin.closer.R
import com.torvatec.closer.show_list.ShowListActivity
import com.torvatec.closer.show_list.prepare
import com.torvatec.closer.show_list.waitFor
import com.torvatec.closer.upcoming_shows.UpcomingShowsActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShotTest {
    @After fun tearDown() { stopKoin() }
    fun save(v: android.view.View, name: String) {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b)); File("/tmp/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun shots() {
        prepare(); ConnectivityState.state = ConnectionType.WIFI
        val a = Robolectric.buildActivity(ShowListActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_video_list)
        waitFor { rv.childCount == 3 }
        Thread.sleep(500); waitFor { true }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.bt_download).performClick()
        waitFor { rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.bt_play).isShown }
        val row = rv.findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<android.view.View>(R.id.bt_download).performClick()
        Thread.sleep(100); waitFor { true }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { n, act -> rv.findViewHolderForAdapterPosition(1)!!.itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 300f - 50 * n.coerceAtMost(1), 10f, 0)) }
        waitFor { true }
        save(a.window.decorView, "showlist")
        val u = Robolectric.buildActivity(UpcomingShowsActivity::class.java).setup().get()
        val ul = u.findViewById<RecyclerView>(R.id.rv_upcoming_shows)
        waitFor { ul.childCount == 3 }
        ul.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { true }
        save(u.window.decorView, "upcoming")
    }
}
