/*
 * Runs MainActivity end to end under Robolectric. startApp resets the process-wide Session and
 * launches the activity, and showCamera pushes road pictures through the bound ImageAnalysis. The
 * tests then read the status line, the readout, toasts, view visibility, the "lane" shared
 * preferences and Session.detector.params directly. They cover permissions, the live offset,
 * setting and resetting the centre, dragging the road area, cycling lane width, units and views,
 * and how settings are kept across restarts and orientations.
 */
package industries.varo.lanelock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    /**
     * A getter, so each read sees what the activity has written since.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("lane", Context.MODE_PRIVATE)
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * startApp resets Session's detector to default params. Anything still set after a restart
     * must therefore have been reloaded from the preferences.
     */
    private fun restart() { app.pause().stop().destroy(); app = startApp() }

    @After fun stop() { app.pause().stop().destroy() }

    /**
     * Bluetooth on but no dial advertising, so the app stays at scanning. The setup view shows the
     * readout, not the HUD.
     */
    @Test fun startGrantedBindsTheCameraAndScansForTheDial() {
        shadowOf(bluetooth).setEnabled(true)
        app = startApp()
        assertEquals("Looking for the dial…", text(R.id.status))
        assertEquals(View.VISIBLE, view<View>(R.id.readout).visibility)
        assertEquals(View.GONE, view<View>(R.id.hud).visibility)
        showCamera(road())
        assertEquals("centered", text(R.id.readout))
    }

    /**
     * All three permissions come in one request. Denying them all gives the camera toast and the
     * Bluetooth status, and the readout stays empty when a picture is shown.
     */
    @Test fun startDeniedAsksForTheCameraAndTheDial() {
        app = startApp(grant = false)
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)))
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("The camera is needed to see the lane lines", ShadowToast.getTextOfLatestToast())
        assertEquals("Bluetooth permission needed for the dial", text(R.id.status))
        showCamera(road())
        assertEquals("", text(R.id.readout))
    }

    @Test fun liveReadingGoesFromSearchingToAnOffset() {
        app = startApp()
        showCamera(road(left = false, right = false))
        assertEquals("searching…", text(R.id.readout))
        // The lane shifted 28 px left puts the car right of centre, about +288 mm in
        // LaneDetectorTest, so the readout gives whole inches "right" in amber.
        repeat(5) { showCamera(road(shift = -28)) }
        assertTrue(text(R.id.readout), Regex("\\d+ in right").matches(text(R.id.readout)))
        assertEquals(0xFFF2A93B.toInt(), view<TextView>(R.id.readout).currentTextColor)
        assertTrue(text(R.id.status), Regex("Bluetooth is off  ·  \\d+ fps  ·  conf \\d+").matches(text(R.id.status)))
        assertTrue(view<HudView>(R.id.hud).valid)
        assertTrue(view<OverlayView>(R.id.overlay).frame!!.result.valid)
    }

    @Test fun centerButtonTakesTheLiveLaneCentre() {
        app = startApp()
        // With a shift of −40 the lane centre is at 320 − 40 = 280 px, so the saved portrait
        // centre is 280 / 640 = 0.4375.
        repeat(3) { showCamera(road(shift = -40)) }
        click(R.id.btnCenter)
        assertEquals("Center set", ShadowToast.getTextOfLatestToast())
        assertEquals(280 / 640f, prefs.getFloat("centerX_p", 0f), 0.01f)
        // Measured from the new centre, the same road reads "centered" once these frames have gone
        // through the tracker.
        repeat(8) { showCamera(road(shift = -40)) }
        assertEquals("centered", text(R.id.readout))
    }

    @Test fun centerIsRefusedWithoutALockAndALongPressResetsIt() {
        // A saved centre of 0.3 must be loaded at start. The refusal must leave it in place, and
        // the long press sets both the detector and the preference back to 0.5.
        prefs.edit().putFloat("centerX_p", 0.3f).apply()
        app = startApp()
        showCamera(road(right = false))
        click(R.id.btnCenter)
        assertEquals("Need both lane lines locked first", ShadowToast.getTextOfLatestToast())
        assertEquals(0.3f, Session.detector.params.centerX)
        view<View>(R.id.btnCenter).performLongClick()
        assertEquals(0.5f, Session.detector.params.centerX)
        assertEquals(0.5f, prefs.getFloat("centerX_p", 0f))
    }

    @Test fun roadAreaDragReachesTheDetectorAndIsSavedOnDone() {
        app = startApp()
        click(R.id.btnRoad)
        assertEquals("Done", text(R.id.btnRoad))
        val overlay = view<OverlayView>(R.id.overlay)
        val scale = minOf(overlay.width / 640f, overlay.height / 480f)
        // The picture is scaled by min(w/640, h/480) and centred vertically. For example, a
        // 1280×1200 view gives scale 2, a 960 px picture starting at y = 120, and fraction 0.4 at
        // 120 + 384 = 504.
        fun y(frac: Float) = (overlay.height - 480 * scale) / 2 + frac * 480 * scale
        val t = SystemClock.uptimeMillis()
        for ((action, frac) in listOf(MotionEvent.ACTION_DOWN to 0.53f, MotionEvent.ACTION_MOVE to 0.4f, MotionEvent.ACTION_UP to 0.4f))
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y(frac), 0))
        assertEquals(0.4f, Session.detector.params.roiTop, 0.001f)
        // The drag moves the detector at once but writes nothing until Done; −1 is just a default
        // that no saved value equals.
        assertEquals(-1f, prefs.getFloat("roiTop_p", -1f))
        click(R.id.btnRoad)
        assertEquals("Road area", text(R.id.btnRoad))
        assertEquals(0.4f, prefs.getFloat("roiTop_p", -1f), 0.001f)
    }

    @Test fun widthButtonCyclesTheLaneWidths() {
        app = startApp()
        assertEquals("12 ft lanes", text(R.id.btnWidth))
        // A cycle of 12 → 11 → 10 → 12 ft, in millimetres at 304.8 mm a foot, rounded: 11 ft is
        // 3352.8 → 3353, and 12 ft is 3657.6 → 3658.
        for ((name, mm) in listOf("11 ft lanes" to 3353, "10 ft lanes" to 3048, "12 ft lanes" to 3658)) {
            click(R.id.btnWidth)
            assertEquals(name, text(R.id.btnWidth))
            assertEquals(mm, Session.detector.params.laneWidthMm)
        }
    }

    @Test fun unitsButtonSwitchesTheReadoutAndHudToCentimetres() {
        app = startApp()
        repeat(3) { showCamera(road(shift = -40)) }
        val inches = text(R.id.readout).substringBefore(" in right").toInt()
        click(R.id.btnUnits)
        assertEquals("cm", text(R.id.btnUnits))
        assertTrue(view<HudView>(R.id.hud).useCm)
        showCamera(road(shift = -40))
        // The 2 cm tolerance absorbs rounding, since both readouts are whole numbers.
        assertEquals(inches * 2.54, text(R.id.readout).substringBefore(" cm right").toDouble(), 2.0)
    }

    /**
     * The labels run HUD → HUD + camera → Setup view → HUD. In the HUD modes the panel and status
     * hide after 4 s idle, and a tap on the HUD shows the panel again. Back in setup view the
     * panel stays after 4 s.
     */
    @Test fun hudButtonCyclesTheViewsAndATapBringsTheControlsBack() {
        app = startApp()
        val (hud, readout, preview, overlay, panel) =
            listOf(R.id.hud, R.id.readout, R.id.preview, R.id.overlay, R.id.panel).map { view<View>(it) }
        click(R.id.btnHud)
        assertEquals("HUD + camera", text(R.id.btnHud))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.INVISIBLE, View.GONE),
            listOf(hud, readout, preview, overlay).map { it.visibility })
        idle(4000)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.GONE, view<View>(R.id.status).visibility)
        hud.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        click(R.id.btnHud)
        assertEquals("Setup view", text(R.id.btnHud))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(hud, readout, preview, overlay).map { it.visibility })
        click(R.id.btnHud)
        assertEquals("HUD", text(R.id.btnHud))
        idle(4000)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(hud, readout, panel).map { it.visibility })
    }

    @Test fun settingsAreKeptAcrossARestart() {
        app = startApp()
        // One click each moves width to 11 ft, units to cm and the view to HUD + camera. All three
        // must be read back from the preferences after the restart.
        click(R.id.btnWidth); click(R.id.btnUnits); click(R.id.btnHud)
        restart()
        assertEquals("11 ft lanes", text(R.id.btnWidth))
        assertEquals("cm", text(R.id.btnUnits))
        assertEquals("HUD + camera", text(R.id.btnHud))
        assertEquals(View.VISIBLE, view<View>(R.id.hud).visibility)
    }

    @Test fun geometryIsKeptPerOrientation() {
        // Portrait reads roiTop_p and ignores the plain "centerX" key, so its centre stays 0.5.
        // After the switch to landscape, roiTop comes from roiTop_l and the centre is 0.4.
        prefs.edit().putFloat("roiTop_p", 0.45f).putFloat("roiTop_l", 0.6f).putFloat("centerX", 0.4f).apply()
        app = startApp()
        assertEquals(0.45f, Session.detector.params.roiTop)
        assertEquals(0.5f, Session.detector.params.centerX)
        RuntimeEnvironment.setQualifiers("+land")
        restart()
        assertEquals(0.6f, Session.detector.params.roiTop)
        assertEquals(0.4f, Session.detector.params.centerX)
    }
}
