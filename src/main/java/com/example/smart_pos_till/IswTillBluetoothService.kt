/*
 * Runs a foreground Android service that keeps one Bluetooth RFCOMM link to a remote device,
 * either accepted on a listening server socket or opened outward to a device it is given. Commands
 * arrive as broadcasts (connect, send, disconnect, echo a device) handled by an internal receiver,
 * and results go out through LocalBroadcastManager as intents carrying either a device or a text
 * message. Three worker threads (accept, connect, connected) are swapped under the service's
 * monitor. The shared mState field drives them: each thread's constructor sets the state it stands
 * for, the accept loop runs until the state is connected, and the read loop runs while it is. A
 * failed read drops the link and broadcasts a disconnect; unless the service closed that link
 * itself, it also starts listening again.
 */
package com.example.smart_pos_till

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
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
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Service name published in the record of the listening server socket.
 */
private const val NAME_SECURE = "TillBluetooth"
private const val NAME_INSECURE = "TillBluetoothInSecure"

class IswTillBluetoothService() : Service() {

    /**
     * UUID the listening socket advertises; ConnectThread dials the same UUD_SEC, so both
     * directions use one service id.
     */
    private val SECUREUUID : UUID = UUID.fromString(UUD_SEC);

    /**
     * One of the STATE_ constants. The worker loops read it without locking, and each thread's
     * constructor writes it, so building a thread changes the state before that thread starts.
     * Each change is broadcast as MESSAGE_STATE_CHANGE.
     */
    private var mState: Int = STATE_NONE
        set(value) {
            if (field != value) { field = value; pushBroadcastMessage(MESSAGE_STATE_CHANGE, null, "$value") }
        }
    private var mAcceptThread: AcceptThread? = null
    private var mConnectThread: ConnectThread? = null
    private var mConnectedThread: ConnectedThread? = null
    private var receiverRegistered = false
    private val CHANNEL_ID = "ForegroundServiceChannel"
    private val FOREGROUND_SERVICE_ID = 101

    /**
     * MESSAGE_ actions are sent out by pushBroadcastMessage, SERVICE_ACTION_ actions are received
     * by mServiceBroadCastReceiver, and the EXTRA_ keys name the intent extras both use.
     */
    companion object {
        /**
         * Set in connected() and cleared in connectionLost() and stop().
         */
        var connectedDevice: BluetoothDevice? = null
            private set
        const val TAG = "BluetoothService"
        const val STATE_NONE = 0
        const val STATE_LISTEN = 1
        const val STATE_CONNECTING = 2
        const val STATE_CONNECTED = 3
        const val UUD_SEC = "00001101-0000-1000-8000-00805F9B34FB"
        const val MESSAGE_STATE_CHANGE = "MESSAGE_STATE_CHANGE"
        const val MESSAGE_READ = "MESSAGE_READ"
        const val MESSAGE_WRITE = "MESSAGE_WRITE"
        const val MESSAGE_DEVICE_NAME = "MESSAGE_DEVICE_NAME"
        const val MESSAGE_TOAST = "MESSAGE_TOAST"
        const val MESSAGE_DISCONNECTED = "MESSAGE_DISCONNECTED"
        const val EXTRA_DEVICE = "EXTRA_DEVICE"
        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
        const val SERVICE_ACTION_DISCONNECT = "SERVICE_ACTION_DISCONNECT"
        const val SERVICE_ACTION_SEND_COMMAND = "SERVICE_ACTION_SEND_COMMAND"
        const val SERVICE_ACTION_CONNECT = "SERVICE_ACTION_CONNECT"
        const val SERVICE_ACTION_CONNECTED_DEVICE = "SERVICE_ACTION_CONNECTED_DEVICE"
    }

