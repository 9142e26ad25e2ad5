/*
 * Sends toggle intents straight to onStartCommand of a created AudioService, then reads the text
 * after "playing: " in the service's newest log line to see what it plays. The trace switches four
 * channels: one to three active channels give MIX with the channel, processor and map states,
 * while all four active give MASTER. action_toggle_all from channels 1 to 3 leaves none active,
 * and the final toggle of channel 2 back to none active also gives MASTER.
 */
package com.torvatec.closer.audio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    @After fun tearDown() { stopKoin() }

    @Test
    fun allOrNoChannelsPlayTheMasterSomePlayTheMixer() {
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        // The log text is taken after "playing: " in the newest AudioService entry, with newlines
        // flattened to spaces.
        fun send(action: String, channel: Int = 0): String {
            service.onStartCommand(AudioService.createActionIntent(service, action).putExtra("channel_id", channel), 0, 1)
            return ShadowLog.getLogsForTag("AudioService").last().msg.substringAfter("playing: ").replace("\n", " ").trim()
        }
        assertEquals("MIX Channels: false, true, false, false  Processor: false, true, false, false  Map: 1, 1, 0, 0", send("action_toggle", 1))
        send("action_toggle", 0)
        send("action_toggle", 2)
        assertEquals("MASTER", send("action_toggle", 3))
        // take(3) keeps only the mode; the details with channels 1, 2 and 3 active are not
        // asserted.
        assertEquals("MIX", send("action_toggle", 0).take(3))
        // After this, the next toggle of channel 2 shows only channel 2 active, so toggle_all
        // cleared all channels.
        assertEquals("MASTER", send("action_toggle_all"))
        assertEquals("MIX Channels: false, false, true, false  Processor: false, false, true, false  Map: 0, 0, 2, 2", send("action_toggle", 2))
        assertEquals("MASTER", send("action_toggle", 2))
    }
}
