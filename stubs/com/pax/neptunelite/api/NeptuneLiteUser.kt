/*
 * Stand-in for the PAX terminal's DAL: the entry point that hands out the device's one in-memory
 * UART per port.
 */
package com.pax.neptunelite.api

import android.content.Context
import com.pax.dal.IComm
import com.pax.dal.entity.EUartPort
import com.pax.dal.entity.UartParam

class NeptuneLiteUser private constructor() {
    val commManager = CommManager()

    fun getDal(context: Context): NeptuneLiteUser = this

    class CommManager {
        private val ports = HashMap<EUartPort?, IComm>()

        @Synchronized
        fun getUartComm(param: UartParam): IComm = ports.getOrPut(param.port) { IComm() }
    }

    companion object {
        private val instance = NeptuneLiteUser()

        fun getInstance(): NeptuneLiteUser = instance
    }
}
