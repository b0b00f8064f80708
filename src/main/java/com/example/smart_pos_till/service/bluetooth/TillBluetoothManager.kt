/*
 * Starts the till's Bluetooth service and then drives it through broadcast intents. startService
 * must run first. It fetches the default adapter and reports an error if Bluetooth is off;
 * otherwise it registers the caller's listener with TillBluetoothReceiver and starts
 * IswTillBluetoothService unless it is already running. The send, connect and disconnect methods
 * put XML text or a device on SERVICE_ACTION_* broadcasts limited to this app's package. Replies
 * from the device come back through the receiver to the same listener.
 */
package com.example.smart_pos_till.service.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import com.example.smart_pos_till.IswTillBluetoothService
import com.example.smart_pos_till.enums.TillReturnCodes
import com.example.smart_pos_till.enums.TillStatus
import com.example.smart_pos_till.interfaces.ITillManager
import com.example.smart_pos_till.interfaces.TillCallBackListener
import com.example.smart_pos_till.interfaces.TillCommand
import com.example.smart_pos_till.models.requests.HeartBeatRequest
import com.example.smart_pos_till.models.response.TillTransactionResponse
import com.example.smart_pos_till.utils.ServiceUtil

class TillBluetoothManager(private val context: Context, private val listener: TillCallBackListener? = null) :
    ITillManager {
    /**
     * Assigned only in configureBluetoothManager, so makeBluetoothDiscoverable and getPairedDevice
     * throw UninitializedPropertyAccessException if they are called before startService.
     */
    private lateinit var mBluetoothAdapter: BluetoothAdapter

    companion object {
        const val TAG = "TillBluetoothManager"
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun startService() {
        // configureBluetoothManager always returns true, so this check never skips the rest; the
        // adapter is assigned either way.
        val result = configureBluetoothManager()

        if (result) {
            when {
                !mBluetoothAdapter.isEnabled -> {
                    // A manager built without a listener has no one to tell, here or below.
                    listener?.onError(TillReturnCodes.TILL_ERROR_BLUETOOTH_TURNED_OFF)
                }
                else -> {
                    val isServiceRunning = ServiceUtil.isMyServiceRunning(context, IswTillBluetoothService::class.java)
                    // Runs even when the service is already running, and the receiver is a shared
                    // singleton, so this replaces whatever listener was set before.
                    listener?.let { TillBluetoothReceiver.registerBluetoothSDKListener(context, it) }

                    if (!isServiceRunning) {
                        val serviceIntent = Intent(context, IswTillBluetoothService::class.java)
                        // From Android O on, a service started while the app may be in the
                        // background has to be started as a foreground service; older versions use
                        // plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent)
                        } else {
                            context.startService(serviceIntent)
                        }
                    }
                }
            }
        }
    }


    private val BLUETOOTH_PERMISSIONS = arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN
    )

    /**
     * Checks if some permissions needed are missing and requests them.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkPermissions() {
        val permissionCheckBluetoothConnect: Int = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        val permissionCheckBluetoothScan: Int = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
        if (permissionCheckBluetoothConnect != PackageManager.PERMISSION_GRANTED || permissionCheckBluetoothScan != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                context as Activity,
                BLUETOOTH_PERMISSIONS,
                1
            )
        }
    }

    private fun configureBluetoothManager(): Boolean {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        return true
    }

     override fun sendTransactionResponse(command: TillTransactionResponse) {
        val sendCommandBroadcast = Intent("SERVICE_ACTION_SEND_COMMAND")
        // setPackage keeps the broadcast inside this app; unlike sendCommand, no line break is put
        // in front of the XML.
        sendCommandBroadcast.setPackage(this.context.packageName)
        sendCommandBroadcast.putExtra("EXTRA_MESSAGE", command.toXMLString())
        this.context.sendBroadcast(sendCommandBroadcast)
     }

    override fun sendCommand(command: TillCommand) {
        val sendCommandBroadcast = Intent("SERVICE_ACTION_SEND_COMMAND")
        sendCommandBroadcast.setPackage(this.context.packageName)

        // Starts empty, so RawResponseCommand and TransactionResponseCommand, which add no XML
        // here, are sent as just the carriage-return and line-feed prefix added below.
        var xmlMessage = ""

        when (command) {
            is TillCommand.TransactionRequestCommand -> {
                xmlMessage = command.request.toXMLString()
            }
            is TillCommand.RawResponseCommand -> {}
            is TillCommand.Test -> {
                xmlMessage = """<request>
                        <command>purchase</command>
                        <amount>100</amount>
                        <accounttype>card</accounttype>
                        <staff>12233</staff>
                    </request>
                """.trim().trimIndent()
            }
            is TillCommand.TransactionResponseCommand -> {}
            is TillCommand.PurchaseCommand -> xmlMessage = command.request.toXMLString()
            is TillCommand.OperationCommand -> xmlMessage = command.operation.toXMLString()
            is TillCommand.HeartBeatCommand -> xmlMessage = HeartBeatRequest().toXMLString()
        }
        // Every command message starts with a carriage return and line feed, including the empty
        // ones, whereas sendRawMessage and sendTransactionResponse add no prefix.
        xmlMessage = "\r\n" + xmlMessage
        sendCommandBroadcast.putExtra("EXTRA_MESSAGE", xmlMessage)
        this.context.sendBroadcast(sendCommandBroadcast)
    }

    override fun sendRawMessage(message: String) {
        val sendCommandBroadcast = Intent("SERVICE_ACTION_SEND_COMMAND")
        sendCommandBroadcast.setPackage(this.context.packageName)
        sendCommandBroadcast.putExtra("EXTRA_MESSAGE", message)
        this.context.sendBroadcast(sendCommandBroadcast)
    }

    override fun sendStatusResponse(status: TillStatus, message: String?){
        val sendCommandBroadcast = Intent("SERVICE_ACTION_SEND_COMMAND")
        sendCommandBroadcast.setPackage(this.context.packageName)
        // The status and optional message are rendered by TillStatus.toXml, which is called twice:
        // once for the extra and once for the console line.
        sendCommandBroadcast.putExtra("EXTRA_MESSAGE", status.toXml(message))
        println("I am to send a message out ${status.toXml(message)}")
       this.context.sendBroadcast(sendCommandBroadcast)
    }

    override fun connect(device: BluetoothDevice) {
        val connectIntent = Intent("SERVICE_ACTION_CONNECT")
        connectIntent.setPackage(this.context.packageName)
        // BluetoothDevice is Parcelable, so the whole device object travels in EXTRA_DEVICE on the
        // SERVICE_ACTION_CONNECT broadcast.
        connectIntent.putExtra("EXTRA_DEVICE", device)
        this.context.sendBroadcast(connectIntent)
    }

    /**
     * Without a device the link can only come from the till connecting in, so this sets the
     * service listening as startService does.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun connect() = startService()

    override fun disconnect() {
        // Tell the service that we are disconnecting
        val disconnectIntent = Intent("SERVICE_ACTION_DISCONNECT")
        disconnectIntent.setPackage(this.context.packageName)
        this.context.sendBroadcast(disconnectIntent)
    }

    override fun makeBluetoothDiscoverable(){
        // Asks only when the adapter is not already both connectable and discoverable, so calls
        // made while it is still discoverable do not prompt the user again.
        if (mBluetoothAdapter.scanMode !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ) {
            val discoverableIntent: Intent =
                Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).apply {
                    // The duration is in seconds, so 300 requests five minutes of visibility.
                    putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300)
                }
            this.context.startActivity(discoverableIntent)
        }
    }

    override fun getPairedDevice(): List<BluetoothDevice> {
        // Copies the adapter's bonded-device set into a list; the list is empty when nothing is
        // paired, and its order follows the set's iteration.
        return mBluetoothAdapter.bondedDevices.toList()
    }

    override fun getConnectedDevice(): String? {
        return IswTillBluetoothService.connectedDevice?.name
    }

    override fun broadcastConnectedDevice() {
        val connectedIntent = Intent("SERVICE_ACTION_CONNECTED_DEVICE")
        connectedIntent.setPackage(this.context.packageName)
        this.context.sendBroadcast(connectedIntent)
    }


}
