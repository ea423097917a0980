/*
 * Turns each accepted camera frame into one UI result. Frames arriving within 62 ms of the last
 * accepted one are dropped; the rest are rotated into a reused buffer, passed through the detector
 * and then the tracker, and reported with a smoothed rate. The buffer, the last-accepted time and
 * the rate average are plain fields carried between calls with no synchronization. Only
 * laneWidthMm is volatile, so another thread can change it between frames.
 */
package industries.varo.lanelock

import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import industries.varo.lanelock.core.LaneDetector
import industries.varo.lanelock.core.LaneTracker
import java.nio.ByteBuffer

/**
 * CameraX analyzer: copies the Y (luma) plane into a buffer rotated upright, runs
 * LaneDetector, feeds LaneTracker, and emits a Frame for the UI.
 */
class LaneAnalyzer(
    val detector: LaneDetector,
    private val tracker: LaneTracker,
    private val onResult: (Frame) -> Unit,
) : ImageAnalysis.Analyzer {

    class Frame(
        val width: Int,
        val height: Int,
        val result: LaneDetector.Result,
        val state: LaneTracker.State,
        val packet: ByteArray,
        val fps: Float,
    )

    /**
     * Reallocated only when the upright frame size changes and passed straight to the detector, so
     * each new frame overwrites it.
     */
    private var buf = ByteArray(0)
    private var lastAt = 0L
    private var fpsEma = 0f

    /** Lane width handed to the detector and the tracker on every frame. */
    @Volatile var laneWidthMm: Int = 3658

    private val minIntervalMs = 62L // cap detection near ~16 Hz

    override fun analyze(image: ImageProxy) {
        image.use {
            val now = SystemClock.elapsedRealtime()
            // The early return still runs inside use, so a dropped image is closed and the camera
            // can deliver the next one.
            if (now - lastAt < minIntervalMs) return
            val dt = (now - lastAt).coerceAtLeast(1)
            // Each new rate is weighted by 0.1; e.g. at 20 fps with a 62 ms gap, 20*0.9 +
            // 16.13*0.1 = 19.61. The first accepted frame leaves it at 0 because there is no
            // earlier time.
            fpsEma = if (lastAt == 0L) 0f else fpsEma * 0.9f + (1000f / dt) * 0.1f
            lastAt = now

            val plane = it.planes[0]
            val rot = it.imageInfo.rotationDegrees
            val sw = it.width
            val sh = it.height
            val w: Int
            val h: Int
            if (rot == 90 || rot == 270) { w = sh; h = sw } else { w = sw; h = sh }

            val need = w * h
            if (buf.size != need) buf = ByteArray(need)
            copyUpright(plane, sw, sh, rot, w, h)

            detector.params.laneWidthMm = laneWidthMm
            val result = detector.process(buf, w, h)
            val state = tracker.update(result, laneWidthMm, now)
            val packet = tracker.packet(state)
            onResult(Frame(w, h, result, state, packet, fpsEma))
        }
    }

    /** Rotate the luma plane into an upright w×h byte buffer. */
    private fun copyUpright(plane: ImageProxy.PlaneProxy, sw: Int, sh: Int, rot: Int, w: Int, h: Int) {
        val pb: ByteBuffer = plane.buffer
        val rowStride = plane.rowStride
        val pixStride = plane.pixelStride
        // Absolute get(index) ignores position, but the bulk copy below reads from the current
        // position, so it is reset first.
        pb.rewind()
        if (rot == 0) {
            for (row in 0 until sh) {
                if (pixStride == 1) {
                    pb.position(row * rowStride)
                    pb.get(buf, row * w, sw)
                } else {
                    for (col in 0 until sw) buf[row * w + col] = pb.get(row * rowStride + col * pixStride)
                }
            }
        } else if (rot == 90) {
            for (row in 0 until sh) for (col in 0 until sw)
                // Source row r lands in output column sh-1-r and source column c in output row c;
                // e.g. with sh=480 the top-left source pixel goes to row 0, column 479.
                buf[col * w + (sh - 1 - row)] = pb.get(row * rowStride + col * pixStride)
        } else if (rot == 180) {
            for (row in 0 until sh) for (col in 0 until sw)
                buf[(sh - 1 - row) * w + (sw - 1 - col)] = pb.get(row * rowStride + col * pixStride)
        } else if (rot == 270) {
            for (row in 0 until sh) for (col in 0 until sw)
                buf[(sw - 1 - col) * w + row] = pb.get(row * rowStride + col * pixStride)
        }
    }
}
