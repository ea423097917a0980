/*
 * Shared helpers for the Robolectric tests: a synthetic grayscale road, the app's Bluetooth
 * adapter, a Session reset, activity launch, and a camera feed. A test calls startApp first, so
 * nothing left in the process-wide Session by an earlier test leaks in. It then uses showCamera
 * and idle, both of which run the main looper and move its clock on.
 */
package industries.varo.lanelock

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import industries.varo.lanelock.core.LaneDetector
import industries.varo.lanelock.core.LaneTracker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * A grayscale road, [w]×[h]: dark asphalt and bright lane lines meeting near the top. The lane is
 * 400 px wide at the bottom, its centre [shift] px right of the picture's middle; [left] and
 * [right] choose the lines drawn.
 */
fun road(shift: Int = 0, left: Boolean = true, right: Boolean = true, w: Int = 640, h: Int = 480): ByteArray {
    // Every pixel starts as asphalt at level 60.
    val px = ByteArray(w * h) { 60 }
    // The lines meet at x = w/2 + shift, y = 0.3 h, which is 144 for a 480-row picture.
    val vx = w / 2.0 + shift; val vy = h * 0.3
    for (y in (vy.toInt() + 1) until h) {
        // t runs from just above 0 below the meeting point to 1 on the bottom row.
        val t = (y - vy) / (h - 1 - vy)
        for ((on, xb) in listOf(left to vx - 200, right to vx + 200)) {
            if (!on) continue
            // Worked example for w 640, shift 0, left line: vx = 320, base 120. Row 312 gives t =
            // 168 / 335 ≈ 0.501 and x = 320 − 200 × 0.501 ≈ 219.7 → 219, and row 479 gives x =
            // 120.
            val x = (vx + (xb - vx) * t).toInt()
            // Lines are 5 px wide at level 230, clipped at the picture's edges.
            for (d in -2..2) if (x + d in 0 until w) px[y * w + x + d] = 230.toByte()
        }
    }
    return px
}

/** The phone's Bluetooth adapter, as DialLink gets it. */
val bluetooth: BluetoothAdapter
    get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

/** Clears what the process-wide Session carried over from an earlier test. */
fun freshSession() {
    Session.detector.params = LaneDetector.Params()
    val fresh = LaneTracker()
    // Session.tracker is reset in place: reflection copies every field of a new LaneTracker into
    // it, private ones included.
    for (f in LaneTracker::class.java.declaredFields) { f.isAccessible = true; f.set(Session.tracker, f.get(fresh)) }
}

/** Starts MainActivity as the launcher does, with its permissions granted or not. */
fun startApp(grant: Boolean = true): ActivityController<MainActivity> {
    freshSession()
    // Granted before the activity is built, so its first checks already see them.
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    // setup runs create, start and resume, as a launch does.
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    return c
}

/**
 * With 0 ms it runs only the tasks due now. A longer time also advances the looper's clock, and
 * delayed tasks run as they come due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Shows the back camera one upright 640×480 picture, then lets 70 ms pass. */
fun showCamera(picture: ByteArray) {
    ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().showPicture(picture, 640, 480, 0)
    // 70 ms is more than the analyzer's 62 ms gap, so the next picture is not dropped.
    idle(70)
}
