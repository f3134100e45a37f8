/*
 * Unit test of the shared HeadsetStateHolder object. It checks that a second connect keeps the
 * first session, and that disconnect returns the elapsed time and resets the state.
 */
package com.pribetro.model

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadsetStateHolderTest {
    @After
    fun disconnect() {
        // The holder is a shared object, so it is disconnected after each test to keep a session
        // from leaking into the next one.
        HeadsetStateHolder.onHeadsetDisconnected()
    }

    @Test
    fun connectKeepsTheFirstStartAndDisconnectReturnsTheDuration() {
        // Disconnecting while nothing is connected returns 0.
        assertEquals(0L, HeadsetStateHolder.onHeadsetDisconnected())
        HeadsetStateHolder.onHeadsetConnected("WIRED", "Buds")
        val first = HeadsetStateHolder.currentState
        assertEquals(listOf(true, "WIRED", "Buds"), listOf(first.isConnected, first.deviceType, first.deviceName))
        assertEquals(HeadsetStateHolder.ConnectionEvent.Connected("WIRED", "Buds"), HeadsetStateHolder.connectionEvent.value)

        // The 20 ms sleep makes the measured duration at least 20. It also makes a changed start
        // time visible if the second connect wrongly replaced the session.
        Thread.sleep(20)
        HeadsetStateHolder.onHeadsetConnected("BLUETOOTH", "Other")
        assertEquals(first, HeadsetStateHolder.currentState)

        val duration = HeadsetStateHolder.onHeadsetDisconnected()
        assertTrue(duration >= 20)
        assertEquals(HeadsetStateHolder.State(), HeadsetStateHolder.currentState)
        assertEquals(HeadsetStateHolder.ConnectionEvent.Disconnected(duration), HeadsetStateHolder.connectionEvent.value)
    }
}
