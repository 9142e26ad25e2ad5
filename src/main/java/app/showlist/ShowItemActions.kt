/*
 * Declares an empty interface with no methods, properties or supertypes.
 */
package app.showlist

interface ShowItemActions {
}
