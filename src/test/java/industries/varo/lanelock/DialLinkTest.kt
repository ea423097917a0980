/*
 * Drives MainActivity's Bluetooth link to the dial through Robolectric's shadow adapter, LE
 * scanner and GATT. dialNearby turns the adapter on and plants a scan result that advertises
 * DialLink.SERVICE. startApp launches the activity, which scans and calls connectGatt. connected
 * then gives the newest shadow GATT the service and reports the connection, and idling the main
 * looper lets service discovery finish. The tests read the status line to check the connect,
 * reject, retry and rotation paths, and the packet written for each camera frame.
 */
package industries.varo.lanelock

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothGatt
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class DialLinkTest {
    private val adapter = bluetooth
    /**
     * A getter, so the scanner is looked up at each use, after a test may have turned Bluetooth
     * on.
     */
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Read fresh each time, so after recreate it reads the new activity's view.
     */
    private val status get() = app.get().findViewById<TextView>(R.id.status).text.toString()

    /**
     * A test that already destroyed the activity itself, as the rotation test does, is not torn
     * down a second time.
     */
    @After fun stop() { if (!app.get().isDestroyed) app.pause().stop().destroy() }

    private val device = adapter.getRemoteDevice("00:11:22:33:44:55")

    /** Bluetooth on, and a device nearby that advertises the dial's service. */
    private fun dialNearby() {
        shadowOf(adapter).setEnabled(true)
        // A 128-bit UUID goes on air little-endian: the low 8 bytes first, then the high 8, each
        // also little-endian.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(DialLink.SERVICE.leastSignificantBits).putLong(DialLink.SERVICE.mostSignificantBits).array()
        // One advertising structure: length 17 (1 type byte plus 16 UUID bytes), type 7 (complete
        // list of 128-bit service UUIDs), then the UUID, at −50 dBm RSSI.
        scanner.addScanResult(ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid), -50, 0))
    }

    /** The device's GATT server accepts the connection, offering the lane characteristic or not. */
    private fun connected(withLaneChar: Boolean): ShadowBluetoothGatt {
        // The last GATT is the newest, because a reconnect makes another one; the drop test
        // expects two.
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        val service = BluetoothGattService(DialLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Without this characteristic the app must reject the device, as the second test checks.
        if (withLaneChar) service.addCharacteristic(BluetoothGattCharacteristic(DialLink.LANE_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        gatt.addDiscoverableService(service)
        gatt.notifyConnection(device.address)
        return gatt
    }

    /**
     * One road frame after discovery must produce one 10-byte packet written to the lane
     * characteristic, with 1 in its first byte.
     */
    @Test fun scanConnectDiscoverThenEachFramesPacketIsWritten() {
        dialNearby()
        app = startApp()
        assertEquals("Connecting…", status)
        val gatt = connected(withLaneChar = true)
        idle()
        assertEquals("Dial connected", status)
        showCamera(road())
        val packet = gatt.latestWrittenBytes
        assertEquals(10, packet.size)
        assertEquals(1, packet[0].toInt())
        assertTrue(status.startsWith("Dial connected  ·  "))
    }

    /**
     * runOneTask runs a single task, so the short-lived rejection message can be read before the
     * next task replaces it with "Dial disconnected". After 1000 ms a new connectGatt to the same
     * device gives a second GATT.
     */
    @Test fun aDeviceWithoutTheLaneCharacteristicIsDroppedAndScanningResumes() {
        dialNearby()
        app = startApp()
        val gatt = connected(withLaneChar = false)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(status, status.startsWith("That isn't a") && status.endsWith("Dial"))
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals("Dial disconnected", status)
        assertTrue(gatt.isClosed)
        idle(1000)
        assertEquals("Connecting…", status)
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
    }

    /**
     * With no dialNearby, Bluetooth starts off. A retry within 3000 ms finds it on and starts
     * scanning. single() also proves that exactly one scan is registered when the failure is
     * injected.
     */
    @Test fun bluetoothOffAndFailedScansAreRetried() {
        app = startApp()
        assertEquals("Bluetooth is off", status)
        shadowOf(adapter).setEnabled(true)
        idle(3000)
        assertEquals("Looking for the dial…", status)
        scanner.scanCallbacks.single().onScanFailed(2)
        idle()
        assertEquals("Scan failed (2), retrying", status)
        idle(3000)
        assertEquals("Looking for the dial…", status)
    }

    /**
     * recreate rebuilds the activity as a rotation does. The GATT must survive it and still carry
     * frames. Only a real destroy closes it and unregisters every scan callback.
     */
    @Test fun theDialStaysConnectedAcrossRotationAndStopsOnARealExit() {
        dialNearby()
        app = startApp()
        val gatt = connected(withLaneChar = true)
        idle()
        app = app.recreate()
        idle()
        assertTrue(!gatt.isClosed)
        showCamera(road())
        assertTrue(status.startsWith("Dial connected  ·  "))
        app.pause().stop().destroy()
        assertTrue(gatt.isClosed)
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
