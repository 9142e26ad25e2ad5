package app.util

import android.content.SharedPreferences

/**
 * The app's preferences store: CloserApplication opens it, the screens read and write the
 * switches through it.
 */
object Prefs {
    lateinit var prefs: SharedPreferences

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
