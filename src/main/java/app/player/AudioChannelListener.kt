package app.player

/**
 * Listener for AudioChannelsFragment
 */
interface AudioChannelListener {
    /**
     * index is the button's position in the fragment's array, from 0 to 3.
     */
    fun onChannelToggled(index: Int)
    fun onChannelsCleared()
}
