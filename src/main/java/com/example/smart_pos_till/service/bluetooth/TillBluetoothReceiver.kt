/*
 * Keeps one shared BroadcastReceiver on LocalBroadcastManager that turns the Bluetooth service's
 * MESSAGE_* broadcasts into calls on a single TillCallBackListener. registerBluetoothSDKListener
 * creates and registers the receiver on its first call and afterwards only swaps the listener.
 * unregisterBluetoothSDKListener tears the receiver down once that listener is removed. Incoming
 * MESSAGE_READ text is parsed as XML and routed by priority: heartbeat, then operation, then
 * transaction response, then transaction request, and finally the raw text.
 */
package com.example.smart_pos_till.service.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.smart_pos_till.interfaces.TillCallBackListener
import com.example.smart_pos_till.interfaces.TillCommand
import com.example.smart_pos_till.utils.TillXmlCommandParser
import java.io.ByteArrayInputStream
import java.util.Locale

class TillBluetoothReceiver {

    companion object {
        /**
         * A process-wide singleton shared by every caller of registerBluetoothSDKListener; null
         * means nothing is registered with LocalBroadcastManager.
         */
        private var mBluetoothSDKBroadcastReceiver: BluetoothSDKBroadcastReceiver? = null

        fun registerBluetoothSDKListener(context: Context?, listener: TillCallBackListener) {
            if (mBluetoothSDKBroadcastReceiver == null) {
                mBluetoothSDKBroadcastReceiver =
                    BluetoothSDKBroadcastReceiver()
                val intentFilter = IntentFilter()

                intentFilter.addAction("MESSAGE_DEVICE_NAME")
                intentFilter.addAction("MESSAGE_READ")
                intentFilter.addAction("MESSAGE_DISCONNECTED")
                intentFilter.addAction("MESSAGE_STATE_CHANGE")
                // context is dereferenced only on the first registration, so a null context is
                // tolerated once the receiver exists.
                LocalBroadcastManager.getInstance(context!!)
                    .registerReceiver(mBluetoothSDKBroadcastReceiver!!, intentFilter)
            }
            // Applies on every call, so the most recent caller's listener is the only one
            // notified.
            mBluetoothSDKBroadcastReceiver!!.setBluetoothSDKListener(listener)
        }

        fun unregisterBluetoothSDKListener(context: Context?,  listener: TillCallBackListener){
            if (mBluetoothSDKBroadcastReceiver != null) {
                // Passing a listener other than the current one leaves both the listener and the
                // registration untouched.
                val isEmpty = mBluetoothSDKBroadcastReceiver!!.removeBluetoothSDKListener(listener)
                if (isEmpty) {
                    LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mBluetoothSDKBroadcastReceiver!!)
                    // Cleared so the next registerBluetoothSDKListener call builds and registers a
                    // fresh receiver.
                    mBluetoothSDKBroadcastReceiver = null
                }
            }
        }

        class BluetoothSDKBroadcastReceiver : BroadcastReceiver() {
            /**
             * A single slot rather than a list: setBluetoothSDKListener overwrites it, and every
             * dispatch in onReceive dereferences it with !!, so it must be set whenever a
             * broadcast arrives.
             */
            private var mGlobalListener: TillCallBackListener? = null

            fun setBluetoothSDKListener(listener: TillCallBackListener) {
                mGlobalListener = listener
            }

            /**
             * This should be called prior to set this [BluetoothSDKBroadcastReceiver] to null
             *
             * @param listener - same listener passed to [setBluetoothSDKListener]
             * @return `true` if there are no more listeners registered to this receiver, `false` otherwise
             */
            fun removeBluetoothSDKListener(listener: TillCallBackListener) : Boolean{
                // Compared with ==, that is equals, so only the listener currently held is
                // cleared.
                if (mGlobalListener == listener) {
                    mGlobalListener = null
                }

                return mGlobalListener == null
            }

            override fun onReceive(context: Context?, intent: Intent?) {

                // Both extras are read for every action, and each is null when the broadcast did
                // not carry it.
                val device: BluetoothDevice? = intent!!.getParcelableExtra<BluetoothDevice>("EXTRA_DEVICE")
                val message = intent.getStringExtra("EXTRA_MESSAGE")
                when (intent.action) {
                    "MESSAGE_DISCONNECTED" -> mGlobalListener!!.onDisConnected()
                    "MESSAGE_STATE_CHANGE" -> mGlobalListener!!.onStateChanged()
                    "MESSAGE_DEVICE_NAME" ->
                        if (device != null) {
                            mGlobalListener!!.onConnected(device.name)
                        }else{
                            // A device-name broadcast without EXTRA_DEVICE still reports a
                            // connection, with an empty name.
                            mGlobalListener!!.onConnected("")
                        }
                    "MESSAGE_READ" -> {

                        println(message?.trim().toString())
                        message?.let { mGlobalListener!!.onMessageReceived(it) }
                        // An incoming message has been received from the device
                        val parser = TillXmlCommandParser()
                        // The transaction-response parser reads a stream of the trimmed text,
                        // while the three parsers below take the untrimmed string and yield null
                        // when message is null.
                        val stream = ByteArrayInputStream(message?.trim()?.toByteArray())
                        println("XML Content: $message")
                        val tillMessage = parser.parsForTransactionResponseCommand(stream)

                        val tillRequestMessage = if(message != null) parser.parseForRequest(message) else null
                        val heartBeatRequestMessage = if(message != null)parser.parseForHeartBeat(message) else null
                        val operationRequestMessage = if(message != null)parser.parseForOperation(message) else null


                        // The order sets precedence: text that parses as a heartbeat is reported
                        // only through onHeartBeat, even if it would also parse as an operation or
                        // a transaction.
                        when {
                            (heartBeatRequestMessage != null) -> {
                                mGlobalListener!!.onHeartBeat(heartBeatRequestMessage)
                                println("Sending an heartbeat request $heartBeatRequestMessage")
                            }
                            (operationRequestMessage != null) -> {
                                mGlobalListener!!.onCommandReceived(TillCommand.OperationCommand(operationRequestMessage))
                                println("Sending an operational request $operationRequestMessage")
                            }
                            else -> {
                               // A transaction response wins over a request, and text that matches
                               // neither is forwarded as RawResponseCommand.
                               val command = when {
                                   (tillMessage != null) -> {println("Sending an transaction response $tillRequestMessage"); TillCommand.TransactionResponseCommand(tillMessage)}
                                   (tillRequestMessage != null) -> {
                                       val commandName = tillRequestMessage.command?.lowercase(Locale.getDefault())
                                       // A request whose command equals closeserialconnection in
                                       // any letter case, such as CloseSerialConnection, returns
                                       // from onReceive without notifying the listener.
                                       if (listOf("closeserialconnection").contains(commandName)) {
                                           return
                                       }
                                       println("Sending an transaction request $tillRequestMessage"); TillCommand.TransactionRequestCommand(tillRequestMessage)}
                                   else -> TillCommand.RawResponseCommand(message!!)
                               }
                                mGlobalListener!!.onCommandReceived(command)
                            }
                        }
                    }
                    else -> Log.i("s", "I got a broadcast")
                }
            }
        }
    }
}
