/*
 * Checks that WatchMessageSender, under Robolectric without Play services, finds no connected
 * watch and returns from sendMessage without throwing. Both calls run under a 20 s timeout that
 * fails the test if either one hangs.
 */
package com.ad.core.wear

import com.ad.core.wear.communication.WatchMessageSender
import com.ad.core.wear.communication.WearableMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatchMessageSenderTest {

    @Test
    fun `without Play services no watch is found and sending ends quietly`() = runBlocking {
        val sender = WatchMessageSender(RuntimeEnvironment.getApplication())
        withTimeout(20_000) {
            assertTrue(sender.getConnectedWearables().isNullOrEmpty())
            sender.sendMessage("/ads/now-playing", null, WearableMessage("ad"))
        }
    }
}
