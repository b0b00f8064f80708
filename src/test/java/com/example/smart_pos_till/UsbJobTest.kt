/*
 * Runs TillManager in USB mode end to end: startService connects the device-port UART, the test
 * builds USBService from the recorded intent, and one test then writes a purchase, feeds a reply
 * in and disconnects. The same port object is fetched through NeptuneLiteUser, so the test can
 * read what the library sent and put in what the till answers. USBService's polling thread is read
 * by reflection and is expected to end once the service is destroyed. A second test shows USB mode
 * starting without a listener.
 */
package com.example.smart_pos_till

import android.os.Looper
import com.example.smart_pos_till.enums.TillConnectionModes
import com.example.smart_pos_till.interfaces.TillCommand
import com.example.smart_pos_till.models.requests.TransactionRequest
import com.example.smart_pos_till.service.bluetooth.TillBluetoothReceiver
import com.example.smart_pos_till.service.usb.USBService
import com.pax.dal.IComm.EConnectStatus
import com.pax.dal.entity.EUartPort
import com.pax.dal.entity.UartParam
import com.pax.neptunelite.api.NeptuneLiteUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UsbJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val listener = RecordingListener()

    @After
    fun unregister() = TillBluetoothReceiver.unregisterBluetoothSDKListener(app, listener)

    @Test
    fun usbLinkSendsReceivesAndCloses() {
        val till = TillManager(app, listener, TillConnectionModes.USB)
        // getUartComm keeps one port object per EUartPort, so asking for USBDEV returns the port
        // the library opens.
        val uart = NeptuneLiteUser.getInstance().getDal(app).commManager.getUartComm(UartParam().apply { port = EUartPort.USBDEV })
        till.startService()
        // The port is connected by startService itself, before the service has run.
        assertEquals(EConnectStatus.CONNECTED, uart.getConnectStatus())
        val intent = shadowOf(app).nextStartedService
        assertEquals(USBService::class.java.name, intent.component!!.className)
        // A second start command, as a restart or a repeated startService gives.
        val controller = Robolectric.buildService(USBService::class.java, intent).create().startCommand(0, 1).startCommand(0, 2)
        // Read after both start commands, and later expected to end once the service is destroyed.
        val poller = ReflectionHelpers.getField<Thread>(controller.get(), "nonBlockingThread")

        val request = TransactionRequest(amount = "100", command = "purchase")
        till.sendCommand(TillCommand.PurchaseCommand(request))
        shadowOf(Looper.getMainLooper()).idle()
        // takeSent gives only what was sent since its last call, here the CRLF and the request
        // XML.
        assertEquals("\r\n" + request.toXMLString(), String(uart.takeSent()))

        uart.put("<transResponse><Stan>000777</Stan></transResponse>".toByteArray())
        // The poller picks up the bytes and they come back as exactly one transaction response
        // command.
        val command = listener.await("command").single() as TillCommand.TransactionResponseCommand
        assertEquals("000777", command.response.Stan)

        till.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
        // disconnect makes the service stop itself; destroy then closes the port.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertEquals(EConnectStatus.DISCONNECTED, uart.getConnectStatus())
        // The join is bounded at 10 s, so a poller that keeps running fails the check below
        // instead of hanging the run.
        poller.join(10_000)
        assertFalse(poller.isAlive)
    }

    @Test
    fun usbStartsWithoutAListener() {
        // A null listener is allowed; the USB service is still requested.
        TillManager(app, null, TillConnectionModes.USB).startService()
        assertEquals(USBService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
