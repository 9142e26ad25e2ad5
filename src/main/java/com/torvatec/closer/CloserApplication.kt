/*
 * Sets up process-wide state when the app starts. It registers three Koin singletons built by
 * factories and creates the download notification channel on Android 8.0 and later. It then clears
 * stored shows and upcoming shows, and binds Prefs to a private SharedPreferences file named after
 * the package.
 */
package com.torvatec.closer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import app.core.CacheServiceFactory
import app.core.ApplicationServiceFactory
import app.core.DatabaseFactory
import app.core.NotificationHelper
import app.core.dao.ShowRepository
import app.showlist.DownloadService
import com.torvatec.closer.data.db.CloserDatabase
import com.richiehawtin.closer.R
import app.core.ApplicationOwner
import app.util.Prefs
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.dsl.module

class CloserApplication : Application(), ApplicationOwner {
    override val application: Application get() = this

    /**
     * Each single is built once, on first request. The factory result is cast to the expected
     * type, so a mismatched factory throws ClassCastException at that point rather than at
     * startup.
     */
    val koinModule = module {
        single {
            CacheServiceFactory(this@CloserApplication)
                .invoke(this, it) as DownloadService
        }
        single {
            ApplicationServiceFactory(this@CloserApplication)
                .invoke(this, it) as NotificationHelper
        }
        single {
            DatabaseFactory(this@CloserApplication)
                .invoke(this, it) as CloserDatabase
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Koin starts before anything else in onCreate, so the definitions above can be resolved
        // by later startup code.
        startKoin {
            androidLogger()
            androidContext(this@CloserApplication)
            modules(koinModule)
        }
        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.vid_download_channel_name)
            val description = getString(R.string.vid_download_channel_description)
            val channel = NotificationChannel(
                "show_download_channel_id",
                name, NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = description
            // Register the channel with the system. You can't
            // change the importance or other notification behaviors after this.
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        // Both show tables are emptied on every process start, before Prefs is assigned.
        ShowRepository.deleteAllShows()
        ShowRepository.deleteAllUpcomingShows()
        val pkg = packageName
        val spKey = if (TextUtils.isEmpty(pkg)) packageName else pkg
        // The preferences file is named from the package plus "_preferences" and opened in private
        // mode.
        Prefs.prefs = getSharedPreferences("${spKey}_preferences", Context.MODE_PRIVATE)
    }
}
