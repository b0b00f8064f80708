/*
 * Runs as a foreground service that owns the till's UART link. It opens a DAL UART channel on the
 * USB device port, listens for app broadcasts asking it to send, connect or stop, and polls the
 * UartTester singleton on a background thread for incoming data. Outgoing text is written through
 * uartComm and incoming text leaves as a local MESSAGE_READ broadcast. onStartCommand must run
 * first, since it creates uartComm, registers the receiver and starts the polling thread.
 */
package com.example.smart_pos_till.service.usb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pax.dal.IComm
import com.pax.dal.IComm.EConnectStatus
import com.pax.dal.entity.EUartPort
import com.pax.dal.entity.UartParam
import com.pax.dal.exceptions.CommException
import com.pax.neptunelite.api.NeptuneLiteUser
import java.nio.charset.StandardCharsets

class USBService : Service() {

    private val CHANNEL_ID = "ForegroundUSBServiceChannel"
    private val FOREGROUND_SERVICE_ID = 101

    /**
     * Created in startUSBService; while it is null, every method that touches the port returns
     * without doing anything.
     */
    private var uartComm: IComm? = null
    private var receiverRegistered = false


    private val appContext: Context by lazy {
        this.applicationContext
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Android O and later need a notification channel before the foreground notification can
        // be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Foreground USB Service Channel", NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("USB Service").setContentText("Service is running in the background")
            .build()

        startForeground(FOREGROUND_SERVICE_ID, notification)

        // Runs on every start request, since START_STICKY restarts and repeated startService calls
        // all come through here.
        startUSBService()

        // If we get killed, after returning from here, restart
        return START_STICKY
    }


