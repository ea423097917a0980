/*
 * Unit tests for LaneDetector and Ransac on pictures from road(). see feeds the same picture
 * several times and keeps only the last result, because the detector builds up state over frames:
 * its line pool, averaged lane width and lost-frame count.
 */
package industries.varo.lanelock.core

import industries.varo.lanelock.road
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaneDetectorTest {
    private fun LaneDetector.see(picture: ByteArray, times: Int = 1) =
        (1..times).map { process(picture, 640, 480) }.last()

    @Test fun offsetIsPositiveRightOfTheLaneCentreInMillimetres() {
        // The lane is 356 px wide at the ROI's bottom row: 28 px is 28 * 3658 / 356 = 288 mm.
        for ((shift, mm) in listOf(-28 to 288, 28 to -288)) {
            val r = LaneDetector().see(road(shift), 3)
            assertTrue(r.valid && r.leftSeen && r.rightSeen)
            assertEquals(mm.toDouble(), r.offsetMm.toDouble(), 25.0)
            assertEquals(356.0, r.laneWidthPx, 10.0)
            assertTrue(r.confidence in 41..100)
        }
    }

    /**
     * One line alone never gives a valid lane. After three full frames the lane width is known, so
     * one line yields a lane centre near 320 with lower confidence.
     */
    @Test fun aMissingSideIsFilledFromTheAveragedWidthOnceBothWereSeen() {
        val unseen = LaneDetector().see(road(left = true, right = false), 6)
        assertFalse(unseen.valid)

        val d = LaneDetector()
        d.see(road(), 3)
        val r = d.see(road(right = false), 6)
        assertTrue(r.valid && r.leftSeen && !r.rightSeen)
        assertEquals(320.0, r.laneCenterPx, 5.0)
        assertTrue(r.confidence in 20..60)
    }

    @Test fun theLaneIsForgottenAfterMoreThanEightLostFrames() {
        // The pool keeps a line for 5 frames; then 8 frames without one are tolerated.
        fun afterBlanks(n: Int): LaneDetector.Result {
            val d = LaneDetector()
            d.see(road(), 3)
            d.see(road(left = false, right = false), n)
            return d.see(road(right = false))
        }
        assertTrue(afterBlanks(4 + 8).valid)
        assertFalse(afterBlanks(4 + 9).valid)
    }

    /**
     * Points are (x, y) with rows 200..278, so x against y has slope −1/2 and the rows span 78.
     * The two outliers are left out of the 40 inliers. With the same line, 9 points fail a limit
     * of 10, and 20 points, spanning only 38 rows, fail a limit of 40.
     */
    @Test fun ransacNeedsEnoughInliersOverEnoughRows() {
        val line = (0 until 40).map { intArrayOf(300 - it, 200 + 2 * it) }
        val fit = Ransac.fit(line + listOf(intArrayOf(10, 210), intArrayOf(600, 250)), 3.0, 10, 40)!!
        assertEquals(-0.5, fit.a, 1e-6)
        assertEquals(40, fit.inliers)
        assertEquals(78, fit.rowSpan)
        assertNull(Ransac.fit(line.take(9), 3.0, 10, 10))
        assertNull(Ransac.fit(line.take(20), 3.0, 10, 40))
    }
}
