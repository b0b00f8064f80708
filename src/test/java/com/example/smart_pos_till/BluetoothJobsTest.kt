/*
 * Drives TillManager's Bluetooth path under Robolectric: the manager asks Android to start
 * IswTillBluetoothService, the test builds that service from the recorded intent, and shadowed
 * RFCOMM sockets play the till on the other side of the link. Results are read back in two places:
 * the events RecordingListener collected, awaited while the main looper is idled, and the bytes
 * the library wrote into a socket's output sink. Private service fields (mAcceptThread,
 * mConnectedThread, mConnectThread) are read by reflection to reach the listening socket and the
 * link threads. start() must run first in any test that needs the service or its controller.
 */
package com.example.smart_pos_till

import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import com.example.smart_pos_till.enums.TillConnectionModes
import com.example.smart_pos_till.enums.TillOperations
import com.example.smart_pos_till.enums.TillPaymentOptions
import com.example.smart_pos_till.enums.TillReturnCodes
import com.example.smart_pos_till.enums.TillStatus
import com.example.smart_pos_till.interfaces.TillCommand
import com.example.smart_pos_till.models.requests.HeartBeatRequest
import com.example.smart_pos_till.models.requests.OperationalRequest
import com.example.smart_pos_till.models.requests.TransactionRequest
import com.example.smart_pos_till.models.response.TillTransactionResponse
import com.example.smart_pos_till.service.bluetooth.TillBluetoothReceiver
import com.example.smart_pos_till.service.usb.USBService
import com.example.smart_pos_till.utils.ServiceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val listener = RecordingListener()
    private val till = TillManager(app, listener)
    /**
     * Shadowed by the tests to switch Bluetooth on and to set bonded devices.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set only by start(); tests that destroy the service must call start() before using it.
     */
    private lateinit var controller: ServiceController<IswTillBluetoothService>

    @After
    fun unregister() = TillBluetoothReceiver.unregisterBluetoothSDKListener(app, listener)

    /** Starts the service over an enabled adapter, doing Android's part of startForegroundService. */
    private fun start(): IswTillBluetoothService {
        // With the adapter off, the manager reports TILL_ERROR_BLUETOOTH_TURNED_OFF and starts
        // nothing, so it is switched on first.
        shadowOf(adapter).setEnabled(true)
        till.startService()
        // Robolectric only records the start request; the service does not run until it is built
        // below.
        val intent = shadowOf(app).nextStartedService
        assertEquals(IswTillBluetoothService::class.java.name, intent.component!!.className)
        // create() then startCommand(0, 1) runs onCreate and onStartCommand in the order Android
        // would for that intent.
        controller = Robolectric.buildService(IswTillBluetoothService::class.java, intent).create().startCommand(0, 1)
        return controller.get()
    }

    private fun device(name: String, address: String = "00:11:22:33:44:55"): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Gives null when there is no accept thread, as after the service is destroyed;
     * disconnectSendsTheCloseRequestAndClosesTheLink relies on that null.
     */
    private fun serverSocket(service: IswTillBluetoothService): BluetoothServerSocket? =
        ReflectionHelpers.getField<Any?>(service, "mAcceptThread")?.let { ReflectionHelpers.getField(it, "mmServerSocket") }

    /** The till opens the RFCOMM link to the listening service. */
    private fun tillConnectsIn(service: IswTillBluetoothService, name: String = "Till", address: String = "00:11:22:33:44:55"): BluetoothSocket {
        // Counting first lets the await below wait for exactly one more "connected" event, so a
        // test whose second link follows an earlier one waits for the new one.
        val count = listener.all("connected").size
        // deviceConnected hands the accept thread a socket as if this device had dialled in, and
        // returns the till's end of it.
        val socket = shadowOf(serverSocket(service)!!).deviceConnected(device(name, address))
        assertEquals(name, listener.await("connected", count + 1).last())
        return socket
    }

    /** What the library wrote on the till's side of the link. */
    private fun sent(socket: BluetoothSocket): String {
        // Idling runs any work posted to the main looper before the sink is read; reading only
        // available() bytes drains what was written so far, so each call returns just the bytes
        // written since the previous call.
        shadowOf(Looper.getMainLooper()).idle()
        val sink = shadowOf(socket).outputStreamSink
        return String(sink.readNBytes(sink.available()))
    }

    /**
     * Android's part of closing a socket: the link's blocked read fails with an IOException. The
     * test socket's read does not notice the close, so it is interrupted instead.
     */
    private fun readFails(link: Thread) = link.apply { interrupt(); join(10_000) }

    @Test
    fun startReportsBluetoothOffOrStartsTheListeningService() {
        // The adapter is still off here, so only the error is reported and no service start is
        // requested.
        till.startService()
        assertEquals(listOf(TillReturnCodes.TILL_ERROR_BLUETOOTH_TURNED_OFF), listener.all("error"))
        assertNull(shadowOf(app).nextStartedService)

        val service = start()
        // The listening service runs in the foreground with a notification and has a server socket
        // open for the till.
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertTrue(serverSocket(service) != null)

        // An app may build the manager without a listener.
        TillManager(app).startService()
    }

    @Test
    fun tillConnectingInIsReported() {
        tillConnectsIn(start(), "Till-1")
    }

    @Test
    fun connectOpensTheLinkToTheDevice() {
        start()
        // With a device given, the library dials out instead of waiting for the till.
        till.connect(device("Till-2"))
        assertEquals("Till-2", listener.await("connected").single())
        // The same name is reported to the listener and returned by getConnectedDevice.
        assertEquals("Till-2", till.getConnectedDevice())
    }

    /** The socket that connect(device) dials, held in connect() until the test lets it through. */
    private fun blockedOutgoingSocket(device: BluetoothDevice): BluetoothSocket =
        device.createRfcommSocketToServiceRecord(UUID.fromString(IswTillBluetoothService.UUD_SEC)).also { shadowOf(it).blockConnect() }

    @Test
    fun connectWhileLinkedReplacesTheLink() {
        // The outgoing socket is held blocked so the order can be checked: the old link ends and
        // its disconnect is reported before the new connect is let through.
        val service = start()
        tillConnectsIn(service, "Till-A")
        // Taken before the replacement so readFails can end this thread's blocked read.
        val old = ReflectionHelpers.getField<Thread>(service, "mConnectedThread")
        val next = device("Till-B", "00:11:22:33:44:77")
        val socket = blockedOutgoingSocket(next)
        till.connect(next)
        shadowOf(Looper.getMainLooper()).idle()
        readFails(old)
        // The old link's end is reported, and the connect goes on.
        listener.await("disconnected")
        shadowOf(socket).unblockConnect()
        // The count is 2 because Till-A's link produced the first "connected" event and Till-B's
        // gives the second.
        assertEquals("Till-B", listener.await("connected", 2).last())
        assertEquals("Till-B", till.getConnectedDevice())
    }

    @Test
    fun stoppingCancelsAConnectInProgress() {
        // The connect is still blocked when the service is destroyed, so it finishes only after
        // the stop.
        val service = start()
        val next = device("Till-C")
        val socket = blockedOutgoingSocket(next)
        till.connect(next)
        shadowOf(Looper.getMainLooper()).idle()
        // The connecting thread is read while it waits, so the test can later wait for it to end.
        val connecting = ReflectionHelpers.getField<Thread>(service, "mConnectThread")
        controller.destroy()
        shadowOf(socket).unblockConnect()
        // The join is bounded at 10 s, so a connect thread that never returns makes the asserts
        // below fail instead of hanging the run.
        connecting.join(10_000)
        shadowOf(Looper.getMainLooper()).idle()
        // After the stop, the late connect leaves no open socket and reports no connection.
        assertFalse(socket.isConnected)
        assertEquals(emptyList<Any?>(), listener.all("connected"))
    }

    @Test
    fun connectWithoutDeviceListensForTheTill() {
        shadowOf(adapter).setEnabled(true)
        // Without a device, connect() starts the listening service; only the requested service
        // class is checked here.
        till.connect()
        assertEquals(IswTillBluetoothService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun incomingXmlIsDispatchedByKind() {
        // What is written to the feeder is what the library reads from the till.
        val feeder = shadowOf(tillConnectsIn(start())).inputStreamFeeder
        val messages = listOf(
            "<HeartBeat><message>ping</message><timestamp>17</timestamp></HeartBeat>",
            "<OperationalRequest><message>shutdown</message><additionalInfo>now</additionalInfo></OperationalRequest>",
            "<transResponse><Stan>000123</Stan><RespCode>00</RespCode><Amount>500</Amount></transResponse>",
            "<request><command>purchase</command><amount>100</amount><staff>7</staff></request>",
            "<request><command>CloseSerialConnection</command></request>",
            "<receipt>printed</receipt>",
        )
        // Each write waits for its own message event before the next, so the events line up one to
        // one with the list.
        messages.forEachIndexed { i, xml ->
            feeder.write(xml.toByteArray())
            listener.await("message", i + 1)
        }
        // Every incoming text is reported raw as a message, whatever its kind.
        assertEquals(messages, listener.all("message"))
        assertEquals(HeartBeatRequest("ping", "17"), listener.all("heartbeat").single())
        val commands = listener.all("command")
        // Six messages give four commands: the heartbeat goes to onHeartBeat, and the
        // CloseSerialConnection request gives no command.
        assertEquals(4, commands.size)
        // The lower-case "shutdown" maps to SHUTDOWN, and additionalInfo is kept.
        assertEquals(OperationalRequest(TillOperations.SHUTDOWN, "now"), (commands[0] as TillCommand.OperationCommand).operation)
        val response = (commands[1] as TillCommand.TransactionResponseCommand).response
        assertEquals(listOf("000123", "00", "500"), listOf(response.Stan, response.RespCode, response.Amount))
        val request = (commands[2] as TillCommand.TransactionRequestCommand).request
        assertEquals(listOf("purchase", "100", "7"), listOf(request.command, request.amount, request.staff))
        // A root tag of no known kind is handed on unparsed as a RawResponseCommand.
        assertEquals("<receipt>printed</receipt>", (commands[3] as TillCommand.RawResponseCommand).response)
    }

    @Test
    fun everySendReachesTheTill() {
        val socket = tillConnectsIn(start())
        val request = TransactionRequest(amount = "100", paymentOption = TillPaymentOptions.QR, staff = "7")
        till.sendCommand(TillCommand.PurchaseCommand(request))
        // Commands sent through sendCommand arrive with a leading CRLF; purchase and transaction
        // request write the same request XML.
        assertEquals("\r\n" + request.toXMLString(), sent(socket))
        till.sendCommand(TillCommand.TransactionRequestCommand(request))
        assertEquals("\r\n" + request.toXMLString(), sent(socket))
        val operation = OperationalRequest(TillOperations.RESTART)
        till.sendCommand(TillCommand.OperationCommand(operation))
        assertEquals("\r\n" + operation.toXMLString(), sent(socket))
        till.sendCommand(TillCommand.HeartBeatCommand)
        assertEquals("\r\n" + HeartBeatRequest().toXMLString(), sent(socket))
        till.sendCommand(TillCommand.Test)
        // The test command writes a request element; only its start is checked.
        assertTrue(sent(socket).startsWith("\r\n<request>"))
        till.sendCommand(TillCommand.RawResponseCommand("x"))
        // The test expects only the CRLF for a raw response command.
        assertEquals("\r\n", sent(socket))
        val response = TillTransactionResponse(Stan = "000123", Amount = "500")
        till.sendTransactionResponse(response)
        // The direct send methods below write their XML with no leading CRLF.
        assertEquals(response.toXMLString(), sent(socket))
        till.sendStatusResponse(TillStatus.ENTER_PIN)
        assertEquals(TillStatus.ENTER_PIN.toXml(), sent(socket))
        // Every status has a different code: a repeated code would make the set smaller than the
        // values list.
        assertEquals("each status has its own code", TillStatus.values().size, TillStatus.values().map { it.code }.toSet().size)
        till.sendRawMessage("<raw/>")
        assertEquals("<raw/>", sent(socket))
        till.sendHeartBeatRequest()
        // A heartbeat request carries ping and a heartbeat response carries HeartBeatResponse's
        // default pong.
        assertTrue(sent(socket).contains("<Message>ping</Message>"))
        till.sendHeartBeatResponse()
        assertTrue(sent(socket).contains("<Message>pong</Message>"))
    }

    @Test
    fun disconnectSendsTheCloseRequestAndClosesTheLink() {
        val service = start()
        val socket = tillConnectsIn(service)
        val link = ReflectionHelpers.getField<Thread>(service, "mConnectedThread")
        till.disconnect()
        // Idling lets the disconnect reach the service, which then stops itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Destroying the service is Android's follow-up to stopSelf.
        controller.destroy()
        // The close request reaches the till before its socket is closed.
        assertEquals("<request><command>closeSerialConnection</command></request>", sent(socket))
        assertFalse(socket.isConnected)
        assertNull(till.getConnectedDevice())
        // The link thread sees its read fail and only then reports the disconnect.
        readFails(link)
        listener.await("disconnected")
        // The destroyed service does not go back to listening.
        assertNull(serverSocket(service))
    }

    @Test
    fun lostLinkIsReportedAndTheServiceListensAgain() {
        val service = start()
        val socket = tillConnectsIn(service)
        // A read fails, as on a dropped link, once the till's writing thread has ended.
        Thread { shadowOf(socket).inputStreamFeeder.write("<bye/>".toByteArray()) }.apply { start(); join() }
        // The lost link is reported, then the service is listening again, so a second till on a
        // new socket can connect.
        listener.await("disconnected")
        assertNull(till.getConnectedDevice())
        val next = tillConnectsIn(service, "Till-3", "00:11:22:33:44:66")
        assertNotSame(socket, next)
        till.sendRawMessage("<raw/>")
        // Later sends go to the new socket, not the dropped one.
        assertEquals("<raw/>", sent(next))
    }

    @Test
    fun linkStateChangesAreReported() {
        val service = start()
        // Starting the service already gives at least one state change; linking must add one more.
        val count = listener.await("state").size
        tillConnectsIn(service)
        listener.await("state", count + 1)
    }

    @Test
    fun connectedDeviceIsNamedAndBroadcast() {
        val service = start()
        assertNull(till.getConnectedDevice())
        tillConnectsIn(service, "Till-4")
        assertEquals("Till-4", till.getConnectedDevice())
        till.broadcastConnectedDevice()
        // broadcastConnectedDevice reports the linked name again, so the name appears twice.
        assertEquals(listOf("Till-4", "Till-4"), listener.await("connected", 2))
    }

    @Test
    fun pairedDevicesAndDiscoverableRequest() {
        // The discoverable request is an activity start, so the app hands in its activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This manager is built on the activity, which the discoverable request is started from.
        val till = TillManager(activity, listener)
        till.startService()
        val paired = device("Till-5")
        shadowOf(adapter).setBondedDevices(setOf(paired))
        assertEquals(listOf(paired), till.getPairedDevice())
        till.makeBluetoothDiscoverable()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.action)
        // Discoverability is requested for 300 seconds.
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
    }

    @Test
    fun changeTillModeDisconnectsTheOldTransportAndUsesTheNew() {
        till.changeTillMode(TillConnectionModes.USB)
        // Switching to USB broadcasts the Bluetooth service's disconnect action once.
        assertEquals(IswTillBluetoothService.SERVICE_ACTION_DISCONNECT, shadowOf(app).broadcastIntents.single().action)
        till.startService()
        // After the switch, startService starts USBService instead.
        assertEquals(USBService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun serviceIsRunningOnlyWhenListed() {
        // The check reads ActivityManager's running services: false with none listed, true once
        // this class is listed, still false for a class not listed.
        assertFalse(ServiceUtil.isMyServiceRunning(app, IswTillBluetoothService::class.java))
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, IswTillBluetoothService::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        assertTrue(ServiceUtil.isMyServiceRunning(app, IswTillBluetoothService::class.java))
        assertFalse(ServiceUtil.isMyServiceRunning(app, USBService::class.java))
    }
}
