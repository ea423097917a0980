/*
 * Tests LaneTracker's smoothing, its hold when the lane is lost, and its packet encoding, using
 * hand-built LaneDetector.Result values. update takes a result, the lane width in mm and a time in
 * ms. A tracker object is stateful, so the order of calls in each test matters.
 */
package industries.varo.lanelock.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LaneTrackerTest {
    /**
     * Only the validity, the left flag and the offset vary. An invalid result also clears the
     * right flag.
     */
    private fun seen(offsetMm: Int, valid: Boolean = true, left: Boolean = true) = LaneDetector.Result(
        valid, left, valid, offsetMm, 400.0, 80, null, null, 320.0, 440, emptyList())

    @Test fun offsetsAreSmoothedAndAJumpRestartsTheFilter() {
        val t = LaneTracker()
        assertEquals(100, t.update(seen(100), 3658, 0).offsetMm)
        t.update(seen(0, valid = false), 3658, 50)   // held: leaves the drift's interval alone
        val s = t.update(seen(200), 3658, 100)
        // 135 is 35 % of the way from 100 to 200.
        assertEquals(135, s.offsetMm)
        assertEquals(70, s.driftMmS)   // 0.2 * 35 mm / 0.1 s
        // A 1300 mm jump restarts the filter: the raw offset is taken and the drift is zeroed.
        val jump = t.update(seen(1500), 3658, 200)
        assertEquals(1500, jump.offsetMm)
        assertEquals(0, jump.driftMmS)
    }

    @Test fun aLostLaneIsHeldForHalfASecondOnly() {
        val t = LaneTracker()
        // Before any valid reading, an invalid result passes its left flag through and reports the
        // given lane width.
        val before = t.update(seen(0, valid = false), 3658, 1000)
        assertTrue(!before.valid && before.leftSeen && before.laneWidthMm == 3658)
        t.update(seen(300), 3658, 2000)
        // Exactly 500 ms after the last valid reading the offset is still held. At 501 ms it is
        // lost and the offset falls to 0.
        val held = t.update(seen(0, valid = false), 3658, 2500)
        assertTrue(held.valid && held.offsetMm == 300)
        val lost = t.update(seen(0, valid = false, left = false), 3658, 2501)
        assertFalse(lost.valid || lost.leftSeen)
        assertEquals(0, lost.offsetMm)
    }

    @Test fun packetIsTenLittleEndianBytesWithAWrappingSequence() {
        val t = LaneTracker()
        val s = LaneTracker.State(true, true, false, -300, 3658, 120, 1234)
        // Little-endian 16-bit fields: −300 is 0xFED4 → D4 FE, 3658 is 0x0E4A → 4A 0E, and 1234 is
        // 0x04D2 → D2 04. The sequence byte starts at 0.
        assertArrayEquals(byteArrayOf(1, 3, 0xD4.toByte(), 0xFE.toByte(), 0x4A, 0x0E, 100, 0, 0xD2.toByte(), 0x04),
            t.packet(s))
        // The first call gave 0 and these give 1..254, so the next is 255 and the one after wraps
        // to 0.
        repeat(254) { t.packet(s) }
        assertEquals(255, t.packet(s)[7].toInt() and 0xFF)
        assertEquals(0, t.packet(LaneTracker.State(false, false, false, 0, 0, 0, 0))[7].toInt())
    }
}
