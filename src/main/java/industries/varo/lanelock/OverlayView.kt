/*
 * Draws analyzer results over the preview and lets the user move the ROI. Image coordinates from
 * the latest Frame map to view pixels through one uniform scale plus letterbox offsets (scale, ox,
 * oy, vx, vy), and a 640x480 image is assumed until a frame arrives. Setting frame or editing
 * triggers a redraw. Touches are consumed only while editing: a press picks the nearer ROI edge,
 * each move adjusts that edge and reports both fractions through onRoiChanged, and a release ends
 * the drag.
 */
package industries.varo.lanelock

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import industries.varo.lanelock.core.LaneDetector
import kotlin.math.abs

/**
 * Draws the ROI band, a center guide and the detected lane lines over the camera preview.
 * While `editing` is true, the ROI edges are highlighted and can be dragged.
 */
class OverlayView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    // ROI as fractions of the image height (used by draw() + tap-routing + callback).
    var roiTop = 0.53f  // y fraction
    var roiBottom = 0.92f
    var editing = false
        set(v) { field = v; invalidate() }

    var onRoiChanged: ((Float, Float) -> Unit)? = null

    var centerX = 0.5f // x fraction
    var frame: LaneAnalyzer.Frame? = null
        set(v) { field = v; invalidate() }

    private val roiPaint = Paint().apply { color = 0x66F2A93B; style = Paint.Style.STROKE; strokeWidth = 4f }
    private val roiEditPaint = Paint().apply { color = 0xFFF2A93B.toInt(); style = Paint.Style.STROKE; strokeWidth = 8f }
    private val linePaint = Paint().apply { color = 0xFF4ADE80.toInt(); strokeWidth = 10f; strokeCap = Paint.Cap.ROUND }
    private val ghostPaint = Paint().apply { color = 0x664ADE80; strokeWidth = 6f; strokeCap = Paint.Cap.ROUND }
    private val centerPaint = Paint().apply {
        color = 0xCCF4EBDD.toInt(); strokeWidth = 4f
        pathEffect = DashPathEffect(floatArrayOf(24f, 16f), 0f)
    }
    private val lanePaint = Paint().apply { color = 0xFFF2A93B.toInt(); strokeWidth = 6f }
    private val dotPaint = Paint()

    // Image (analyzed) frame dims & the scale used to fit it into the view.
    private val imgW: Int get() = frame?.width ?: 640
    private val imgH: Int get() = frame?.height ?: 480

    private fun scale(): Float {
        // Fit the whole image inside the view, centered.
        val vw = width.toFloat(); val vh = height.toFloat()
        // The smaller ratio fits the whole image; e.g. a 1080x1920 view and a 480x640 image give
        // min(2.25, 3.0) = 2.25, so ox is 0 and oy is (1920-1440)/2 = 240.
        return minOf(vw / imgW, vh / imgH)
    }
    private fun ox() = (width - imgW * scale()) / 2f
    private fun oy() = (height - imgH * scale()) / 2f
    private fun vx(ix: Double) = (ox() + ix * scale()).toFloat()
    private fun vy(iy: Double) = (oy() + iy * scale()).toFloat()

    override fun onDraw(c: Canvas) {
        val s = scale()
        val left = ox(); val right = ox() + imgW * s
        val yTop = vy(roiTop.toDouble() * imgH); val yBot = vy(roiBottom.toDouble() * imgH)
        c.drawLine(left, yTop, right, yTop, if (editing) roiEditPaint else roiPaint)
        c.drawLine(left, yBot, right, yBot, if (editing) roiEditPaint else roiPaint)
        // Center guide line: straight down through the ROI.
        val cx = vx(centerX.toDouble() * imgW)
        c.drawLine(cx, yTop, cx, yBot, centerPaint)

        val f = frame ?: return
        val r = f.result
        // Candidate scatter, shown while editing.
        if (editing) for (p in r.candidates) {
            // The third value picks the colour: -1 or 1 is drawn cyan and anything else
            // translucent white.
            dotPaint.color = if (p[2] == -1 || p[2] == 1) 0xFF00FFFF.toInt() else 0x88FFFFFF.toInt()
            c.drawCircle(vx(p[0].toDouble()), vy(p[1].toDouble()), 3f, dotPaint)
        }
        val pyTop = roiTop.toDouble() * imgH; val pyBot = roiBottom.toDouble() * imgH
        r.left?.let { c.drawLine(vx(it.xAt(pyTop)), vy(pyTop), vx(it.xAt(pyBot)), vy(pyBot), linePaint) }
        r.right?.let { c.drawLine(vx(it.xAt(pyTop)), vy(pyTop), vx(it.xAt(pyBot)), vy(pyBot), linePaint) }
        // Lane-center tick at ROI bottom when valid; a ghost line when no lane line was found.
        if (r.valid && !r.laneCenterPx.isNaN()) {
            val tx = vx(r.laneCenterPx)
            c.drawLine(tx, yBot - 40f, tx, yBot + 10f, lanePaint)
        } else if (r.left == null && r.right == null) {
            c.drawLine(left, yBot, right, yBot, ghostPaint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!editing) return false
        // Uses the same letterbox mapping as drawing, clamped to 0.2..0.99; e.g. with oy=240,
        // scale 2.25 and image height 640, a touch at y=1200 gives (1200-240)/1440 = 0.667.
        val frac = ((e.y - oy()) / (imgH * scale())).coerceIn(0.2f, 0.99f)
        when (e.actionMasked) {
            // A tie goes to the bottom edge.
            MotionEvent.ACTION_DOWN ->
                dragging = if (abs(frac - roiTop) < abs(frac - roiBottom)) 1 else 2
            MotionEvent.ACTION_MOVE -> {
                // Each edge is clamped against the other so the band never narrows below 0.08 of
                // the image height.
                if (dragging == 1) roiTop = minOf(frac, roiBottom - 0.08f)
                if (dragging == 2) roiBottom = maxOf(frac, roiTop + 0.08f)
                onRoiChanged?.invoke(roiTop, roiBottom)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = 0
        }
        // Returning true while editing keeps MOVE and UP events coming to this view.
        return true
    }
    /**
     * 0 idle, 1 dragging roiTop, 2 dragging roiBottom.
     */
    private var dragging = 0
}
