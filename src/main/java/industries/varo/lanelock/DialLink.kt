/*
 * Acts as a Bluetooth LE central that keeps one GATT link open to a device advertising SERVICE and
 * writes packets to its LANE_CHAR characteristic. start() begins a scan filtered on the service
 * UUID; the first result stops the scan and opens a GATT connection, and the GATT callback then
 * requests high priority and discovers services. Only when the characteristic is found does ready
 * become true, which is what lets send() write. On disconnect the callback clears that state and
 * posts a rescan, so the link keeps retrying until stop() clears running. GATT callbacks hand
 * their state messages to onState through the main-looper handler.
 */
package industries.varo.lanelock

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.util.UUID

/**
 * BLE central that finds the LaneLock Dial and writes lane-offset packets to its
 * lane-data characteristic (GATT server). Scans by service UUID, auto-reconnects,
 * drops the connection on anything that isn't a real LaneLock Dial.
 */
class DialLink(context: Context, private val onState: (String) -> Unit) {

    companion object {
        val SERVICE: UUID = UUID.fromString("3793e3d1-1273-41e5-8c09-1eba3d076f28")
        val LANE_CHAR: UUID = UUID.fromString("3793e3d2-1273-41e5-8c09-1eba3d076f28")
    }

    private val app = context.applicationContext
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var gatt: BluetoothGatt? = null
    private var laneChar: BluetoothGattCharacteristic? = null
    /**
     * Volatile because GATT callbacks set it, while send() and isConnected read it from the
     * caller's thread.
     */
    @Volatile private var ready = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * Delayed scan() retries check this flag, so once stop() clears it any queued retry returns
     * without scanning.
     */
    private var running = false
    private var scanning = false

    val isConnected: Boolean get() = ready

    /**
     * A second call while already running does nothing, so only one scan and retry chain exists.
     */
    fun start() {
        if (running) return
        running = true
        scan()
    }

    fun stop() {
        running = false
        stopScan()
        gatt?.close()
        gatt = null
        ready = false
    }

    /** Write a lane packet. No-op if no Dial is connected/ready. */
    fun send(packet: ByteArray) {
        // Returns silently unless a handle, the characteristic and the ready flag are all present.
        val g = gatt ?: return
        val ch = laneChar ?: return
        if (!ready) return
        // API 33 takes the value as an argument; older versions need the write type and value set
        // on the characteristic object before writing.
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeCharacteristic(ch, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        } else {
            @Suppress("DEPRECATION")
            run {
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ch.value = packet
                g.writeCharacteristic(ch)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun scan() {
        if (!running || scanning) return
        val a = adapter
        // No adapter or Bluetooth disabled: report it and try again in 3 s, leaving scanning false
        // so the retry can proceed.
        if (a == null || !a.isEnabled) { onState("Bluetooth is off"); main.postDelayed({ scan() }, 3000); return }
        val scanner = a.bluetoothLeScanner ?: return
        // Set before startScan so a repeated scan() cannot register scanCb a second time.
        scanning = true
        onState("Looking for the dial…")
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCb)
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        if (!scanning) return
        scanning = false
        adapter?.bluetoothLeScanner?.stopScan(scanCb)
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The first matching advertisement ends the scan and is connected to directly.
            stopScan()
            connect(result.device)
        }
        override fun onScanFailed(errorCode: Int) {
            // Cleared here because the scan is not running, otherwise the delayed scan() would
            // return early on the scanning check.
            scanning = false
            onState("Scan failed ($errorCode), retrying")
            main.postDelayed({ scan() }, 3000)
        }
    }

    @SuppressLint("MissingPermission")
    private fun connect(device: BluetoothDevice) {
        onState("Connecting…")
        // Closes any earlier handle first so only one connection is held.
        gatt?.close()
        gatt = device.connectGatt(app, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    private val gattCb = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // High priority shortens the connection interval, so lane writes reach the
                    // device sooner.
                    g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Cleared before closing so send() stops writing to the dead link at once.
                    ready = false; laneChar = null
                    g.close()
                    // Only clears the field if it still holds this handle, so a newer connection
                    // made by connect() is not thrown away.
                    if (gatt === g) gatt = null
                    main.post {
                        onState("Dial disconnected")
                        // The rescan after 1 s still honours running, so it does nothing after
                        // stop().
                        main.postDelayed({ scan() }, 1000)
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Null when either the service or the characteristic is absent; that null alone
            // decides whether the link is usable.
            laneChar = g.getService(SERVICE)?.getCharacteristic(LANE_CHAR)
            ready = laneChar != null
            main.post { onState(if (ready) "Dial connected" else "That isn't a LaneLock Dial") }
            // Disconnecting leads to the STATE_DISCONNECTED branch, which closes the handle and
            // schedules a new scan.
            if (!ready) g.disconnect()  // wrong device matched the filter — drop it
        }
    }
}
