/*
 * Implements ITillManager for a serial (USB) till link by handing every outgoing message to
 * USBService as a broadcast. startService must run first: it opens the UartTester connection,
 * registers the listener and starts USBService, whose receiver does the actual writing. The send
 * methods only put text into EXTRA_MESSAGE of a SERVICE_ACTION_SEND_COMMAND intent.
 */
package com.example.smart_pos_till.service.usb

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.smart_pos_till.enums.TillStatus
import com.example.smart_pos_till.interfaces.ITillManager
import com.example.smart_pos_till.interfaces.TillCallBackListener
import com.example.smart_pos_till.interfaces.TillCommand
import com.example.smart_pos_till.models.requests.HeartBeatRequest
import com.example.smart_pos_till.models.response.TillTransactionResponse
import com.example.smart_pos_till.service.bluetooth.TillBluetoothReceiver
import com.example.smart_pos_till.utils.ServiceUtil

class USBManager(private val context: Context, private val listener: TillCallBackListener? = null) : ITillManager {


    override fun startService() {
        UartTester.getInstance(context).connect()

        val serviceIsRunning = ServiceUtil.isMyServiceRunning(context, USBService::class.java)

        // A USBManager built without a listener starts the service without registering one.
        listener?.let { TillBluetoothReceiver.registerBluetoothSDKListener(context, it) }


        // Starts USBService only if it is not already running; on Android O and later it must be
        // started as a foreground service, which USBService then honours by calling
        // startForeground.
        if (!serviceIsRunning) {
            val intent = Intent(context, USBService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * Sends the response XML as it is, without the CRLF prefix that sendCommand adds.
     */
    override fun sendTransactionResponse(command: TillTransactionResponse) {
        val intent = Intent(USBService.SERVICE_ACTION_SEND_COMMAND)
        intent.putExtra(USBService.EXTRA_MESSAGE, command.toXMLString())
        println("I am to send a message out " + command.toXMLString())
        context.sendBroadcast(intent)
    }

    override fun sendCommand(command: TillCommand) {
        val intent = Intent(USBService.SERVICE_ACTION_SEND_COMMAND)
        println("I am to send a message out $command")
        // RawResponseCommand and TransactionResponseCommand map to an empty string, so for them
        // only the CRLF prefix is broadcast.
        val message = when (command) {
            is TillCommand.TransactionRequestCommand -> {
                command.request.toXMLString()
            }

            is TillCommand.RawResponseCommand -> {
                ""
            }

            is TillCommand.HeartBeatCommand -> {
                HeartBeatRequest().toXMLString()
            }

            is TillCommand.TransactionResponseCommand -> {
                ""
            }

            is TillCommand.PurchaseCommand -> command.request.toXMLString()

            is TillCommand.OperationCommand -> command.operation.toXMLString()

            is TillCommand.Test -> {
                val xml = """
                        <request>
                        <command>purchase</command>
                        <amount>100</amount>
                        <accounttype>card</accounttype>
                        <staff>12233</staff>
                    </request>
                """.trim()

                // trim() has already removed the first line's indent, so trimIndent() finds a
                // common indent of zero and the inner lines keep their spaces.
                xml.trimIndent()
            }
        }
        // Every command gets a CRLF prefix, so a heartbeat goes out as "\r\n" followed by the
        // HeartBeatRequest XML.
        val xmlMessage = "\r\n$message"
        intent.putExtra(USBService.EXTRA_MESSAGE, xmlMessage)
        context.sendBroadcast(intent)
    }

    override fun sendRawMessage(message: String) {
        val intent = Intent(USBService.SERVICE_ACTION_SEND_COMMAND)
        intent.putExtra(USBService.EXTRA_MESSAGE, message)
        context.sendBroadcast(intent)
    }

    override fun sendStatusResponse(status: TillStatus, message: String?) {
        val intent =
            Intent(USBService.SERVICE_ACTION_SEND_COMMAND)
        intent.putExtra(USBService.EXTRA_MESSAGE, status.toXml(message))
        println("I am to send a message out ${status.toXml(message)}")
        context.sendBroadcast(intent)
    }

    /**
     * The device argument is ignored; both connect overloads reconnect the UartTester singleton.
     */
    override fun connect(device: BluetoothDevice) {
        UartTester.getInstance(context).connect()
    }

    override fun connect() {
        UartTester.getInstance(context).connect()
    }

    /**
     * USBService answers this action with stopSelf, and its onDestroy then closes the UART
     * connection.
     */
    override fun disconnect() {
        val intent = Intent(USBService.SERVICE_ACTION_DISCONNECT)
        context.sendBroadcast(intent)
    }

    override fun makeBluetoothDiscoverable() {

    }

    override fun getPairedDevice(): List<BluetoothDevice> {
        return emptyList()
    }

    override fun getConnectedDevice(): String? {
        return "emptyList()"
    }

    override fun broadcastConnectedDevice() {

    }

}
