/*
 * Keeps one process-wide record of whether a headset is connected and publishes it through a
 * StateFlow. Each real connect or disconnect is reported twice: as a StateFlow event value for
 * coroutine collectors, and in a single pending slot that a blocking thread takes with
 * waitForNextEvent. The two onHeadset methods are synchronized on this object and ignore a
 * repeated call in the same direction, so events only mark real changes.
 */
package com.pribetro.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object HeadsetStateHolder {

    data class State(
        val isConnected: Boolean = false,
        val deviceType: String = "NONE",
        val deviceName: String? = null,
        val sessionStartTime: Long = 0
    )

    sealed class ConnectionEvent {
        data class Connected(val deviceType: String, val deviceName: String?) : ConnectionEvent()
        data class Disconnected(val duration: Long) : ConnectionEvent()
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val _connectionEvent = MutableStateFlow<ConnectionEvent?>(null)
    val connectionEvent: StateFlow<ConnectionEvent?> = _connectionEvent.asStateFlow()

    private val eventLock = Object()
    @Volatile
    private var pendingEvent: ConnectionEvent? = null

    @Synchronized
    fun onHeadsetConnected(deviceType: String, deviceName: String?) {
        // A second connect while already connected returns here, so sessionStartTime keeps the
        // time of the first connect.
        if (_state.value.isConnected) return
        _state.value = State(
            isConnected = true,
            deviceType = deviceType,
            deviceName = deviceName,
            sessionStartTime = System.currentTimeMillis()
        )
        val evt = ConnectionEvent.Connected(deviceType, deviceName)
        _connectionEvent.value = evt
        // The pending slot holds only the latest event, so an event nobody has taken yet is
        // overwritten here.
        synchronized(eventLock) {
            pendingEvent = evt
            eventLock.notifyAll()
        }
    }

    @Synchronized
    fun onHeadsetDisconnected(): Long {
        // A disconnect without a connect returns 0 and emits no event.
        if (!_state.value.isConnected) return 0
        // The result is in milliseconds; for example, a start time of 1000 and a current time of
        // 61000 give 60000.
        val duration = System.currentTimeMillis() - _state.value.sessionStartTime
        _state.value = State()
        val evt = ConnectionEvent.Disconnected(duration)
        _connectionEvent.value = evt
        synchronized(eventLock) {
            pendingEvent = evt
            eventLock.notifyAll()
        }
        return duration
    }

    val currentState: State get() = _state.value

    /**
     * StateFlow does not re-emit a value equal to its current one, so two equal Disconnected
     * durations would merge into one emission unless null is set in between.
     */
    fun clearConnectionEvent() {
        _connectionEvent.value = null
    }

    /**
     * Blocks for up to 30 s when the slot is empty, then returns whatever is there, which is null
     * after a timeout; the event taken is cleared so each event is handed out once.
     */
    fun waitForNextEvent(): ConnectionEvent? {
        return synchronized(eventLock) {
            if (pendingEvent == null) {
                try {
                    eventLock.wait(30000)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // The interrupt flag is restored before returning null, so the caller can
                    // still see the interrupt.
                    return null
                }
                val evt = pendingEvent
                pendingEvent = null
                evt
            } else {
                val evt = pendingEvent
                pendingEvent = null
                evt
            }
        }
    }
}
