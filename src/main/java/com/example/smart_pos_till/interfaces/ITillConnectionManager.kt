/*
 * Extends the till contract with transport switching and sending heartbeat requests and responses.
 */
package com.example.smart_pos_till.interfaces

import com.example.smart_pos_till.enums.TillConnectionModes

interface ITillConnectionManager: ITillManager {
    fun changeTillMode(mode: TillConnectionModes)
    fun sendHeartBeatRequest()
    fun sendHeartBeatResponse()
}
