/*
 * Draws a lane-keeping display on a canvas. update() stores the latest offset and drift and
 * invalidates; onDraw eases the displayed offset toward that target and paints six layers in
 * order: reticle, aim ring, steer arrows, text readout, lane tape and drift warning. Every size
 * comes from u, one hundredth of the shorter side, and a portrait flag swaps several proportions.
 * One stroke, fill and text Paint plus one Path and RectF are reused by every layer, so each layer
 * sets its own colour, width, alpha and path effect before it draws. Colour, lock state and arrow
 * count all come from comparing the eased offset with the millimetre thresholds in the companion
 * object.
 */
package industries.varo.lanelock

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * HUD drawn on Canvas with glow paints.
 *  - Reticle with lock brackets, plus an aim ring that slides with the lane offset (eases between frames)
 *  - Steer arrows when off-center
 *  - Big lane-offset readout + lane-position tape (center = zero)
 *  - Drift warning
 *  - All sized proportionally from the view's own measurements.
 */
class HudView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    /**
     * Displayed offset, eased each frame; positive values are labelled R (right of centre).
     */
    private var offsetMm = 0f
    /**
     * Latest offset from update(); onDraw moves offsetMm toward it.
     */
    private var targetMm = 0f
    private var driftMmS = 0
    var valid = false
        private set
    var useCm = false
        set(v) { field = v; invalidate() }
    /**
     * Setters for both options invalidate so a change shows on the next frame.
     */
    var solidBackground = true   // true = solid black; false = translucent
        set(v) { field = v; invalidate() }

    fun update(valid: Boolean, offsetMm: Int, driftMmS: Int) {
        // Jumps straight to the new value when lock is first gained, instead of gliding in from
        // the value that decayed while unlocked.
        if (valid && !this.valid) this.offsetMm = offsetMm.toFloat()  // snap in on lock
        this.valid = valid
        this.targetMm = offsetMm.toFloat()
        this.driftMmS = driftMmS
        invalidate()
    }

    /**
     * Bounds are inclusive: 150 mm is green, 151 amber, 400 amber, 401 red.
     */
    private fun colorFor(mm: Float): Int = when {
        !valid -> DIM
        abs(mm) <= GREEN_MM -> GREEN
        abs(mm) <= AMBER_MM -> AMBER
        else -> RED
    }

    // ---- paints ----
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER
    }
    private val dash = DashPathEffect(floatArrayOf(18f, 14f), 0f)
    private val path = Path()
    private val rect = RectF()

    /**
     * The shadow layer in the same colour gives the glow; a radius of 0 removes it.
     */
    private fun glow(p: Paint, color: Int, radius: Float) {
        p.color = color
        p.setShadowLayer(radius, 0f, 0f, color)
    }

    /** Offset magnitude in the current display unit. */
    private fun fmt(mm: Float): String =
        (abs(mm) / (if (useCm) 10f else 25.4f)).roundToInt().toString()

    override fun onDraw(c: Canvas) {
        // Ease toward the target so the aim ring glides between updates.
        if (valid) {
            // Closes 25% of the gap per frame: target 100 from 0 gives 25, 43.75, 57.8, and frames
            // stop being requested once within 2 mm, leaving that small gap until the next redraw.
            offsetMm += (targetMm - offsetMm) * 0.25f
            if (abs(targetMm - offsetMm) > 2f) postInvalidateOnAnimation()
        } else {
            // Decays toward zero by 15% per frame and always asks for another frame, so an
            // unlocked view redraws continuously, which also drives the blinking readout.
            offsetMm *= 0.85f
            postInvalidateOnAnimation()
        }

        // Solid black, or translucent.
        c.drawColor(if (solidBackground) 0xFF000000.toInt() else 0x55000000)

        val W = width.toFloat()
        val H = height.toFloat()
        // Portrait only when height exceeds width by more than 10%; a 1080×1150 view counts as
        // landscape.
        val portrait = H > W * 1.1f
        // For a 1080×2400 view u is 10.8 px, so every size below scales with the screen.
        val u = min(W, H) / 100f                     // proportional unit
        val cx = W / 2f
        val horizon = H * (if (portrait) 0.44f else 0.46f)

        // Uses the eased value, so brackets and the LOCK text appear only after the ring has
        // glided inside 150 mm.
        val lockOk = valid && abs(offsetMm) <= GREEN_MM
        val accent = colorFor(offsetMm)

        // =================================================================
        // 1) RETICLE — field circle + crosshair + lock brackets
        // =================================================================
        val rR = u * (if (portrait) 9f else 11f)           // field-circle radius
        // Clears any dash left from the previous frame before the circle is styled.
        stroke.pathEffect = null; glow(stroke, accent, u * 1.2f); stroke.strokeWidth = u * 0.9f
        if (!valid) stroke.pathEffect = dash
        c.drawCircle(cx, horizon, rR, stroke)
        stroke.pathEffect = null
        // crosshair ticks
        val tg = rR * 2.1f; val ti = rR * 1.25f
        c.drawLine(cx - tg, horizon, cx - ti, horizon, stroke); c.drawLine(cx + ti, horizon, cx + tg, horizon, stroke)
        // The vertical ticks differ: the top one reaches 1.9 radii out and the bottom one 1.6.
        c.drawLine(cx, horizon - rR * 1.9f, cx, horizon - ti, stroke); c.drawLine(cx, horizon + ti, cx, horizon + rR * 1.6f, stroke)
        // centre dot
        glow(fill, accent, u); c.drawCircle(cx, horizon, u * 0.9f, fill)
        // lock brackets at lock
        if (lockOk) {
            // Each bracket's corner sits 1.55 radii out on both axes, with two arms 0.45 radii
            // long running back toward the axes.
            val b = rR * 1.55f; val arm = rR * 0.45f
            stroke.strokeWidth = u * 1.1f
            // Each sign pair picks one quadrant, giving four corner brackets.
            for ((sx, sy) in listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)) {
                path.reset()
                path.moveTo(cx + sx * b, horizon + sy * (b - arm))
                path.lineTo(cx + sx * b, horizon + sy * b)
                path.lineTo(cx + sx * (b - arm), horizon + sy * b)
                c.drawPath(path, stroke)
            }
        }

        // =================================================================
        // 2) AIM RING — slides sideways with the lane offset
        // =================================================================
        val roadHalf = W * (if (portrait) 0.43f else 0.38f)
        if (valid) {
            // Clamped to full scale and negated, so a right offset moves the ring left: 350 mm
            // gives 0.5, placing the ring half of roadHalf left of centre.
            val aimX = cx - (offsetMm / RANGE_MM).coerceIn(-1f, 1f) * roadHalf
            val rr = u * (if (portrait) 3.6f else 4.2f)
            stroke.strokeWidth = u * 0.8f; glow(stroke, accent, u * 1.2f)
            c.drawCircle(aimX, horizon, rr, stroke)
            // open crosshair: arms outside the ring, pip above it
            val a = rr * (if (portrait) 2.0f else 2.6f)
            c.drawLine(aimX - a, horizon, aimX - rr, horizon, stroke)
            c.drawLine(aimX + rr, horizon, aimX + a, horizon, stroke)
            c.drawLine(aimX, horizon - rr, aimX, horizon - rr * 1.9f, stroke)
        }

        // =================================================================
        // 3) STEER ARROWS — only when off-center
        // =================================================================
        if (valid && !lockOk) {
            // Over 400 mm gives three arrows, over 275 gives two, and anything from 151 to 275
            // gives one.
            val n = when { abs(offsetMm) > AMBER_MM -> 3; abs(offsetMm) > 275f -> 2; else -> 1 }
            val dir = if (offsetMm > 0f) -1f else 1f             // point left when right of center
            val ay = horizon + rR * 2.25f
            val gap = u * 3.6f
            val step = dir * u
            // Centres the row: with three arrows pointing left (dir -1), bases fall at cx+4.8u,
            // cx+1.2u and cx-2.4u, and the tips reach 2.4u further left, so the row spans cx+4.8u
            // to cx-4.8u.
            val startX = cx - (n - 1) * dir * gap / 2f - step * 1.2f
            stroke.strokeWidth = u * 1.1f; glow(stroke, accent, u)
            for (i in 0 until n) {
                val ax = startX + i * dir * gap
                val ah = u * 2.6f
                // Each chevron runs from the top base point to a tip 2.4 units along dir and back
                // to the bottom base point.
                path.reset(); path.moveTo(ax, ay - ah); path.lineTo(ax + step * 2.4f, ay); path.lineTo(ax, ay + ah)
                c.drawPath(path, stroke)
            }
        }

        // =================================================================
        // 4) BIG LANE-OFFSET READOUT (top strip, center = zero)
        // =================================================================
        text.textSize = u * (if (portrait) 16f else 11f); glow(text, accent, u * 1.5f)
        val readY = H * (if (portrait) 0.20f else 0.17f)
        val readout = when {
            // Flips every 500 ms, relying on the continuous redraws requested while unlocked.
            !valid -> if ((System.currentTimeMillis() / 500) % 2L == 0L) "NO LOCK" else ""
            lockOk -> "LOCK"
            else -> {
                // Zero never reaches this branch because it counts as a lock, so the side is
                // always R for positive and L for negative.
                val side = if (offsetMm > 0) "R" else "L"
                "$side ${fmt(offsetMm)}"
            }
        }
        c.drawText(readout, cx, readY, text)
        text.textSize = u * (if (portrait) 4.6f else 3.6f)
        val sub = when {
            !valid -> "LANE  ---"
            lockOk -> "CENTER  ${fmt(offsetMm)} ${if (useCm) "CM" else "IN"}"
            else -> "${if (useCm) "CM" else "INCHES"} ${if (offsetMm > 0) "RIGHT" else "LEFT"} OF CENTER"
        }
        c.drawText(sub, cx, readY + u * (if (portrait) 8f else 6f), text)

        // =================================================================
        // 5) LANE-POSITION TAPE (inches or centimeters, center = zero)
        // =================================================================
        val tapeY = H * (if (portrait) 0.70f else 0.84f)
        val tapeHalf = W * (if (portrait) 0.42f else 0.36f)
        val rangeMm = RANGE_MM.toFloat()                 // ±700 mm of scale
        val unitMm = if (useCm) 10f else 25.4f           // 1 cm or 1 in
        val minor = if (useCm) 5 else 2                  // every 5 cm, or every 2 in
        // Inches are labelled every 12 (portrait) or 6; centimetres every 20.
        val major = if (useCm) 20 else (if (portrait) 12 else 6)
        // Pixels per millimetre, shared by ticks, safe band and caret.
        val unitPx = tapeHalf / rangeMm
        val tc = if (valid) GREEN else DIM
        glow(stroke, tc, u * 0.6f); glow(text, tc, u * 0.6f); stroke.strokeWidth = u * 0.45f
        text.textSize = u * (if (portrait) 4.2f else 3.2f)
        c.drawLine(cx - tapeHalf, tapeY, cx + tapeHalf, tapeY, stroke)
        // Inches: 700/25.4 truncates to 27; centimetres: 70.
        val maxUnits = (rangeMm / unitMm).toInt()
        // Adds the remainder modulo the minor step on the left side: inches give far = 28 and the
        // loop runs from -28 to 27; centimetres give -70 to 70.
        val far = maxUnits + maxUnits % minor
        var k = -far
        while (k <= maxUnits) {
            // Kotlin's % keeps the sign of k, so negative multiples still give 0 and get ticks.
            if (k % minor == 0) {
                val tx = cx + k * unitMm * unitPx
                val isMajor = k % major == 0
                val tickH = u * (if (isMajor) 3.2f else 1.8f)
                c.drawLine(tx, tapeY, tx, tapeY - tickH, stroke)
                // Labels show magnitudes only; the L and R end labels give the side.
                if (isMajor) c.drawText(if (k == 0) "0" else abs(k).toString(), tx, tapeY + u * 4.4f, text)
            }
            k++
        }
        // L/R end labels
        text.textSize = u * 2.8f
        c.drawText("L", cx - tapeHalf - u * 3f, tapeY + u, text)
        c.drawText("R", cx + tapeHalf + u * 3f, tapeY + u, text)
        // green safe band + position caret
        glow(stroke, GREEN, 0f); stroke.strokeWidth = u * 0.7f
        // The rect only supplies the band's ends at ±150 mm and its vertical centre, 4.2u above
        // the tape.
        rect.set(cx - GREEN_MM * unitPx, tapeY - u * 4.6f, cx + GREEN_MM * unitPx, tapeY - u * 3.8f)
        // Alpha is set after glow() because setting the colour resets it, and it is restored since
        // the stroke is reused.
        stroke.alpha = 120; c.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), stroke); stroke.alpha = 255
        if (valid) {
            // Unlike the aim ring, the caret moves the same way as the offset: right offsets place
            // it right of centre, clamped to the tape ends.
            val caret = cx + offsetMm.coerceIn(-rangeMm, rangeMm) * unitPx
            glow(fill, accent, u)
            path.reset(); path.moveTo(caret, tapeY - u * 0.6f)
            path.lineTo(caret - u * 2.2f, tapeY - u * 4.4f); path.lineTo(caret + u * 2.2f, tapeY - u * 4.4f)
            path.close(); c.drawPath(path, fill)
        }

        // =================================================================
        // 6) DRIFT warning (only while drifting)
        // =================================================================
        if (valid && abs(driftMmS) > 150) {
            text.textSize = u * 3.4f; glow(text, AMBER, u)
            val arrow = if (driftMmS > 0) "DRIFT ▶" else "◀ DRIFT"
            c.drawText(arrow, cx, tapeY + u * 10f, text)
        }
    }

    companion object {
        /**
         * ARGB colours; DIM is used for the unlocked state.
         */
        const val GREEN = 0xFF39FF6A.toInt()
        const val AMBER = 0xFFFFB020.toInt()
        const val RED   = 0xFFFF3B3B.toInt()
        const val DIM   = 0xFF2E6B3E.toInt()
        /**
         * Millimetre thresholds: green up to 150, amber up to 400, and 700 as the full scale of
         * the aim ring and tape.
         */
        const val GREEN_MM = 150
        const val AMBER_MM = 400
        const val RANGE_MM = 700
    }
}
