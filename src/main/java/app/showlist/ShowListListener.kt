/*
 * Interface with no members; ShowListAdapter casts its optional listener to reach an activity for
 * errors.
 */
package app.showlist

interface ShowListListener {
}
