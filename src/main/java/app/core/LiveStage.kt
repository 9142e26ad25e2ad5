/*
 * The four stages the next-live lookup can resolve to, passed to the view.
 */
package app.core

enum class LiveStage {
    NOW_LIVE, UPCOMING_LIVE, UPCOMING_LIVE_NO_COUNTDOWN, NO_UPCOMING_LIVE
}
