/*
 * Feeds LaneAnalyzer hand-made ImageProxy images and collects what it emits through its callback,
 * counting close() calls. Each image is one upright road laid out as a sensor at 0, 90 or 270
 * degrees would deliver it, optionally with 2 bytes per pixel. The tests check that rotation and
 * pixel stride are undone before detection, and that frames arriving too soon are skipped but
 * still closed.
 */
package industries.varo.lanelock

import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import industries.varo.lanelock.core.LaneDetector
import industries.varo.lanelock.core.LaneTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class LaneAnalyzerTest {
    private val frames = mutableListOf<LaneAnalyzer.Frame>()
    private var closed = 0

    /**
     * The lambda is the analyzer's output; every emitted frame lands in frames.
     */
    private fun analyzer() = LaneAnalyzer(LaneDetector(), LaneTracker()) { frames += it }

    /** The upright 640×480 [up] as a camera at [rot] degrees delivers it, [stride] bytes a pixel. */
    private fun sensor(up: ByteArray, rot: Int, stride: Int = 1): ImageProxy {
        // At 90 or 270 degrees the sensor buffer is 480 wide and 640 high.
        val (sw, sh) = if (rot == 90 || rot == 270) 480 to 640 else 640 to 480
        val px = ByteArray(sw * sh * stride)
        // Only the first byte of each pixel is written. With stride 2 the other byte stays 0, so
        // the analyzer must step over it.
        for (row in 0 until sh) for (col in 0 until sw) px[(row * sw + col) * stride] = when (rot) {
            // Sensor (row, col) takes upright row col, column 639 − row. For example, sensor (0,
            // 0) is upright (0, 639).
            90 -> up[col * 640 + (sh - 1 - row)]
            // Sensor (row, col) takes upright row 479 − col, column row. For example, sensor (0,
            // 0) is upright (479, 0).
            270 -> up[(sw - 1 - col) * 640 + row]
            else -> up[row * 640 + col]
        }
        return object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(px)
                // Rows carry no padding past width × stride bytes.
                override val rowStride = sw * stride
                override val pixelStride = stride
            })
            override val imageInfo = object : ImageInfo { override val rotationDegrees = rot }
            override val width = sw
            override val height = sh
            override fun close() { closed++ }
        }
    }

    @Test fun sidewaysPicturesAreTurnedUpright() {
        val up = road(shift = -40, right = false)
        // Each case gets a fresh analyzer and three frames 70 ms apart, so each reaches a lock.
        // frames.last() is then the unrotated stride-2 run.
        for ((rot, stride) in listOf(0 to 1, 90 to 1, 270 to 1, 0 to 2)) {
            val a = analyzer()
            repeat(3) { a.analyze(sensor(up, rot, stride)); idle(70) }
        }
        val upright = frames.last().result
        for (f in frames.chunked(3).map { it.last() }) {
            assertEquals(640 to 480, f.width to f.height)
            // The same left-line intercept to 1e-9 means the detector saw identical upright pixels
            // in every case.
            assertEquals(upright.left!!.b, f.result.left!!.b, 1e-9)
        }
    }

    /**
     * The calls come at 0, 61 and 62 ms. The 61 ms frame is dropped, and the 62 ms frame is kept
     * because it is 62 ms after the last kept frame, not after the dropped one. That makes 2
     * frames, with all 3 images closed.
     */
    @Test fun framesCloserThan62msAreDroppedButClosed() {
        val a = analyzer()
        val up = road()
        a.analyze(sensor(up, 0)); idle(61)
        a.analyze(sensor(up, 0)); idle(1)
        a.analyze(sensor(up, 0))
        assertEquals(2, frames.size)
        assertEquals(3, closed)
    }
}