    /**
     * Synchronized so that two start requests cannot build the UART channel and the polling thread
     * at the same time. The channel is built once per service instance and kept on later calls.
     */
    @Synchronized
    private fun startUSBService() {
        val uartParam = UartParam()
        uartParam.port = EUartPort.USBDEV
        // Serial settings: 9600 baud, 8 data bits, no parity, 1 stop bit.
        uartParam.attr = "9600,8,n,1"

        uartComm = uartComm ?: NeptuneLiteUser.getInstance().getDal(appContext).commManager.getUartComm(uartParam)

        registerBroadcastService()

        // The polling thread is created once per run of the service; later calls reuse it until
        // stop() ends it.
        if (nonBlockingThread == null) {
            nonBlockingThread = ReceiveNonBlockingThread()
            nonBlockingThread!!.start()
        }
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private var nonBlockingThread: ReceiveNonBlockingThread? = null

    /**
     * Connects only from the DISCONNECTED state, so calling it while already connected does
     * nothing. A CommException is printed and swallowed, which leaves the channel disconnected.
     */
    private fun connect() {
        println("Trying to connect")
        if (uartComm != null) {
            try {
                if (uartComm!!.getConnectStatus() == EConnectStatus.DISCONNECTED) {
                    uartComm!!.connect()
                    println("Trying to connect success")
                } else {
                    println("Trying to connect nothing")
                }
            } catch (e: CommException) {
                e.printStackTrace()
                println("Trying to connect failed " + e.message)
            }
        }
    }

    /**
     * Reconnects before each write and writes only if the status is then CONNECTED; otherwise the
     * data is dropped without notice.
     */
    private fun send(data: ByteArray) {
        if (uartComm != null) {
            try {
                connect()
                if (uartComm!!.getConnectStatus() == EConnectStatus.CONNECTED) {
                    uartComm!!.send(data)
                }
            } catch (e: CommException) {
                e.printStackTrace()
            }
        }
    }

    private fun send(message: String) {
        send(message.toByteArray())
    }

    /**
     * Polls the UartTester singleton rather than uartComm, once every 2 seconds. Non-blank text,
     * decoded as UTF-8, is forwarded as a MESSAGE_READ broadcast, while blank or null reads are
     * only logged.
     */
    inner class ReceiveNonBlockingThread : Thread() {
        override fun run() {
            while (true) {
                // The loop ends when the thread's interrupt flag is found set at this check, or
                // when it is interrupted during its sleep.
                if (interrupted()) {
                    return
                }

                val data = UartTester.getInstance(appContext).recvNonBlocking()
                if (data != null) {
                    val message = String(data, StandardCharsets.UTF_8)
                    Log.i("TAG", "I got some data $message")
                    if (!message.isBlank()) {
                        pushBroadcastMessage(
                            "MESSAGE_READ", null, message
                        )
                    }
                } else {
                    Log.i("TAG", "listening Uart接收到的消息为空")
                }

                // An interrupt during sleep is logged, and it ends the loop.
                try {
                    sleep(2000)
                } catch (e: InterruptedException) {
                    Log.e("TAG", e.message ?: "Default Message")
                    return
                }
            }
        }
    }


    fun stop() {
        cancRecv()
        nonBlockingThread?.interrupt(); nonBlockingThread = null
        if (receiverRegistered) {
            unregisterReceiver(mServiceBroadCastReceiver); receiverRegistered = false
        }
    }

    private fun disconnect() {
        if (uartComm != null) {
            try {
                UartTester.getInstance(appContext).disConnect()
                uartComm!!.disconnect()
            } catch (e: CommException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Closes the UartTester connection and uartComm only when uartComm was created, so stopping a
     * service that never started does not touch the port.
     */
    private fun cancRecv() {
        if (uartComm != null) {
            disconnect()
        }
    }


    /**
     * A non-null device is sent in EXTRA_DEVICE instead of the message; with a null device the
     * text goes in EXTRA_MESSAGE.
     */
    private fun pushBroadcastMessage(
        action: String, device: BluetoothDevice?, message: String
    ) {
        println("calling broadcast for $action  and  $message")
        val intent = Intent(action)
        if (device != null) {
            intent.putExtra("EXTRA_DEVICE", device)
        } else intent.putExtra(EXTRA_MESSAGE, message)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    companion object {
        const val SERVICE_ACTION_DISCONNECT: String = "USB_SERVICE_ACTION_DISCONNECT"
        const val SERVICE_ACTION_SEND_COMMAND: String = "USB_SERVICE_ACTION_SEND_COMMAND"
        const val SERVICE_ACTION_CONNECT: String = "USB_SERVICE_ACTION_CONNECT"
        const val SERVICE_ACTION_CONNECTED_DEVICE: String = "USB_SERVICE_ACTION_CONNECTED_DEVICE"


        const val EXTRA_MESSAGE: String = "EXTRA_MESSAGE"

    }

    /**
     * Turns app broadcasts into port actions: send writes EXTRA_MESSAGE when it is present,
     * disconnect stops the service and connect opens the channel.
     */
    private val mServiceBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra(EXTRA_MESSAGE)
            when (intent?.action) {
                SERVICE_ACTION_SEND_COMMAND -> {
                    Log.d("BluetoothService", "Sending a message")
                    if (message != null) {
                        Log.d("BluetoothService", "Sending a message")
                        send(message)
                    }
                }

                // stopSelf leads to onDestroy, which closes the UART connection through stop.
                SERVICE_ACTION_DISCONNECT -> {
                    this@USBService.stopSelf()
                }

                SERVICE_ACTION_CONNECT -> {
                    Log.d("BluetoothService", "I got the connect message")
                    connect()
                }

                SERVICE_ACTION_CONNECTED_DEVICE -> {

                }
            }
        }
    }


    /**
     * Registered as not exported, so broadcasts from other apps do not reach it. Registers only
     * once until stop().
     */
    private fun registerBroadcastService() {
        if (receiverRegistered) return
        receiverRegistered = true
        val filter = IntentFilter()
        filter.addAction(SERVICE_ACTION_DISCONNECT)
        filter.addAction(SERVICE_ACTION_SEND_COMMAND)
        filter.addAction(SERVICE_ACTION_CONNECT)
        filter.addAction(SERVICE_ACTION_CONNECTED_DEVICE)
        ContextCompat.registerReceiver(
            this, mServiceBroadCastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }
}
