package app.core

import android.app.Application

/** Hands the application to the Koin factories. */
interface ApplicationOwner {
    val application: Application
}