    /**
     * Returning null means the service cannot be bound, so it is driven only through start
     * commands and the broadcasts its receiver handles.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26, so the channel is created only there
        // before the notification that uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        // Create the notification for the foreground service
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Foreground Service")
            .setContentText("Service is running in the background").build()

        // Start the service in the foreground
        startForeground(FOREGROUND_SERVICE_ID, notification)

        // Every start command runs this again, which cancels any connect or connected thread, so a
        // second start drops a live link. START_STICKY asks the system to recreate the service
        // after it is killed.
        startBluetoothService()

        return START_STICKY
    }

    override fun onDestroy() {
        // stop() sends the close request, closes the sockets and unregisters the receiver before
        // the platform tears the service down.
        stop()
        super.onDestroy()
    }

    /**
     * Resolved on first use, which is the first AcceptThread or ConnectThread constructor.
     */
    private val mAdapter: BluetoothAdapter by lazy {
        return@lazy BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Runs under the service's monitor. An existing accept thread is kept and reused; a new one is
     * created only when none is held, and its constructor sets STATE_LISTEN.
     */
    @Synchronized
    private fun startBluetoothService(){
        registerBroadcastService()
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread?.cancel(); mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread?.cancel(); mConnectedThread = null;
        }

        // Start the thread to listen on a BluetoothServerSocket
        if (mAcceptThread == null) {
            Log.i(TAG, "Running an accept thread")
            mAcceptThread = AcceptThread()
            mAcceptThread!!.start()
        }
    }

    /**
     * The accept thread keeps running while the outgoing attempt is made. The new ConnectThread's
     * constructor sets STATE_CONNECTING before start() is called.
     */
    @Synchronized
    private fun connect(device: BluetoothDevice) {
        Log.d(TAG, "connect to: $device")
        // Cancel any thread attempting to make a connection

        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread?.cancel(); mConnectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread?.cancel(); mConnectedThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = ConnectThread(device); mConnectThread!!.start();
    }

    /**
     * Called from the accept thread or the connect thread once a socket is open. It replaces any
     * running connected thread and stops listening, so only one link exists at a time.
     */
    @Synchronized
    private fun connected(socket: BluetoothSocket, device: BluetoothDevice) {
        Log.i(TAG, "About to connect to this device")

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread?.cancel(); mConnectedThread = null;
        }

        // Cancel the accept thread because we only want to connect to one device
        if (mAcceptThread != null) {
            // Closing the server socket makes the blocked accept() throw, which ends that thread's
            // loop.
            mAcceptThread?.cancel(); mAcceptThread = null;
        }


