/*
 * Renders HudView and OverlayView into real bitmaps with Robolectric's native graphics, then
 * samples pixels at points that the road picture's geometry fixes. drawn lays a view out at a
 * chosen size, whatever the activity's own layout is, so the coordinates are known in advance.
 * Frames come from showCamera, so each view draws what the tracker made of that road.
 */
package industries.varo.lanelock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTest {
    private lateinit var app: ActivityController<MainActivity>

    @After fun stop() { app.pause().stop().destroy() }

    /** Lays [v] out at [w]×[h] and draws it. */
    private fun drawn(v: View, w: Int, h: Int): Bitmap {
        v.layout(0, 0, w, h)
        // The ARGB_8888 bitmap is sampled with getPixel, so each pixel comes back as a full 32-bit
        // colour with alpha.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /** Within 3 levels in each channel: anti-aliasing and the glow may tint a pixel. */
    private fun assertNear(expected: Int, actual: Int) = assertTrue(Integer.toHexString(actual),
        (0..24 step 8).all { abs((expected shr it and 255) - (actual shr it and 255)) <= 3 })

    @Test fun hudDrawsDimWithoutALockAndRedFarFromTheCentre() {
        app = startApp()
        // One click switches the view from setup to the HUD, so the HUD is shown when it is drawn.
        app.get().findViewById<View>(R.id.btnHud).performClick()
        val hud = app.get().findViewById<HudView>(R.id.hud)
        showCamera(road(left = false, right = false))
        // 1000×1000: the reticle's centre dot is at (500, 460), the tape runs along y = 840.
        assertNear(HudView.DIM, drawn(hud, 1000, 1000).getPixel(500, 460))
        // Shifted 70 px left, the lane centre is far from the picture's middle, so the reticle
        // turns red.
        showCamera(road(shift = -70))
        val far = drawn(hud, 1000, 1000)
        assertNear(HudView.RED, far.getPixel(500, 460))
        assertNear(HudView.GREEN, far.getPixel(320, 840))
    }

    @Test fun overlayDrawsTheFittedLinesAndTheLaneCentre() {
        app = startApp()
        // Three frames, as LaneDetectorTest uses, so both lines are locked before drawing.
        repeat(3) { showCamera(road()) }
        val overlay = app.get().findViewById<OverlayView>(R.id.overlay)
        val r = overlay.frame!!.result
        // At 640×480 the picture fills the view: image pixels are view pixels.
        val bmp = drawn(overlay, 640, 480)
        // xAt(400.0) gives the fitted line's x on image row 400, which is also view row 400 at
        // this size.
        assertEquals(0xFF4ADE80.toInt(), bmp.getPixel(r.left!!.xAt(400.0).toInt(), 400))
        assertEquals(0xFF4ADE80.toInt(), bmp.getPixel(r.right!!.xAt(400.0).toInt(), 400))
        assertEquals(0xFFF2A93B.toInt(), bmp.getPixel(r.laneCenterPx.toInt(), 422))
        // Road-area editing is switched on here, and it must draw amber at (100, 254).
        app.get().findViewById<View>(R.id.btnRoad).performClick()
        assertEquals(0xFFF2A93B.toInt(), drawn(overlay, 640, 480).getPixel(100, 254))
    }
}
