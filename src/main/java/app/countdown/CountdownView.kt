/*
 * Declares the display calls a countdown presenter makes: time, title, info, finish and clear.
 */
package app.countdown

interface CountdownView {
    fun showTime(hours: Int, minutes: Int, seconds: Int)

    fun onCountdownFinished()

    fun showTitle(title: String)

    fun showInfo(info: String)

    fun clearDisplay()
}
