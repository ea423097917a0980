/*
 * Smooths per-frame lane offsets from LaneDetector results into a held State and encodes that
 * state as a 10-byte packet. update is called once per frame with the current time, and it keeps
 * the filtered offset, drift and timestamps between calls. packet reads the latest state by
 * default and advances its own sequence counter on every call.
 */
package industries.varo.lanelock.core

import kotlin.math.abs
import kotlin.math.roundToInt

/** Temporal smoothing + the packet encoder. */
class LaneTracker(private val alpha: Double = 0.35, private val holdMs: Long = 500) {
    data class State(val valid: Boolean, val leftSeen: Boolean, val rightSeen: Boolean,
                     val offsetMm: Int, val laneWidthMm: Int, val confidence: Int, val driftMmS: Int)

    private var seq = 0
    /**
     * NaN marks a filter with no history, so the next valid result seeds it directly.
     */
    private var smooth = Double.NaN
    private var drift = 0.0
    private var lastValidAt = Long.MIN_VALUE
    private var lastAt = Long.MIN_VALUE
    private var last = State(false, false, false, 0, 0, 0, 0)

    fun update(r: LaneDetector.Result, laneWidthMm: Int, nowMs: Long): State {
        if (r.valid) {
            // A jump larger than 35% of the lane width restarts the filter.
            val tooFar = !smooth.isNaN() && abs(r.offsetMm - smooth) > laneWidthMm * 0.35
            if (smooth.isNaN() || tooFar) {
                smooth = r.offsetMm.toDouble()
                drift = 0.0
            } else {
                val prev = smooth
                // Example: smooth 100, a reading of 200 and alpha 0.35 give 135; 50 ms later that
                // is 700 mm/s, which moves a zero drift to 140.
                smooth = (1 - alpha) * smooth + alpha * r.offsetMm
                // Clamped to 1 ms so frames with equal timestamps cannot divide by zero.
                val dtS = (nowMs - lastAt).coerceAtLeast(1) / 1000.0
                val inst = (smooth - prev) / dtS
                drift = 0.8 * drift + 0.2 * inst   // velocity smoothing (EMA)
            }
            lastValidAt = nowMs
            lastAt = nowMs
            last = State(true, r.leftSeen, r.rightSeen, smooth.roundToInt(),
                         laneWidthMm, r.confidence, drift.roundToInt())
        } else if (nowMs - holdMs > lastValidAt) {
            // Invalid frames within holdMs of the last valid one return the previous state
            // unchanged; with a valid frame at 1000 and holdMs 500, the state holds through 1500
            // and resets from 1501.
            smooth = Double.NaN; drift = 0.0
            last = State(false, r.leftSeen, r.rightSeen, 0, laneWidthMm, 0, 0)
        }
        return last
    }

    /** Build the 10-byte packet: version, flags, offset, lane width, confidence, sequence, drift. */
    fun packet(s: State = last): ByteArray {
        val b = ByteArray(10)
        b[0] = 1
        var f = 0
        // Flag bits: 1 valid, 2 left seen, 4 right seen.
        if (s.valid) f = f or 1
        if (s.leftSeen) f = f or 2
        if (s.rightSeen) f = f or 4
        b[1] = f.toByte()
        putI16(b, 2, s.offsetMm.coerceAtMost(Short.MAX_VALUE.toInt()))
        putI16(b, 4, s.laneWidthMm.coerceIn(0, 65535))
        b[6] = s.confidence.coerceIn(0, 100).toByte()
        // Wraps to 0 after 255.
        b[7] = (seq++ and 0xFF).toByte()
        putI16(b, 8, s.driftMmS.coerceAtMost(Short.MAX_VALUE.toInt()))
        return b
    }

    private fun putI16(b: ByteArray, at: Int, v: Int) {
        val c = v.coerceIn(Short.MIN_VALUE.toInt(), 0xFFFF)
        // Little-endian: the low byte goes first.
        b[at] = (c and 0xFF).toByte(); b[at + 1] = ((c shr 8) and 0xFF).toByte()
    }
}
