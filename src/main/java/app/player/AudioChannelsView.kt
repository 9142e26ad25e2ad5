package app.player

/**
 * Marker interface implemented by AudioChannelsFragment
 */
interface AudioChannelsView
