package industries.varo.lanelock.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lane detector working on a grayscale frame.
 *
 * Pipeline per ROI scanline (bottom → top):
 *  1. Smooth the row, take its median brightness as a floor, find bright edge peaks.
 *  2. Match peaks to the previous frame's lines (or to the sides of centerX) as left/right points.
 *  3. Fit straight lines x(y) = a*y + b to the left & right points pooled over recent frames.
 *  4. Compute lane-center offset and confidence; fill a missing side from the averaged lane width.
 */
class LaneDetector(
    var params: Params = Params(),
) {
    data class Params(
        var roiTop: Float = 0.53f,
        var roiBottom: Float = 0.92f,
        var centerX: Float = 0.5f,          // reference x for the offset, as fraction of width
        var laneWidthMm: Int = 3658,        // 12 ft
        var minContrast: Int = 22,          // peak prominence in smoothed-gray levels
        var rowStep: Int = 3,               // evaluate every N-th ROI row
        var historyFrames: Int = 5,         // temporal pooling of candidate points
    )

    data class Line(val a: Double, val b: Double, val inliers: Int, val rowSpan: Int) {
        fun xAt(y: Double): Double = a * y + b
    }

    data class Result(
        val valid: Boolean,
        val leftSeen: Boolean,
        val rightSeen: Boolean,
        val offsetMm: Int,
        val laneWidthPx: Double,
        val confidence: Int,                // 0..100
        val left: Line?,
        val right: Line?,
        val laneCenterPx: Double,
        val evalY: Int,                     // y (full-frame pixel) used for offset readout
        val candidates: List<IntArray>,     // all detected peaks [x, y, side] (-1 left, 1 right, 0 none)
    )

    private var prevLeft: Line? = null
    private var prevRight: Line? = null
    private var widthPxEma: Double = 0.0
    private var lostFrames = 0

    // Candidate points of the recent frames, pooled for one RANSAC fit per side.
    private val histLeft = ArrayDeque<List<IntArray>>()
    private val histRight = ArrayDeque<List<IntArray>>()

    fun reset() {
        prevLeft = null; prevRight = null; widthPxEma = 0.0; lostFrames = 0
        histLeft.clear(); histRight.clear()
    }

    private fun pooled(hist: ArrayDeque<List<IntArray>>, now: List<IntArray>): List<IntArray> {
        hist.addLast(now)
        // A historyFrames value below 1 is treated as 1, so the current frame is always in the
        // pool.
        while (hist.size > params.historyFrames.coerceAtLeast(1)) hist.removeFirst()
        return hist.flatten()
    }

    fun process(gray: ByteArray, width: Int, height: Int, rowStride: Int = width): Result {
        val p = params
        // Needs roiTop + 4 <= height - 1, otherwise the second coerceIn throws.
        val roiTop = (p.roiTop * height).roundToInt().coerceIn(1, height - 2)
        val roiBot = (p.roiBottom * height).roundToInt().coerceIn(roiTop + 4, height - 1)
        val centerPx = p.centerX * width

        val candidates = ArrayList<IntArray>()
        val leftPts = ArrayList<IntArray>()
        val rightPts = ArrayList<IntArray>()

        val smoothed = IntArray(width)
        val hist = IntArray(256)

        // Sweep rows from the bottom of the ROI to the top. Each row's bright edge peaks are
        // matched to the previous frame's lines within a tolerance, or, without a previous
        // line, taken as the nearest peak on that side of centerX.
        var y = roiBot
        while (y >= roiTop) {
            val rowT = (y - roiTop).toDouble() / (roiBot - roiTop).coerceAtLeast(1)
            // ~0.4% of the larger dimension at the top of the ROI, ~2.2% at the bottom.
            val window = maxOf(2, (max(width, height) * (0.018 * rowT + 0.004)).roundToInt()) + 1
            val rb = y * rowStride
            // 3-tap [1 2 1] smoothing.
            for (x in 0 until width) {
                // Kotlin bytes are signed, so `and 0xff` maps them back to brightness 0..255.
                val a = gray[(if (x > 0) x - 1 else 0) + rb].toInt() and 0xff
                val b = gray[x + rb].toInt() and 0xff
                val c = gray[(if (x < width - 1) x + 1 else width - 1) + rb].toInt() and 0xff
                // The weights 1+2+1 sum to 4, so `ushr 2` keeps the result within 0..255, a valid
                // index into hist.
                smoothed[x] = (a + b + b + c) ushr 2
            }
            // Median row brightness as the "road floor"; peaks must exceed it by minContrast.
            hist.fill(0)
            for (x in 0 until width) hist[smoothed[x]]++
            var cum = 0; var floor = 255
            // Median of the smoothed row: the first level at which the running count reaches half
            // the width. With 640 pixels, that is the level where the count reaches 320. If no
            // level below 255 reaches it, the floor stays 255.
            for (v in 0 until 255) { cum += hist[v]; if (cum * 2 >= width) { floor = v; break } }
            val floorThr = floor + p.minContrast

            // Positive-contrast peaks: compare against the pixels `window` to the left and right,
            // require a clear contrast and a value above the road floor, keep the strongest of each run.
            val peaks = ArrayList<Int>()
            var bestX = -1; var bestC = 0; var lastStrong = -1
            var x = window
            while (x < width - window) {
                val s = smoothed[x]
                val contrast = minOf(s - smoothed[x - window], s - smoothed[x + window])
                if (contrast > p.minContrast && s > floorThr) {
                    if (contrast > bestC) { bestC = contrast; bestX = x }
                    lastStrong = x
                } else if (bestX >= 0 && x > lastStrong) {
                    peaks.add(bestX); bestX = -1; bestC = 0
                }
                x++
            }
            // Flushes a run that is still open at the right margin.
            if (bestX >= 0) peaks.add(bestX)

            // Previous frame's lines evaluated at this row.
            val predL = prevLeft?.xAt(y.toDouble())
            val predR = prevRight?.xAt(y.toDouble())
            // Match tolerance grows from 5% (top) to 15% (bottom) of the larger dimension.
            val tolNear = max(width, height) * (0.05 + 0.10 * rowT)
            // With a previous line, take the nearest peak within tolerance; otherwise the
            // nearest peak on that side of centerX. A peak claimed by both sides is kept once.
            var lx = if (predL != null) {
                peaks.filter { abs(it - predL) < tolNear }.minByOrNull { abs(it - predL) } ?: -1
            } else peaks.filter { it < centerPx }.maxOrNull() ?: -1
            var rx = if (predR != null) {
                peaks.filter { abs(it - predR) < tolNear }.minByOrNull { abs(it - predR) } ?: -1
            } else peaks.filter { it > centerPx }.minOrNull() ?: -1
            // When both sides pick the same peak, the side whose prediction is farther loses it.
            // Without both predictions, the right side gives it up.
            if (lx >= 0 && lx == rx) {
                if (predL != null && predR != null &&
                    abs(lx - predL) > abs(rx - predR)) lx = -1 else rx = -1
            }

            if (lx >= 0) leftPts.add(intArrayOf(lx, y))
            if (rx >= 0) rightPts.add(intArrayOf(rx, y))
            for (px in peaks) candidates.add(intArrayOf(px, y, if (px == lx) -1 else if (px == rx) 1 else 0))

            y -= p.rowStep
        }

        // --- RANSAC line fit on the points pooled over recent frames.
        val rows = ((roiBot - roiTop) / p.rowStep) + 1
        val inlierTol = maxOf(3.0, max(width, height) * 0.008)   // at least 3 px, 0.8% of the larger dimension
        val histLPts = pooled(histLeft, leftPts)
        val histRPts = pooled(histRight, rightPts)
        // At 1280x720 the ROI spans rows 382..662, so rows = 94, minInliers = 11 and minSpan = 70.
        val minInliers = maxOf(5, rows / 8)
        val minSpan = (roiBot - roiTop) / 4                      // a quarter of the ROI height
        var leftLine = Ransac.fit(histLPts, inlierTol, minInliers, minSpan)
        var rightLine = Ransac.fit(histRPts, inlierTol, minInliers, minSpan)
        // If both lines are too close at the bottom of the ROI or cross before its top,
        // keep only the side with more inliers.
        if (leftLine != null && rightLine != null) {
            val botW = rightLine.xAt(roiBot.toDouble()) - leftLine.xAt(roiBot.toDouble())
            val topW = rightLine.xAt(roiTop.toDouble()) - leftLine.xAt(roiTop.toDouble())
            if (botW < max(width, height) * 0.15 || topW < -2.0) {
                if (leftLine.inliers >= rightLine.inliers) rightLine = null else leftLine = null
            }
        }
        // Side identity: drop a left line with a clearly positive slope, a right line with a clearly negative one.
        if (leftLine != null && leftLine.a > 0.2) leftLine = null
        if (rightLine != null && rightLine.a < -0.2) rightLine = null

        // --- fill the ghost side from measured width ---
        var lx = leftLine?.xAt(roiBot.toDouble())
        var rx = rightLine?.xAt(roiBot.toDouble())
        if (lx != null && rx != null) {
            // The first two-sided frame seeds the average. Later frames move it 10% toward the
            // measured width.
            widthPxEma = if (widthPxEma <= 0) rx - lx else widthPxEma * 0.9 + (rx - lx) * 0.1
        } else if (widthPxEma > 0) {
            // A single side is mirrored by the averaged width. Before any two-sided frame, nothing
            // is filled.
            if (lx != null) rx = lx + widthPxEma else if (rx != null) lx = rx - widthPxEma
        }

        val valid = lx != null && rx != null && widthPxEma > 0
        val laneCenter = if (valid) (lx!! + rx!!) / 2.0 else Double.NaN
        val laneWidthPx = if (leftLine != null && rightLine != null)
            // The raw width of this frame is used when both lines exist, otherwise the average.
            rightLine.xAt(roiBot.toDouble()) - leftLine.xAt(roiBot.toDouble()) else widthPxEma

        // Positive when centerX lies right of the lane center. For example, centerPx 640, center
        // 600 and width 800 px give 40*3658/800 = 183 mm.
        val offsetMm = if (valid) {
            ((centerPx - laneCenter) * p.laneWidthMm / laneWidthPx).roundToInt()
        } else 0

        // Confidence: pooled inliers vs capacity of the pool, tempered for one-sided ghost lock.
        val poolMul = histLeft.size.coerceAtLeast(1)
        val both = leftLine != null && rightLine != null
        val confidence = when {
            // With 94 rows, 5 pooled frames and 470 inliers in total, this gives 40 + 470*60/940 =
            // 70.
            both -> min(100, 40 + (leftLine!!.inliers + rightLine!!.inliers) * 60 / maxOf(1, rows * 2 * poolMul))
            valid -> min(60, 20 + (leftLine?.inliers ?: rightLine?.inliers ?: 0) * 40 / maxOf(1, rows * poolMul))
            else -> 0
        }

        if (leftLine == null && rightLine == null) {
            lostFrames++
            if (lostFrames > 8) reset()
        } else {
            lostFrames = 0
            // A side not fitted this frame keeps its older prediction.
            leftLine?.let { prevLeft = it }; rightLine?.let { prevRight = it }
        }

        return Result(valid, leftLine != null, rightLine != null, offsetMm, laneWidthPx,
            confidence, leftLine, rightLine, laneCenter, roiBot, candidates)
    }
}
