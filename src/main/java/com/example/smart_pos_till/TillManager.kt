/*
 * Routes till operations to one active transport manager. The manager is chosen at construction
 * from the connection mode and can be replaced later through changeTillMode. Most calls pass
 * straight through, so their behaviour depends on whichever transport is current. Heartbeats are
 * the exception: they are built here as XML strings and sent through sendRawMessage. Every manager
 * created here gets the same context and listener.
 */
package com.example.smart_pos_till

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.example.smart_pos_till.enums.TillConnectionModes
import com.example.smart_pos_till.enums.TillStatus
import com.example.smart_pos_till.interfaces.ITillConnectionManager
import com.example.smart_pos_till.interfaces.ITillManager
import com.example.smart_pos_till.interfaces.TillCallBackListener
import com.example.smart_pos_till.interfaces.TillCommand
import com.example.smart_pos_till.models.requests.HeartBeatRequest
import com.example.smart_pos_till.models.response.HeartBeatResponse
import com.example.smart_pos_till.models.response.TillTransactionResponse
import com.example.smart_pos_till.service.bluetooth.TillBluetoothManager
import com.example.smart_pos_till.service.usb.USBManager

class TillManager(private val context: Context,
                  private val listener: TillCallBackListener? = null,
                  private var mode: TillConnectionModes? = TillConnectionModes.BLUETOOTH ): ITillConnectionManager{



    /**
     * Both null and WIFI fall back to the Bluetooth manager, so omitting the mode, passing
     * BLUETOOTH and passing null all give the same transport.
     */
    private var currentConnection: ITillManager = when(mode) {
        TillConnectionModes.USB -> USBManager(context, listener)
        TillConnectionModes.BLUETOOTH, TillConnectionModes.WIFI, null -> TillBluetoothManager(context, listener)
    }

    /**
     * The old connection is disconnected before it is replaced, so only one transport is held at a
     * time. The parameter is non-null, so no null branch is needed here, unlike the initial
     * choice.
     */
    override fun changeTillMode(mode: TillConnectionModes) {
        currentConnection.disconnect()
         currentConnection = when(mode){
            TillConnectionModes.USB -> USBManager(context, listener)
            TillConnectionModes.BLUETOOTH, TillConnectionModes.WIFI -> TillBluetoothManager(context, listener)
        }
    }

    override fun sendHeartBeatRequest(){

        // A fresh HeartBeatRequest is serialised on every call and sent as a raw message, not
        // through sendCommand.
        currentConnection.sendRawMessage(HeartBeatRequest().toXMLString())
    }
    override fun startService() = currentConnection.startService()

    override fun sendTransactionResponse(command: TillTransactionResponse) = currentConnection.sendTransactionResponse(command)

    override fun sendCommand(command: TillCommand) = currentConnection.sendCommand(command)

    override fun sendStatusResponse(status: TillStatus, message: String?) = currentConnection.sendStatusResponse(status, message)

    override fun connect(device: BluetoothDevice) = currentConnection.connect(device)

    override fun connect() = currentConnection.connect()

    override fun disconnect() = currentConnection.disconnect()

    override fun makeBluetoothDiscoverable() = currentConnection.makeBluetoothDiscoverable()

    override fun getPairedDevice() = currentConnection.getPairedDevice()

    override fun getConnectedDevice() = currentConnection.getConnectedDevice()

    override fun broadcastConnectedDevice() = currentConnection.broadcastConnectedDevice()
    override fun sendRawMessage(message: String) = currentConnection.sendRawMessage(message)
    /**
     * Mirrors sendHeartBeatRequest by sending a newly serialised HeartBeatResponse over the
     * current connection.
     */
    override fun sendHeartBeatResponse() {
        currentConnection.sendRawMessage(HeartBeatResponse().toXMLString())
    }
}
