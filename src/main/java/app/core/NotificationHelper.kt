package app.core

import android.app.NotificationManager
import android.content.Context
import com.richiehawtin.closer.R
import f.g.d.d_2
import java.util.Date

class NotificationHelper(private val applicationContext: Context) {

    fun showNotification(channelId: String, title: String, numUpdates: Int) {
        val mBuilder = d_2(applicationContext, channelId)
        mBuilder.N.icon = R.mipmap.ic_launcher_foreground
        mBuilder.d = d_2.b(title)
        mBuilder.I = channelId
        mBuilder.l = numUpdates
        val notif = mBuilder.a()
        // Get an instance of the NotificationManager service
        val mNotifyMgr = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Issue the notification with the notification manager.
        val id = ((Date().time / 1000L) % Int.MAX_VALUE).toInt()
        // The id is the epoch second modulo Int.MAX_VALUE. A second notification in the same
        // second replaces the first. Later ones add to the list.
        mNotifyMgr.notify(id, notif)
    }
}
