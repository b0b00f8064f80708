/*
 * Stand-in for the PAX terminal's DAL (a device SDK that no registry serves): an in-memory UART
 * port. What send() writes can be read back with takeSent(), and what the other end puts in comes
 * out of recvNonBlocking() once.
 */
package com.pax.dal

import com.pax.dal.exceptions.CommException
import java.io.ByteArrayOutputStream

class IComm {
    enum class EConnectStatus { DISCONNECTED, CONNECTED }

    private var status = EConnectStatus.DISCONNECTED
    private val sent = ByteArrayOutputStream()
    private val received = ByteArrayOutputStream()

    @Synchronized
    fun getConnectStatus(): EConnectStatus = status

    @Synchronized
    fun connect() {
        status = EConnectStatus.CONNECTED
    }

    @Synchronized
    fun disconnect() {
        status = EConnectStatus.DISCONNECTED
    }

    @Synchronized
    fun send(data: ByteArray) {
        if (status != EConnectStatus.CONNECTED) throw CommException("port is not connected")
        sent.write(data)
    }

    /** The bytes that came since the last call, or null when none did. */
    @Synchronized
    fun recvNonBlocking(): ByteArray? {
        if (status != EConnectStatus.CONNECTED) throw CommException("port is not connected")
        if (received.size() == 0) return null
        return received.toByteArray().also { received.reset() }
    }

    /** The other end of the line writes [data] to this port. */
    @Synchronized
    fun put(data: ByteArray) = received.write(data)

    /** What was sent on this port since the last call. */
    @Synchronized
    fun takeSent(): ByteArray = sent.toByteArray().also { sent.reset() }
}
