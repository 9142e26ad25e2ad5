/*
 * Builds a notification with the launcher icon, a title and a badge count on the given channel,
 * then posts it.
 */
package app.core

import android.app.NotificationManager
import android.content.Context
import com.richiehawtin.closer.R
import androidx.core.app.NotificationCompat
import java.util.Date

class NotificationHelper(private val applicationContext: Context) {

    fun showNotification(channelId: String, title: String, numUpdates: Int) {
        val mBuilder = NotificationCompat.Builder(applicationContext, channelId)
        mBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground)
        mBuilder.setContentTitle(title)
        mBuilder.setChannelId(channelId)
        mBuilder.setNumber(numUpdates)
        val notif = mBuilder.build()
        // Get an instance of the NotificationManager service
        val mNotifyMgr = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Issue the notification with the notification manager.
        val id = ((Date().time / 1000L) % Int.MAX_VALUE).toInt()
        // The id is the current epoch second mod Int.MAX_VALUE; for example, 5,500 ms gives id 5,
        // so calls within the same second replace each other's notification.
        mNotifyMgr.notify(id, notif)
    }
}
