package app.audio

/**
 * Marker interface with no members; ChannelMixer implements it alongside its base class.
 */
interface AudioProcessor {
}
