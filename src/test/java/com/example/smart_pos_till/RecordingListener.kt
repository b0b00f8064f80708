/*
 * Collects every callback the library makes as a kind and a value, in arrival order, in one shared
 * list. all() picks out one kind's values. await() polls that list while idling the main looper,
 * where broadcasts land, up to a 10 s deadline.
 */
package com.example.smart_pos_till

import android.os.Looper
import com.example.smart_pos_till.enums.TillReturnCodes
import com.example.smart_pos_till.interfaces.TillCallBackListener
import com.example.smart_pos_till.interfaces.TillCommand
import com.example.smart_pos_till.models.requests.HeartBeatRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Records what the library reports, as the app's listener would see it. */
class RecordingListener : TillCallBackListener {
    /**
     * Kinds used: message, command, connected, disconnected, heartbeat, state and error;
     * disconnected and state carry null.
     */
    val events = mutableListOf<Pair<String, Any?>>()

    override fun onMessageReceived(message: String) { events += "message" to message }
    override fun onCommandReceived(command: TillCommand) { events += "command" to command }
    override fun onConnected(device: String) { events += "connected" to device }
    override fun onDisConnected() { events += "disconnected" to null }
    override fun onHeartBeat(message: HeartBeatRequest) { events += "heartbeat" to message }
    override fun onStateChanged() { events += "state" to null }
    /**
     * Only the error code is kept; the message text is dropped.
     */
    override fun onError(error: TillReturnCodes, message: String?) { events += "error" to error }

    fun all(kind: String) = events.filter { it.first == kind }.map { it.second }

    /** Idles the main looper, where broadcasts land, until [count] events of [kind] came. */
    fun await(kind: String, count: Int = 1): List<Any?> {
        val end = System.currentTimeMillis() + 10_000
        while (all(kind).size < count) {
            // On timeout the failure prints every recorded event.
            if (System.currentTimeMillis() > end) fail("no $kind after 10 s: $events")
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background threads, such as socket readers, time to deliver
            // before the next check.
            Thread.sleep(10)
        }
        // Returns every event of the kind, which may be more than count.
        return all(kind)
    }
}
