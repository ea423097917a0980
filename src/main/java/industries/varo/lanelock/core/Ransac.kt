/*
 * Fits x = slope·y + intercept to [x, y] points by sampling random point pairs and keeping the
 * candidate with the most points within tol horizontally. It then refits x on y by least squares
 * over those inliers. The fixed seed makes the result repeatable for the same input.
 */
package industries.varo.lanelock.core

import kotlin.math.abs
import kotlin.random.Random

/** Robust line fit in (y -> x) form: x = slope * y + intercept. */
object Ransac {
    fun fit(pts: List<IntArray>, tol: Double, minInliers: Int, minSpan: Int, iterations: Int = 60): LaneDetector.Line? {
        if (pts.size < minInliers) return null
        val rng = Random(1234)
        var bestCount = 0; var bestA = 0.0; var bestB = 0.0

        repeat(iterations) {
            val p = pts[rng.nextInt(pts.size)]; val q = pts[rng.nextInt(pts.size)]
            // Pairs on one row cannot define x as a function of y, and this includes a point drawn
            // twice, so they are skipped.
            val dy = q[1] - p[1]; if (dy == 0) return@repeat
            val slope = (q[0] - p[0]).toDouble() / dy
            val intercept = p[0] - slope * p[1]

            var count = 0
            for (pt in pts) if (abs(pt[1] * slope + intercept - pt[0]) <= tol) count++
            if (count > bestCount) { bestCount = count; bestA = slope; bestB = intercept }
        }
        if (bestCount < minInliers) return null

        // Least-squares refit over the inliers.
        var n = 0; var sy = 0.0; var sx = 0.0; var sxy = 0.0; var syy = 0.0
        var minY = Int.MAX_VALUE; var maxY = Int.MIN_VALUE
        for (pt in pts) {
            if (abs(pt[1] * bestA + bestB - pt[0]) > tol) continue
            val y = pt[1].toDouble(); val x = pt[0].toDouble()
            n++; sy += y; sx += x; syy += y * y; sxy += x * y
            if (pt[1] < minY) minY = pt[1]; if (pt[1] > maxY) maxY = pt[1]
        }
        if (maxY - minY < minSpan) return null           // inliers span too few rows
        val denom = n * syy - sy * sy
        // Zero only when every inlier shares one y, which leaves the regression without a slope.
        if (abs(denom) < 1e-9) return null
        val slope = (n * sxy - sy * sx) / denom
        val intercept = (sx - slope * sy) / n
        // The result carries the inlier count and the row span they cover.
        return LaneDetector.Line(slope, intercept, n, maxY - minY)
    }
}
