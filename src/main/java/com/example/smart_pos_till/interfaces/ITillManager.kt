/*
 * Contract each till transport implements. TillManager holds one implementation and forwards most
 * calls to it, covering service start, messaging, Bluetooth connection and device queries.
 */
package com.example.smart_pos_till.interfaces

import android.bluetooth.BluetoothDevice

import com.example.smart_pos_till.enums.TillStatus
import com.example.smart_pos_till.models.response.TillTransactionResponse

interface ITillManager {


    fun startService()
    fun sendTransactionResponse(command: TillTransactionResponse)
    fun sendCommand(command: TillCommand)
    fun sendRawMessage(message: String)
    /**
     * The null default is inherited by overrides such as TillManager's, which Kotlin does not let
     * them redeclare.
     */
    fun sendStatusResponse(status: TillStatus, message: String? = null)
    fun connect(device: BluetoothDevice)
    fun connect()
    fun disconnect()
    fun makeBluetoothDiscoverable()
    fun getPairedDevice(): List<BluetoothDevice>
    fun getConnectedDevice(): String?
    fun broadcastConnectedDevice()
}
