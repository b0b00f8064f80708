/*
 * Process-wide owner of the UART on the USB device port, opened with the same settings as
 * USBService (USBDEV, 9600,8,n,1). USBManager connects it and USBService polls and closes it.
 */
package com.example.smart_pos_till.service.usb

import android.content.Context
import com.pax.dal.IComm
import com.pax.dal.IComm.EConnectStatus
import com.pax.dal.entity.EUartPort
import com.pax.dal.entity.UartParam
import com.pax.dal.exceptions.CommException
import com.pax.neptunelite.api.NeptuneLiteUser

class UartTester private constructor(context: Context) {

    private val uartComm: IComm

    init {
        val uartParam = UartParam()
        uartParam.port = EUartPort.USBDEV
        uartParam.attr = "9600,8,n,1"
        uartComm = NeptuneLiteUser.getInstance().getDal(context).commManager.getUartComm(uartParam)
    }

    /**
     * Connects only from the DISCONNECTED state; a CommException is printed and swallowed, as in
     * USBService.connect.
     */
    fun connect() {
        try {
            if (uartComm.getConnectStatus() == EConnectStatus.DISCONNECTED) {
                uartComm.connect()
            }
        } catch (e: CommException) {
            e.printStackTrace()
        }
    }

    /**
     * The bytes that came since the last call, or null when none came or the port is closed.
     */
    fun recvNonBlocking(): ByteArray? {
        return try {
            uartComm.recvNonBlocking()
        } catch (e: CommException) {
            null
        }
    }

    fun disConnect() {
        uartComm.disconnect()
    }

    companion object {
        private var instance: UartTester? = null

        @Synchronized
        fun getInstance(context: Context): UartTester {
            return instance ?: UartTester(context.applicationContext).also { instance = it }
        }
    }
}
