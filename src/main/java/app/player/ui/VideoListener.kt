/*
 * Memberless marker type; the page listeners cast it to a concrete listener.
 */
package app.player.ui

internal interface VideoListener
