package industries.varo.lanelock

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import industries.varo.lanelock.core.LaneDetector
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    private lateinit var preview: PreviewView
    private lateinit var overlay: OverlayView
    private lateinit var hud: HudView
    private lateinit var readout: TextView
    private lateinit var status: TextView
    private lateinit var panel: View
    private lateinit var btnCenter: Button
    private lateinit var btnRoad: Button
    private lateinit var btnWidth: Button
    private lateinit var btnUnits: Button
    private lateinit var btnHud: Button

    private val prefs by lazy { getSharedPreferences("lane", MODE_PRIVATE) }
    private val cameraExec = Executors.newSingleThreadExecutor()

    // Detector, tracker and dial are shared through Session; the detector is
    // always resolved through the getter.
    private val detector: LaneDetector get() = Session.detector
    private lateinit var analyzer: LaneAnalyzer
    private lateinit var dial: DialLink

    // Latest processed frame so recalibrate can read the live lane without waiting
    @Volatile private var lastFrame: LaneAnalyzer.Frame? = null

    private var useCm = false
    private var dialState = "Dial: starting"

    private val widths = intArrayOf(3658, 3353, 3048)   // 12ft, 11ft, 10ft (mm)
    private val widthNames = arrayOf("12 ft lanes", "11 ft lanes", "10 ft lanes")

    // 0 = FULL  (camera + lane view + setup panel)
    // 1 = HUD   (solid readout, no camera / lane art)
    // 2 = LIGHT (clear readout over the camera view)
    // The modes are presentation only: the detector and dial keep running
    // identically in every mode.
    private var viewMode = 0
    private val portrait get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    // Geometry settings are stored per orientation (suffix _p / _l).
    private fun k(name: String) = name + (if (portrait) "_p" else "_l")

    private val askPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res[Manifest.permission.CAMERA] == true) startCamera() else
            Toast.makeText(this, "The camera is needed to see the lane lines", Toast.LENGTH_LONG).show()
        // Only start the dial once its Bluetooth permissions are granted
        if (bleGranted()) dial.start() else setDialState("Bluetooth permission needed for the dial")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the activity is visible
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        preview = findViewById(R.id.preview)
        overlay = findViewById(R.id.overlay)
        hud = findViewById(R.id.hud)
        readout = findViewById(R.id.readout)
        status = findViewById(R.id.status)
        panel = findViewById(R.id.panel)
        btnCenter = findViewById(R.id.btnCenter)
        btnRoad = findViewById(R.id.btnRoad)
        btnWidth = findViewById(R.id.btnWidth)
        btnUnits = findViewById(R.id.btnUnits)
        btnHud = findViewById(R.id.btnHud)

        loadSettings()

        // Fresh analyzer for this Activity instance, using the geometry loaded above
        analyzer = LaneAnalyzer(detector, Session.tracker) { frame ->
            lastFrame = frame
            // This runs on cameraExec, not the UI thread, so only view updates are posted to the
            // main thread.
            dial.send(frame.packet)
            runOnUiThread { showFrame(frame) }
        }
        // The analyzer's width must mirror detector.params; the width button updates both.
        analyzer.laneWidthMm = detector.params.laneWidthMm
        // The dial is assigned after the analyzer lambda is built. That lambda only runs once the
        // camera is bound, which waits for the permission result, so dial is initialized by then.
        dial = Session.dial(this)
        Session.dialStateListener = { s -> setDialState(s) }
        dialState = Session.lastDialState

        // Recalibrate: when both lines are locked, capture the current lane center
        btnCenter.setOnClickListener { calibrateCenter() }
        // Long press: reset center to the middle of the frame
        btnCenter.setOnLongClickListener {
            // 0.5 is the horizontal middle of the frame.
            detector.params.centerX = 0.5f
            overlay.centerX = 0.5f
            saveSettings(); detector.reset()
            Toast.makeText(this, "Center reset to middle of the picture", Toast.LENGTH_SHORT).show()
            true
        }

        // Adjust the road zone by dragging its edge lines
        btnRoad.setOnClickListener {
            overlay.editing = !overlay.editing
            btnRoad.text = if (overlay.editing) "Done" else "Road area"
            // ROI drags update the detector live, but they are persisted only when editing ends.
            if (!overlay.editing) saveSettings()
        }
        overlay.onRoiChanged = { top, bottom ->
            detector.params.roiTop = top
            detector.params.roiBottom = bottom
            detector.reset()
        }

        btnWidth.setOnClickListener {
            // An unlisted stored width gives indexOf -1, so the cycle restarts at index 0 (12 ft).
            // Otherwise it steps 3658 → 3353 → 3048 → 3658.
            val i = (widths.indexOf(detector.params.laneWidthMm) + 1) % widths.size
            detector.params.laneWidthMm = widths[i]
            analyzer.laneWidthMm = widths[i]
            btnWidth.text = widthNames[i]
            saveSettings()
        }

        btnUnits.setOnClickListener {
            useCm = !useCm
            btnUnits.text = if (useCm) "cm" else "in"
            hud.useCm = useCm
            saveSettings()
        }

        btnHud.setOnClickListener {
            applyViewMode((viewMode + 1) % 3)
            saveSettings()
        }

        // Tapping the readout brings the controls/status back; outside FULL mode they auto-hide again
        hud.setOnClickListener { showPanelBriefly() }

        applyViewMode(viewMode)

        val needed = mutableListOf(Manifest.permission.CAMERA)
        // From API 31 BLE uses its own permissions; below that, scanning requires fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN)
            needed.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Older versions need location access for BLE scanning
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        askPerms.launch(needed.toTypedArray())
    }

    override fun onDestroy() {
        // Keep the dial across configuration changes; stop it on a real exit
        if (!isChangingConfigurations) Session.stopDial()
        // Cleared so the shared session never calls back into a destroyed activity.
        Session.dialStateListener = null
        // Each activity instance owns its executor; the recreated instance builds a new one.
        cameraExec.shutdown()
        super.onDestroy()
    }

    // View modes only swap UI surfaces; analysis keeps running.
    private fun applyViewMode(m: Int) {
        viewMode = m
        val hudOn = m != 0
        hud.visibility = if (hudOn) View.VISIBLE else View.GONE
        hud.solidBackground = (m == 1)
        // Camera preview and the lane overlay hide only in solid HUD mode
        preview.visibility  = if (m == 1) View.INVISIBLE else View.VISIBLE
        overlay.visibility  = if (m == 1) View.GONE      else View.VISIBLE
        // The text readout hides whenever the HUD shows
        readout.visibility = if (hudOn) View.GONE else View.VISIBLE
        btnHud.text = when (m) {
            0 -> "HUD"
            1 -> "HUD + camera"
            else -> "Setup view"
        }
        showPanelBriefly()
    }

    private fun showPanelBriefly() {
        panel.visibility = View.VISIBLE
        status.visibility = View.VISIBLE
        // Clears any pending hide so each tap restarts the 4 s timer instead of stacking timers.
        panel.removeCallbacks(hideRunnable)
        // Outside FULL mode the panel and status auto-hide again after a few seconds
        if (viewMode != 0) panel.postDelayed(hideRunnable, 4000)
    }

    private val hideRunnable = Runnable {
        // Re-checked when it runs, so the panel never hides in FULL mode.
        if (viewMode != 0) {
            panel.visibility = View.GONE
            status.visibility = View.GONE
        }
    }

    private fun bleGranted(): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        return needed.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()

            // Request 4:3 so the frame is not cropped
            val rs = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .build()
            // Small 640x480 analysis frame
            val rsSmall = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(ResolutionStrategy(Size(640, 480),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                .build()

            val preview = Preview.Builder().setResolutionSelector(rs).build()
                .also { it.setSurfaceProvider(this.preview.surfaceProvider) }

            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(rsSmall)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(cameraExec, analyzer) }

            // Clears earlier bindings so a repeated startCamera does not bind the use cases twice.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun calibrateCenter() {
        val f = lastFrame
        // A valid result can still carry a NaN center; it would poison centerX, so it is rejected.
        if (f == null || !f.result.valid || f.result.laneCenterPx.isNaN()) {
            Toast.makeText(this, "Need both lane lines locked first", Toast.LENGTH_SHORT).show()
            return
        }
        // Stores the center as a fraction of frame width, e.g. 352 px in a 640 px frame gives
        // 0.55.
        val cx = (f.result.laneCenterPx / f.width).toFloat()
        detector.params.centerX = cx
        overlay.centerX = cx
        detector.reset()
        saveSettings()
        Toast.makeText(this, "Center set", Toast.LENGTH_SHORT).show()
    }

    private fun showFrame(frame: LaneAnalyzer.Frame) {
        overlay.frame = frame
        val s = frame.state
        hud.update(s.valid, s.offsetMm, s.driftMmS)

        readout.text = if (!s.valid) {
            "searching…"
        } else {
            val side = when {
                s.offsetMm > 0 -> "right"
                s.offsetMm < 0 -> "left"
                else -> ""
            }
            val mag = abs(s.offsetMm)
            // Offsets are in mm, e.g. 254 mm reads "25 cm" or "10 in".
            val dist = if (useCm) "${(mag / 10.0).roundToInt()} cm" else "${(mag / 25.4).roundToInt()} in"
            // Offsets under 80 mm read as centered on either side, so an offset of exactly 0 never
            // shows an empty side.
            if (mag < 80) "centered" else "$dist $side"
        }
        readout.setTextColor(
            when {
                !s.valid -> 0xFF8A93A6.toInt()
                // Colour bands by absolute offset: up to 150 mm, up to 400 mm, then beyond.
                abs(s.offsetMm) <= HudView.GREEN_MM -> 0xFF4ADE80.toInt()
                abs(s.offsetMm) <= HudView.AMBER_MM -> 0xFFF2A93B.toInt()
                else -> 0xFFF87171.toInt()
            }
        )
        status.text = "$dialState  ·  ${frame.fps.roundToInt()} fps  ·  conf ${s.confidence}"
    }

    private fun setDialState(s: String) {
        dialState = s
        // Once frames arrive, showFrame includes dialState in its status line, so the bare state
        // is shown only before the first frame.
        runOnUiThread { if (lastFrame == null) status.text = s }
    }

    private fun loadSettings() {
        val p = detector.params
        val d = LaneDetector.Params()
        // Geometry keyed per orientation, falling back to the global value, then the default
        p.roiTop = prefs.getFloat(k("roiTop"), prefs.getFloat("roiTop", d.roiTop))
        p.roiBottom = prefs.getFloat(k("roiBottom"), prefs.getFloat("roiBottom", d.roiBottom))
        // A prior global center is only carried over in landscape
        p.centerX = prefs.getFloat(k("centerX"), if (portrait) d.centerX else prefs.getFloat("centerX", d.centerX))
        // Resets after new geometry is loaded, as every geometry change here does.
        detector.reset()
        // Units and width are orientation-independent (carry over a prior global width if present)
        p.laneWidthMm = prefs.getInt("laneWidthMm", p.laneWidthMm)
        useCm = prefs.getBoolean("useCm", false)
        hud.useCm = useCm
        // Clamped so a bad stored value cannot select a mode outside 0–2.
        viewMode = prefs.getInt("viewMode", 0).coerceIn(0, 2)

        overlay.roiTop = p.roiTop
        overlay.roiBottom = p.roiBottom
        overlay.centerX = p.centerX
        // A stored width not in the list shows the first label, though the parameter itself keeps
        // the stored value.
        btnWidth.text = widthNames[widths.indexOf(p.laneWidthMm).coerceAtLeast(0)]
        btnUnits.text = if (useCm) "cm" else "in"
    }

    private fun saveSettings() {
        val p = detector.params
        prefs.edit()
            .putFloat(k("roiTop"), p.roiTop)
            .putFloat(k("roiBottom"), p.roiBottom)
            .putFloat(k("centerX"), p.centerX)
            .putInt("laneWidthMm", p.laneWidthMm)
            .putBoolean("useCm", useCm)
            .putInt("viewMode", viewMode)
            .apply()
    }
}