        // Constructing the thread sets STATE_CONNECTED before start(), so the read loop's
        // condition already holds and the accept loop stops.
        mConnectedThread = ConnectedThread(socket)
        mConnectedThread!!.start()
        connectedDevice = device
        // Broadcast the connected device
        pushBroadcastMessage(MESSAGE_DEVICE_NAME, device, null)
    }

    /**
     * Runs on the connected thread after a read failure. A link that the service cancelled itself
     * is only reported, since the code that cancelled it has already set what runs next.
     * Otherwise resetting mState to STATE_NONE and calling startBluetoothService returns the
     * service to listening, and that call also closes this thread's own socket.
     */
    private fun connectionLost(cancelled: Boolean) {
        connectedDevice = null
        pushBroadcastMessage(MESSAGE_DISCONNECTED, null, "The connection to the device was lost")
        if (cancelled) return
        mState = STATE_NONE
        startBluetoothService()
    }

    private fun connectionFailed() {

    }

    /**
     * Kotlin's toByteArray() encodes as UTF-8.
     */
    private fun write(message: String) {
        write(message.toByteArray());
    }

    /**
     * The connected thread is taken under the lock but written outside it, so a slow stream write
     * does not hold the monitor. Bytes are dropped without notice when the state is not
     * STATE_CONNECTED.
     */
    private fun write(out: ByteArray) {
        // Create temporary object
        var r: ConnectedThread

        // Synchronize a copy of the ConnectedThread
        synchronized(this) {
            if (mState != STATE_CONNECTED) return
            r = mConnectedThread!!
        }

        r.write(out)
    }

    fun stop(){
        if (mConnectedThread != null) {
            // The request is written before cancel() closes the socket, so it goes out on a link
            // that is still open.
            val command: String = "<request><command>closeSerialConnection</command></request>";
            mConnectedThread!!.write(command.toByteArray());
            mConnectedThread?.cancel(); mConnectedThread = null;
        }

        // Cancel the accept thread and any outgoing connect
        if (mAcceptThread != null) {
            mAcceptThread?.cancel(); mAcceptThread = null;
        }
        mConnectThread?.cancel(); mConnectThread = null
        if (mServiceBroadCastReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws, for example when stop()
                // runs before any start command; that exception is swallowed here.
                unregisterReceiver(mServiceBroadCastReceiver);
            }catch(exception: Exception){
                // Receiver was not registered
            }
            receiverRegistered = false
        }
        connectedDevice = null
        mState = STATE_NONE
    }

    /**
     * The server side of the link. Its constructor opens the listening socket and sets
     * STATE_LISTEN. If listening fails, the failure is logged, the socket stays null and run()
     * ends at once.
     */
    @SuppressLint("MissingPermission")
    inner class AcceptThread : Thread() {
        private var mmServerSocket: BluetoothServerSocket? = null

        init {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(
                    NAME_SECURE,
                    SECUREUUID
                )

                Log.d(TAG, "listen() success")
            } catch (e: IOException) {
                Log.e(TAG, "Socket Type: listen() failed", e)
            }
            mState = STATE_LISTEN
        }

        override fun run() {
            name = "TillAcceptThread"
            var socket: BluetoothSocket? = null // this is the socket that connects to the remote device

            // Listen to the server socket if we're not connected
            while (mState != STATE_CONNECTED) {
                try { // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket?.accept() ?: break
                } catch (e: IOException) {
                    Log.e(TAG, "Socket accept failed", e)
                    break
                }
                if (socket != null) {
                    // The state is checked under the service's lock. In LISTEN or CONNECTING the
                    // socket is handed to connected(), which sets STATE_CONNECTED and so ends this
                    // loop. If a link already exists, the new socket is closed. In STATE_NONE the
                    // socket is left as it is and the loop waits again.
                    synchronized(this@IswTillBluetoothService) {
                        when (mState) {
                            STATE_LISTEN, STATE_CONNECTING -> {
                                // Situation normal. Start the connected thread.
                                Log.i(TAG, "I have discovered a device")
                                connected(socket, socket.remoteDevice)
                            }
                            STATE_CONNECTED -> {
                                try {
                                    Log.e(TAG, "Connected to the app already")

                                    // Already connected. Terminate new socket.
                                    socket.close()
                                } catch (e: IOException) {
                                    Log.e(TAG, "Could not close unwanted socket", e)
                                }
                                return
                            }
                            else -> Log.i(TAG, "There is no need to connect currently")
                        }
                    }
                }
            }
        }

        /**
         * Unblocks run() by closing the server socket.
         */
        fun cancel() {
            Log.d(TAG, "Socket cancel")
            try {
                mmServerSocket?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Close socket failed", e)
            }
        }
    }

    /**
     * The client side of the link. The init block, which runs when the thread is constructed,
     * builds an RFCOMM socket to the device and sets STATE_CONNECTING.
     */
    @SuppressLint("MissingPermission")
    inner class ConnectThread(private val device: BluetoothDevice) : Thread() {
        private var mmSocket: BluetoothSocket? = null

        override fun run() {
            name = "TillConnectThread"
            // Discovery is cancelled first because an active discovery slows Bluetooth
            // connections.
            mAdapter.cancelDiscovery()


            try {
                // connect() blocks until the link is up or fails. On failure the socket is closed
                // and the thread ends without calling connected().
                mmSocket?.connect()
                Log.i(TAG, "tmp socket connected")
            } catch (e: IOException) {
                Log.e(TAG, "tmp socket creation failed", e);
                try {
                    mmSocket?.close()
                } catch (e2: IOException) {
                    Log.e(TAG, "Unable to close()", e2);
                }
                connectionFailed();
                return;
            }

            // mConnectThread is cleared before connected() so that a later connect() or
            // startBluetoothService cannot cancel this thread and close the socket the connected
            // thread now owns.
            synchronized(this@IswTillBluetoothService) { mConnectThread = null }

            connected(mmSocket!!, device)
        }

        fun cancel() {
            try {
                mmSocket?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Unable to close()", e);
            }
        }


        init {
            try {
                mmSocket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString(UUD_SEC)
                )

                Log.i(TAG, "tmp sockets created by $mmSocket");
                Log.i(TAG, "created for " + device.name);

            } catch (e: IOException) {
                Log.e(TAG, "tmp sockets not created", e);
            }
            mState = STATE_CONNECTING
        }
    }

    /**
     * Owns the open socket. The constructor takes its streams and sets STATE_CONNECTED, and run()
     * reads until a read fails.
     */
    inner class ConnectedThread(mmSocket: BluetoothSocket) : Thread() {
        private val mmSocket: BluetoothSocket
        private val mmInStream: InputStream
        private val mmOutputStream: OutputStream
        private var tmpIn: InputStream? = null
        private var tmpOut: OutputStream? = null
        @Volatile private var cancelled = false

        override fun run() {
            name = "TillConnectedThread"

            val buffer: ByteArray = ByteArray(1024)
            var bytes: Int = 0;

            while(mState == STATE_CONNECTED){
                try {
                    bytes = mmInStream.read(buffer)
                    // Each chunk of up to 1024 bytes is decoded on its own as UTF-8 and broadcast
                    // as a separate MESSAGE_READ. A message longer than the buffer, or split by
                    // the stream, therefore arrives as several broadcasts.
                    val readMessage: String = String(buffer, 0, bytes)
                    pushBroadcastMessage(MESSAGE_READ, null,readMessage)
                }catch (e: IOException){
                    Log.e(TAG, "disconnected", e)
                    // Every read failure lands here, including the one caused by cancel() closing
                    // the socket, which connectionLost only reports.
                    connectionLost(cancelled)
                    break
                }
            }
        }

        /**
         * Write failures are logged and swallowed, so callers never learn that a write failed.
         */
        fun write(buffer: ByteArray) {
            try {
                mmOutputStream.write(buffer);
            } catch (e: IOException) {
                Log.e(TAG, "Exception during write", e)
            }
        }

        fun cancel() {
            cancelled = true
            try {
                mmSocket.close()
            } catch (e: IOException) {
                Log.e(TAG, "Close() of connect socket failed", e)
            }
        }

        /**
         * The streams are taken from the socket passed in; setting the state here rather than in
         * run() is what lets connected() switch the state synchronously.
         */
        init {
            this.mmSocket = mmSocket

            try {
                tmpIn = mmSocket.inputStream
                tmpOut = mmSocket.outputStream
            }catch (e: IOException){
                Log.e(TAG, "tmp sockets not created", e)
            }

            mmInStream = tmpIn!!
            mmOutputStream = tmpOut!!


            mState = STATE_CONNECTED
        }
    }

    private val mServiceBroadCastReceiver = object : BroadcastReceiver() {
        // Dispatches incoming commands by action. DISCONNECT calls stopSelf(), which leads to
        // onDestroy() and stop(). SEND_COMMAND reaches write(), which does nothing unless
        // connected. CONNECTED_DEVICE echoes the device from the intent, or else connectedDevice.
        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra(EXTRA_MESSAGE)
            val device = intent?.getParcelableExtra<BluetoothDevice>(EXTRA_DEVICE)
            when(intent?.action){
                SERVICE_ACTION_CONNECTED_DEVICE -> {
                    (device ?: connectedDevice)?.let {
                        pushBroadcastMessage(MESSAGE_DEVICE_NAME, it, null)
                    }
                }
                SERVICE_ACTION_DISCONNECT ->{
                    stopSelf()
                }
                SERVICE_ACTION_SEND_COMMAND ->{
                    message?.let {
                        Log.d(TAG, "Sending a message")
                        write(message)
                    }
                }
                SERVICE_ACTION_CONNECT ->{
                    Log.d(TAG, "I got the connect message")
                    device?.let {
                        Log.d(TAG, "About to send the connect message")
                        connect(it)
                    }
                }
                else ->{
                    //nothing to do here
                }
            }
        }

    }

    /**
     * An intent carries either the device extra or the message extra, never both. The message is
     * attached only when device is null, and it may itself be null.
     */
    private fun pushBroadcastMessage(action: String, device: BluetoothDevice?, message: String?){
        println("calling broadcast for "+action+ "  and  "+message)
        val intent = Intent(action)
        device?.let {
            intent.putExtra(EXTRA_DEVICE, it)
        }?:run {
            intent.putExtra(EXTRA_MESSAGE, message)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * The receiver is registered as not exported, so other apps cannot deliver these actions. This
     * runs on every startBluetoothService call, but registers only once until stop().
     */
    private fun registerBroadcastService(){
        if (receiverRegistered) return
        receiverRegistered = true
        val filter = IntentFilter()
        filter.addAction(SERVICE_ACTION_DISCONNECT)
        filter.addAction(SERVICE_ACTION_SEND_COMMAND)
        filter.addAction(SERVICE_ACTION_CONNECT)
        filter.addAction(SERVICE_ACTION_CONNECTED_DEVICE)
        ContextCompat.registerReceiver(
            this,
            mServiceBroadCastReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

}
