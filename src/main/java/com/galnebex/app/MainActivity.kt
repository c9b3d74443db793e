/*
 * The camera screen and the app's home: CameraX binds a preview, an analysis stream and a still
 * capture, and each analysed frame runs through analyze() on one background thread. That pass
 * merges the image's signals with the tilt, pitch and shake kept by onSensorChanged. It also
 * detects a body with ML Kit, takes the scene from the tab or the classifier, and hands coaching,
 * alignment and advice to show() on the UI thread. A reference pose comes from a suggestion
 * silhouette or a scene pack card through choose(), which also restarts the auto-shutter gate.
 * Each shot opens the editor with a ShotContext built from the last analysed frame. A side panel
 * of tiles, the device-mode layout and the membership purchase share the same activity.
 */
package com.galnebex.app

import android.Manifest
import android.app.Presentation
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.galnebex.app.colorize.ColorizeActivity
import com.galnebex.app.cutout.CutoutActivity
import com.galnebex.app.cutout.CutoutEngine
import com.galnebex.app.databinding.ActivityMainBinding
import com.galnebex.app.databinding.DialogExampleBinding
import com.galnebex.app.databinding.DialogPoseCardBinding
import com.galnebex.app.inpaint.InpaintActivity
import com.galnebex.app.pay.PaymentProviders
import com.galnebex.app.portraitfix.PortraitFixActivity
import com.galnebex.app.scan.CameraExtProbe
import com.galnebex.app.scan.DocLibraryActivity
import com.galnebex.app.scan.ScanCaptureActivity
import com.galnebex.app.works.WorksActivity
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.io.File
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The camera screen: preview, per-frame coaching, reference pose alignment and the shutter. */
class MainActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Set first thing in onCreate; every later method and every posted UI block reads it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * A single thread, so frames are analysed one at a time in order. It also means
     * sceneClassifier.init(), queued in onCreate before the analyzer exists, always runs before
     * the first classify.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * STREAM_MODE suits a run of video frames rather than single stills; closed in onDestroy.
     */
    private val poseDetector = PoseDetection.getClient(
        PoseDetectorOptions.Builder().setDetectorMode(PoseDetectorOptions.STREAM_MODE).build())
    /**
     * Built in onCreate, but initialised on analysisExecutor rather than on the UI thread.
     */
    private lateinit var sceneClassifier: TfliteSceneClassifier
    /**
     * Fed every frame by analyze() and asked whether to fire the auto shutter; choose() resets it,
     * and the auto-shutter button flips its enabled flag.
     */
    private val gate = ShotQualityGate()

    /**
     * Null until startCamera's listener has bound the use cases, so every use goes through a safe
     * call.
     */
    private var camera: Camera? = null
    /**
     * While null, takePhoto returns at once and a shutter tap does nothing.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Read by startCamera to pick the lens, and copied into each frame's signals as frontCamera.
     */
    private var lensFront = false
    /**
     * Applied when the capture is built and again live by the flash button, so it survives a lens
     * flip.
     */
    private var flashOn = false
    /**
     * A shared mutable box: setZoom, ZoomScaleListener and startCamera all read or write the same
     * value, so a rebind after a flip restores the last zoom. Starts at 1x.
     */
    private val zoom = Ref.FloatRef().apply { element = 1f }
    /**
     * Only handed to ZoomScaleListener; nothing else in this class reads it.
     */
    private val zoomFit = Ref.FloatRef().apply { element = 1f }

    // sensors: roll (tilt), pitch and shake
    @Volatile private var tiltDeg = 0f
    @Volatile private var pitchDeg = 0f
    /**
     * Kept between 0 and 1 by onSensorChanged.
     */
    @Volatile private var shake = 0f

    // per-frame state
    @Volatile private var chosenScene: Scene? = null
    /**
     * The scene used for the current frame: the chosen tab when there is one, else the
     * classifier's latest answer. Between classifications it keeps its last value.
     */
    @Volatile private var scene = Scene.GENERAL
    /**
     * The last classifier result; only its source and top label are shown in tvPerf.
     */
    @Volatile private var lastHit: SceneHit? = null
    /**
     * Throttles classification to at most one run per 1000 ms.
     */
    private var lastClassifyAt = 0L
    /**
     * Throttles the on-device advice to at most one call per 2000 ms.
     */
    private var lastVlmAt = 0L
    /**
     * Null means no reference: no alignment is computed and the ghost skeleton is empty.
     */
    @Volatile private var refPose: SuggestedPose? = null
    /**
     * The last frame's signals with its alignment copied in; shotContext() builds the shot's
     * record from it.
     */
    @Volatile private var lastSignals = FrameSignals()
    /**
     * Normalised body points from the last frame; an x below 0 marks a point that was not seen.
     * Index 0 is sent to the editor as the nose.
     */
    @Volatile private var lastPoints: List<PointF> = emptyList()
    /**
     * Null when the last frame had no person, so the shot record then carries empty posture and
     * backdrop.
     */
    @Volatile private var lastPosture: PostureHit? = null
    /**
     * The last alignment score, 0 when there is no reference or no person.
     */
    @Volatile private var lastAlignment = 0f
    /**
     * Titles of the silhouettes now in silStrip; show() rebuilds the strip only when the new
     * titles differ.
     */
    private var shownSuggestions: List<String> = emptyList()
    /**
     * Only controls whether coachBar is visible; coaching itself keeps running.
     */
    private var coachOn = true
    /**
     * Hides or shows the advice texts; the advice is still computed each frame.
     */
    private var feedbackOn = true
    /**
     * The free shot's cache path and score. Null means the next bench tap takes the free shot;
     * otherwise it takes the guided one.
     */
    private var benchFree: Pair<String, Int>? = null

    /**
     * A null uri means the user cancelled. The picked image is copied into the cache so the editor
     * gets a plain file path, and it is opened with no ShotContext.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyToCache(uri)?.let { openEditor(it) }
    }

    /**
     * The order matters: the crash reporter and payment come up first, the binding exists before
     * any view work, and the catalogs load before the tabs, panel and pose row need them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(applicationContext)
        MemberPay.init(applicationContext)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        Track.appOpen(lifecycleScope)

        // Loaded before anything calls Catalog.isHuman in choose().
        Catalog.load(this)
        PoseLibrary.load(this)
        OnDeviceVlm.init(this)
        sceneClassifier = TfliteSceneClassifier(applicationContext)
        // Runs on the analysis thread so the UI thread does not wait for the model to load.
        analysisExecutor.execute { sceneClassifier.init() }

        buildSceneTabs()
        bindControls()
        // The index must be loaded before nextPack(), which queries it through retrieveIndex.
        PoseLibrary.loadIndex(this)
        bindPanel()
        nextPack()
        // Re-lays out the guide pane whenever the device profile changes.
        DeviceModeResolver.observe(this) { p -> showDeviceMode(p) }

        // The camera binds only once permission is held. Otherwise it is requested, and
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            // True after an earlier denial, so the reason is toasted before the prompt reappears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                toast(getString(R.string.permission_camera_rationale))
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so the first result decides. On denial the camera
        // stays unbound and the coach line explains why.
        if (requestCode != REQ_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
        else binding.tvCoachTip.text = getString(R.string.permission_camera_rationale)
    }

    override fun onResume() {
        super.onResume()
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        // Registered only while resumed and dropped in onPause. On a device with no accelerometer,
        // tilt, pitch and shake stay at 0.
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        // Re-reads the membership on each resume, so a purchase finished in another screen shows
        // up here.
        MemberPay.refreshMember { showMember(it) }
    }

    override fun onPause() {
        super.onPause()
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Takes guidePane back from any Presentation and re-attaches it here, so the second
        // display is released while the activity is hidden.
        presentGuide(null)
    }

    override fun onRestart() {
        super.onRestart()
        // Re-applies the last profile, which may move the guide pane back onto a second display.
        DeviceModeResolver.last?.let { showDeviceMode(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the callback set in bindPanel, which holds a reference to this activity.
        MemberPay.onStateChanged = null
        analysisExecutor.shutdown()
        poseDetector.close()
        sceneClassifier.close()
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Roll: an upright phone (x 0, y 9.8) gives 0°, and one turned on its side (x 9.8, y 0)
        // gives 90°.
        val (x, y, z) = Triple(e.values[0], e.values[1], e.values[2])
        tiltDeg = Math.toDegrees(atan2(x, y).toDouble()).toFloat()
        // Pitch: upright gives 0°, and lying flat (z 9.8) gives 90°.
        pitchDeg = Math.toDegrees(atan2(z, sqrt(x * x + y * y)).toDouble()).toFloat()
        // shake: smoothed departure of the acceleration from gravity, 1 m/s² reading 0.5
        val dev = abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) / 2f
        // Exponential smoothing, 80% old and 20% new, so a steady departure of 1 climbs toward 1
        // over a few readings. The clamp caps larger jolts at 1.
        shake = (shake * 0.8f + dev * 0.2f).coerceIn(0f, 1f)
    }

    /**
     * Accuracy changes are ignored; only the raw values are used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // ---------- camera ----------

    private fun startCamera() {
        // The provider arrives asynchronously. The listener runs on the main executor, so it may
        // touch views and the lifecycle.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(binding.previewView.surfaceProvider)
                // KEEP_ONLY_LATEST drops frames that arrive while analyze() is busy, so slow pose
                // detection lowers the rate instead of building a queue.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { image -> analyze(image) }
                val capture = ImageCapture.Builder()
                    .setFlashMode(if (flashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
                    .build()
                imageCapture = capture
                // Clears any earlier binding, since a lens flip calls this again.
                provider.unbindAll()
                val selector = if (lensFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                camera = provider.bindToLifecycle(this, selector, preview, analysis, capture)
                // Restores the saved zoom after a rebind.
                camera?.cameraControl?.setZoomRatio(zoom.element)
            } catch (_: Throwable) { toast(L10n.t("相机启动失败")) }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Used by the 1x, 2x and 4x buttons. The highlight compares exactly against those three
     * presets, so only the tapped one turns yellow.
     */
    private fun setZoom(r: Float) {
        zoom.element = r
        camera?.cameraControl?.setZoomRatio(r)
        listOf(binding.tvZoom1 to 1f, binding.tvZoom2 to 2f, binding.tvZoom4 to 4f).forEach { (tv, z) ->
            tv.setTextColor(if (z == r) Color.parseColor("#FFD54F") else Color.WHITE)
        }
    }

    /** One frame: signals, pose, scene, coach, posture, suggestions, alignment, advice, auto shutter. */
    private fun analyze(image: ImageProxy) {
        // The time of the whole pass is shown in tvPerf.
        val t0 = System.currentTimeMillis()
        // The signals are read before close(), because the frame's buffers are not valid
        // afterwards.
        val base = frameSignals(image)
        val bmp = scaledFrame(image)
        // Closing early releases the frame to CameraX while the slower pose detection runs on the
        // copy.
        image.close()

        // Blocks this analysis thread until ML Kit answers. Rotation is 0 because scaledFrame
        // already turned the bitmap upright, and any failure counts as no person.
        val pose = try { Tasks.await(poseDetector.process(InputImage.fromBitmap(bmp, 0))) } catch (_: Exception) { null }
        val pts = pose?.let { poseToNormPoints(it, bmp.width, bmp.height) } ?: emptyList()
        // Only seen points count. With none, all bounds stay 0, so subjectRatio is 0 and
        // subjectCut is false.
        val seen = pts.filter { it.x >= 0f }
        val minX = seen.minOfOrNull { it.x } ?: 0f; val maxX = seen.maxOfOrNull { it.x } ?: 0f
        val minY = seen.minOfOrNull { it.y } ?: 0f; val maxY = seen.maxOfOrNull { it.y } ?: 0f
        // subjectRatio is the body's box area as a share of the frame, e.g. x 0.2 to 0.7 and y 0.1
        // to 0.9 give 0.5 × 0.8 = 0.4. subjectCut is true when any seen point lies within 2% of an
        // edge.
        val sig = base.copy(
            hasPerson = seen.isNotEmpty(),
            subjectRatio = (maxX - minX) * (maxY - minY),
            subjectCut = seen.isNotEmpty() && (minX < 0.02f || minY < 0.02f || maxX > 0.98f || maxY > 0.98f),
            pitchDeg = pitchDeg, tiltDeg = tiltDeg, shake = shake,
            frontCamera = lensFront,
        )

        val now = System.currentTimeMillis()
        // A chosen tab overrides the classifier. In smart mode it classifies at most once a second
        // and skips runs while ThermalMonitor reports the device as hot.
        val tab = chosenScene
        if (tab != null) scene = tab
        else if (now - lastClassifyAt >= 1000 && !ThermalMonitor.isHot(this)) {
            lastClassifyAt = now
            val hit = sceneClassifier.classify(bmp, sig)
            lastHit = hit; scene = hit.scene
        }
        val sc = scene
        val tips = FrameAnalyzer.coach(sig, sc)
        val posture = PostureAnalyzer.detect(pts, sig)
        val picks = SmartPosePicker.pick(posture.posture, sc, posture.backdrop)

        // Read once, so the alignment, the advice and the shown text all use the same reference
        // even if the user picks another mid-frame.
        val ref = refPose
        // Alignment needs both a reference and a person; otherwise the score counts as 0.
        val align = if (ref != null && sig.hasPerson) SkeletonAlign.analyze(pts, ref.skeleton, PoseLibrary.bones()) else null
        val alignment = align?.score ?: 0f
        val advice = InstructionEngine.advise(sig.tiltDeg, sig.brightness, sig.shake, alignment, ref?.tip ?: "", align)
            .filter { it.isNotBlank() }
        // Null on throttled frames, so the UI keeps the previous advice instead of clearing it.
        val vlm = if (now - lastVlmAt >= 2000) {
            lastVlmAt = now
            OnDeviceVlm.advise(AdvisorContext(sig.tiltDeg, sig.brightness, sig.shake, alignment,
                ref?.title ?: "", align?.dynamicInstruction ?: ""))
        } else null
        // The gate sees every frame here on the analysis thread; the actual shot is taken later on
        // the UI thread.
        val fire = gate.feed(sig, alignment)
        val near = gate.isNearReady()

        // Snapshots for shotContext and openEditor, which run on the UI thread when a shot is
        // taken.
        lastSignals = sig.copy(alignment = alignment); lastPoints = pts
        lastPosture = if (sig.hasPerson) posture else null; lastAlignment = alignment
        val ms = System.currentTimeMillis() - t0
        val fw = bmp.width; val fh = bmp.height
        // All view work happens here. The isDestroyed check covers frames that finish after the
        // activity is gone.
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            show(sig, sc, tips, posture, picks, pts, align, advice, near, fw, fh)
            vlm?.let { binding.tvVlm.text = it.text; binding.tvVlmMode.text = OnDeviceVlm.status() }
            binding.tvPerf.text = "${ms}ms · ${lastHit?.source ?: "-"} ${lastHit?.topLabel ?: ""}"
            if (fire) shoot()
        }
    }

    /** The frame upright, its longer side at most 480 px. */
    private fun scaledFrame(image: ImageProxy): Bitmap {
        // Example: a 1920 × 1080 frame gives s = 480 / 1920 = 0.25, so 480 × 270, and a 90°
        // rotation makes it 270 × 480. Frames already within 480 px are never enlarged, since s is
        // capped at 1.
        val src = image.toBitmap()
        val s = minOf(1f, 480f / maxOf(src.width, src.height))
        val m = Matrix().apply { postScale(s, s); postRotate(image.imageInfo.rotationDegrees.toFloat()) }
        // createBitmap may hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true).also { if (it !== src) src.recycle() }
    }

    private fun show(
        sig: FrameSignals, sc: Scene, tips: List<String>, posture: PostureHit, picks: List<SuggestedPose>,
        pts: List<PointF>, align: AlignResult?, advice: List<String>, near: Boolean, fw: Int, fh: Int,
    ) {
        val b = binding
        // A scene change between frames refreshes the pose pack row to that scene's packs.
        if (sc != packScene) nextPack()
        b.tvScene.text = "${sc.icon} ${sc.displayLabel()}"
        // The scan link appears only while the scene is DOCUMENT.
        b.tvScan.visibility = if (sc == Scene.DOCUMENT) View.VISIBLE else View.GONE
        b.tvPosture.text = if (sig.hasPerson) "${postureLabel(posture.posture)} · ${posture.reason}" else L10n.t("未检测到人")

        // Ready means the frame coach had nothing to say. With a reference, a score of 0.8 or more
        // picks the pose-ready text.
        val ready = tips.isEmpty()
        b.tvCoachTip.text = when {
            !ready -> tips.joinToString("\n")
            align != null -> getString(if (align.score >= 0.8f) R.string.coach_pose_ready else R.string.coach_adjust)
            else -> getString(R.string.coach_ready)
        }
        b.coachDot.setBackgroundColor(if (ready) Color.parseColor("#3DDC84") else Color.parseColor("#FFC107"))

        // suggestions: one silhouette each, rebuilt only when the list changes
        val titles = picks.take(8).map { it.title }
        // Comparing titles avoids tearing down and re-adding up to eight views on every frame.
        if (titles != shownSuggestions) {
            shownSuggestions = titles
            b.silStrip.removeAllViews()
            val d = resources.displayMetrics.density
            picks.take(8).forEach { sp ->
                b.silStrip.addView(SilhouetteView(this).apply {
                    kind = sp.sil
                    contentDescription = sp.title
                    // The silhouette matching the current reference is drawn yellow; the others
                    // are teal.
                    silColor = if (refPose?.title == sp.title) Color.parseColor("#FFD54F") else Color.parseColor("#3FD0C9")
                    setOnClickListener { choose(sp) }
                }, LinearLayout.LayoutParams((56 * d).toInt(), (84 * d).toInt()).apply { marginEnd = (6 * d).toInt() })
            }
        }

        val ref = refPose
        val bones = PoseLibrary.bones()
        // With no person, only the ghost is drawn; with no reference, only the user.
        val user = if (sig.hasPerson) pts else emptyList()
        val ghost = ref?.skeleton ?: emptyList()
        val bad = align?.badBones ?: emptySet()
        // The main, guide and mirror overlays get the same data, together with the analysed
        // frame's size.
        listOf(b.overlayView, b.guideOverlay, b.mirrorOverlay).forEach { it.setPose(user, ghost, bones, bad, fw, fh) }
        // The 0-to-1 score becomes a 0–100 progress value.
        b.progressAlignment.progress = ((align?.score ?: 0f) * 100).toInt()
        b.tvAlignDiff.text = align?.let { "${(it.score * 100).toInt()}% · ${it.dynamicInstruction}" } ?: ""

        // The first two advice lines are shared by the main screen and the guide pane.
        val instr = advice.take(2).joinToString("\n")
        b.tvInstruction.text = instr
        b.tvGuideTitle.text = "${sc.icon} ${sc.displayLabel()}"
        b.tvGuidePose.text = ref?.title ?: ""
        b.tvGuideInstr.text = instr
        b.tvMirrorPhotographer.text = sc.displaySecret()
        b.tvMirrorPose.text = ref?.title ?: ""
        // The mirror pane prefers the alignment's live instruction and falls back to the general
        // advice.
        b.tvMirrorInstr.text = align?.dynamicInstruction ?: instr
        b.tvMirrorCoach.text = tips.firstOrNull() ?: ""
        b.tvMirrorReady.text = if (near) L10n.t("马上自动拍摄，保持住") else ""

        // One block per tenth of brightness, clamped to 0 to 10, e.g. a brightness of 0.47 shows 4
        // blocks.
        b.tvLightMeter.text = L10n.t("光 %s").format("█".repeat((sig.brightness * 10).toInt().coerceIn(0, 10)))
        b.tvBright.text = L10n.t("亮度 %.2f · 暗 %d%% · 过曝 %d%%").format(sig.brightness, (sig.darkRatio * 100).toInt(), (sig.blowRatio * 100).toInt())
        b.tvLevel.text = L10n.t("水平 %.0f° · 俯仰 %.0f°").format(sig.tiltDeg, sig.pitchDeg)
        b.tvShake.text = L10n.t("抖动 %.2f · 清晰 %.0f").format(sig.shake, sig.blurVar)
    }

    /**
     * Exhaustive over Posture, so a new posture value must be added here.
     */
    private fun postureLabel(p: Posture) = when (p) {
        Posture.STANDING -> L10n.t("站姿")
        Posture.SITTING -> L10n.t("坐姿")
        Posture.LYING -> L10n.t("躺姿")
        Posture.HALF_BODY -> L10n.t("半身")
    }

    /**
     * The gate is reset so an auto shot for the old pose cannot fire. A non-human pick leaves
     * refPose null, which turns alignment off and puts its tip in the name line.
     */
    private fun choose(sp: SuggestedPose) {
        // A suggestion that is not a person (food, horizon) is a framing tip: no body to align with.
        val human = Catalog.isHuman(sp.titleKey)
        refPose = sp.takeIf { human }
        gate.reset()
        binding.tvPoseName.text = if (human) sp.title else "${sp.title} · ${sp.tip}"
        // Silhouettes are matched by title through contentDescription, so two picks with the same
        // title would both light up.
        for (i in 0 until binding.silStrip.childCount) {
            val v = binding.silStrip.getChildAt(i) as? SilhouetteView ?: continue
            v.silColor = if (v.contentDescription == sp.title) Color.parseColor("#FFD54F") else Color.parseColor("#3FD0C9")
        }
    }

    // ---------- controls ----------

    private fun buildSceneTabs() {
        // The first tab, with a null scene and no icon, is the automatic mode. Each tab's tag
        // holds its scene so chooseScene can match it.
        val tabs = listOf(
            null to 0, Scene.PORTRAIT to R.drawable.ic_scene_portrait, Scene.LANDSCAPE to R.drawable.ic_scene_landscape,
            Scene.FOOD to R.drawable.ic_scene_food, Scene.ARCHITECTURE to R.drawable.ic_scene_arch,
            Scene.ANIMAL to R.drawable.ic_scene_animal, Scene.PLANT to R.drawable.ic_scene_plant,
            Scene.NIGHT to R.drawable.ic_scene_night, Scene.GROUP to R.drawable.ic_scene_group,
        )
        val d = resources.displayMetrics.density
        tabs.forEach { (s, icon) ->
            val tv = TextView(this).apply {
                text = s?.displayLabel() ?: L10n.t("智能")
                tag = s
                gravity = Gravity.CENTER
                textSize = 11f
                setTextColor(if (s == null) Color.parseColor("#FFD54F") else Color.WHITE)
                if (icon != 0) setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                setPadding((8 * d).toInt(), (2 * d).toInt(), (8 * d).toInt(), (2 * d).toInt())
                setOnClickListener { chooseScene(s) }
            }
            binding.sceneTabRow.addView(tv)
        }
    }

    /**
     * Choosing the automatic tab keeps the current scene until the next classification replaces
     * it.
     */
    private fun chooseScene(s: Scene?) {
        chosenScene = s
        if (s != null) scene = s
        if (scene != packScene) nextPack()
        // Highlights the tab whose tag equals the choice, including the null automatic tab.
        for (i in 0 until binding.sceneTabRow.childCount) {
            val tv = binding.sceneTabRow.getChildAt(i) as TextView
            tv.setTextColor(if (tv.tag == s) Color.parseColor("#FFD54F") else Color.WHITE)
        }
    }

    /**
     * The overlay's touch listener never calls performClick, hence the suppression.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindControls() {
        val b = binding
        b.btnShutter.setOnClickListener { shoot() }
        b.btnMirrorShutter.setOnClickListener { shoot() }
        b.btnGallery.setOnClickListener { pickImage.launch("image/*") }
        b.btnBench.setOnClickListener { bench() }
        // A flip rebinds the camera; zoom and flash carry over through their fields.
        b.btnFlip.setOnClickListener { lensFront = !lensFront; startCamera() }
        b.btnFlash.setOnClickListener {
            flashOn = !flashOn
            // Before binding, imageCapture is null and only the flag changes; startCamera applies
            // it later.
            imageCapture?.flashMode = if (flashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
            b.btnFlash.alpha = if (flashOn) 1f else 0.5f
        }
        // The button starts dimmed to match flashOn being false.
        b.btnFlash.alpha = 0.5f
        b.tvZoom1.setOnClickListener { setZoom(1f) }
        b.tvZoom2.setOnClickListener { setZoom(2f) }
        b.tvZoom4.setOnClickListener { setZoom(4f) }
        // pinch: ZoomScaleListener keeps the total scale (1x..6x) in zoom; the camera follows it
        val pinch = ScaleGestureDetector(this, ZoomScaleListener(zoom, zoomFit, Matrix(), b.overlayView))
        // Every touch on the overlay is consumed, and the zoom is pushed to the camera after each
        // event.
        b.overlayView.setOnTouchListener { _, ev ->
            pinch.onTouchEvent(ev)
            camera?.cameraControl?.setZoomRatio(zoom.element)
            true
        }
        // One listener serves both grid buttons, but only btnToggleGrid's text follows the state.
        val grid = View.OnClickListener {
            b.overlayView.showGrid = !b.overlayView.showGrid
            b.btnToggleGrid.text = if (b.overlayView.showGrid) L10n.t("网格 开") else L10n.t("网格 关")
        }
        b.btnGrid.setOnClickListener(grid)
        b.btnToggleGrid.setOnClickListener(grid)
        b.btnDebug.setOnClickListener {
            b.debugPanel.visibility = if (b.debugPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        b.btnToggleCoach.setOnClickListener {
            coachOn = !coachOn
            b.coachBar.visibility = if (coachOn) View.VISIBLE else View.GONE
            b.btnToggleCoach.text = if (coachOn) L10n.t("教练 开") else L10n.t("教练 关")
        }
        b.btnToggleFeedback.setOnClickListener {
            feedbackOn = !feedbackOn
            val v = if (feedbackOn) View.VISIBLE else View.GONE
            b.tvVlm.visibility = v; b.tvVlmMode.visibility = v; b.tvInstruction.visibility = v
            b.btnToggleFeedback.text = if (feedbackOn) L10n.t("反馈 开") else L10n.t("反馈 关")
        }
        b.btnToggleAutoShutter.setOnClickListener {
            // Flips the gate's own flag; analyze() keeps feeding the gate either way.
            gate.enabled = !gate.enabled
            b.btnToggleAutoShutter.text = if (gate.enabled) L10n.t("自动快门 开") else L10n.t("自动快门 关")
        }
    }

    // ---------- shutter ----------

    private fun takePhoto(then: (String, Bitmap) -> Unit) {
        // Does nothing until the camera is bound. The callback runs on the main executor, so the
        // continuation may touch views.
        val cap = imageCapture ?: return
        cap.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                var bmp = image.toBitmap()
                val rot = image.imageInfo.rotationDegrees
                image.close()
                // The saved JPEG is made upright here, since the captured buffer carries its
                // rotation only as metadata.
                if (rot != 0) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rot.toFloat()) }, true)
                // The millisecond timestamp gives each shot its own cache file name.
                then(saveBitmapToCache(this@MainActivity, bmp, "shot_${System.currentTimeMillis()}.jpg"), bmp)
            }
            override fun onError(e: ImageCaptureException) {
                toast(String.format(L10n.t("拍摄失败：%s"), e.message ?: ""))
            }
        })
    }

    /**
     * Shared by both shutter buttons and the auto shutter in analyze().
     */
    private fun shoot() = takePhoto { path, _ ->
        Track.photoTaken(lifecycleScope)
        openEditor(path, shotContext())
    }

    /**
     * Built from the last analysed frame rather than the captured image. Missing posture or
     * reference become empty strings.
     */
    private fun shotContext(): ShotContext {
        val s = lastSignals; val ref = refPose; val p = lastPosture
        return ShotContext(
            posture = p?.posture?.name ?: "", backdrop = p?.backdrop?.name ?: "", scene = scene.name,
            poseId = ref?.titleKey ?: "", poseTitle = ref?.title ?: "", poseTip = ref?.tip ?: "",
            preBrightness = s.brightness, preDarkRatio = s.darkRatio, preBlowRatio = s.blowRatio,
            preBlurVar = s.blurVar, preSaturation = s.saturation, preTiltDeg = s.tiltDeg, preShake = s.shake,
            preAlignment = lastAlignment, preBacklit = s.backlit, preSubjectRatio = s.subjectRatio,
            preInstruction = binding.tvInstruction.text.toString(), capturedAt = System.currentTimeMillis(),
        )
    }

    private fun openEditor(path: String, ctx: ShotContext? = null) {
        // The nose is sent only for a live shot with a seen point; otherwise -1 marks it as
        // absent.
        val nose = lastPoints.getOrNull(0)?.takeIf { ctx != null && it.x >= 0f }
        val ref = refPose
        // A photo picked from the gallery has nothing to do with the live camera: PATH alone.
        startActivity(Intent(this, EditorActivity::class.java).putExtra("PATH", path).apply { if (ctx != null) this
            .putExtra("NOSE_X", nose?.x ?: -1f)
            .putExtra("NOSE_Y", nose?.y ?: -1f)
            .putExtra("SCENE_LABEL", scene.displayLabel())
            .putExtra("SCENE_SECRET", scene.displaySecret())
            .putExtra("POSE_NAME", ref?.title ?: "")
            .putExtra("POSE_TIP", ref?.tip ?: "")
            .putExtra("SHOT_CONTEXT", ctx) })
    }

    /** A free shot first, then a guided one; both scored, then compared. */
    private fun bench() {
        // Read before the capture, so each tap's role, free or guided, is fixed when the tap
        // happens.
        val free = benchFree
        takePhoto { path, bmp ->
            val score = PhotoReview.analyze(bmp).score
            if (free == null) {
                benchFree = path to score
                toast(L10n.t("随手拍好了，现在照指导摆好再拍一张"))
            } else {
                benchFree = null
                startActivity(Intent(this, CompareActivity::class.java)
                    .putExtra("GUIDED_PATH", path).putExtra("FREE_PATH", free.first)
                    .putExtra("GUIDED_SCORE", score).putExtra("FREE_SCORE", free.second))
            }
        }
    }

    /**
     * Returns null on any error, and also when no bytes were written, as with a null stream or an
     * empty source.
     */
    private fun copyToCache(uri: Uri): String? = try {
        val f = File(cacheDir, "pick_${System.currentTimeMillis()}.jpg")
        contentResolver.openInputStream(uri)?.use { input -> f.outputStream().use { input.copyTo(it) } }
        if (f.length() > 0) f.absolutePath else null
    } catch (_: Exception) { null }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ---------- pose packs (SCENE_PACKS → posePickRow → reference pose) ----------

    private var packScene: Scene? = null
    /**
     * Starts at -1 so the first nextPack() lands on pack 0.
     */
    private var packIdx = -1
    /**
     * The entries shown in posePickRow; showExample draws its list from them.
     */
    private var packHits: List<PoseEntry> = emptyList()

    /** The next pack of the current scene: its poses, drawn by PoseCardRenderer, fill posePickRow. */
    private fun nextPack() {
        // A new scene starts again from its first pack.
        if (packScene != scene) { packScene = scene; packIdx = -1 }
        // Scenes with no packs of their own use GENERAL's; getValue throws if GENERAL itself is
        // missing.
        val packs = SCENE_PACKS[scene] ?: SCENE_PACKS.getValue(Scene.GENERAL)
        // Cycles through the packs, e.g. with three: 0, 1, 2, 0.
        packIdx = (packIdx + 1) % packs.size
        val pack = packs[packIdx]
        // Only the first part of the returned pair, the matching entries, is used.
        packHits = PoseLibrary.retrieveIndex(mapOf("pack" to pack, "strictPack" to "1")).first
        // The button names the pack, falling back to its id when no pack of that id is listed.
        binding.btnNextPack.text = String.format(L10n.t("换一组 · %s"), PoseLibrary.packs().find { it.id == pack }?.name ?: pack)
        val d = resources.displayMetrics.density
        binding.posePickRow.removeAllViews()
        packHits.forEach { e ->
            binding.posePickRow.addView(ImageView(this).apply {
                setImageBitmap(PoseCardRenderer.render(silOf(e), e.pack, (60 * d).toInt(), (80 * d).toInt(), scene))
                contentDescription = e.name
                setOnClickListener { usePackPose(e) }
                // a long press shows the pose's example pictures
                setOnLongClickListener { showExample(e); true }
            }, LinearLayout.LayoutParams((60 * d).toInt(), (80 * d).toInt()).apply { marginEnd = (6 * d).toInt() })
        }
    }

    /** The silhouette of a pack pose, from its index fields (pose_index.json's own words). */
    private fun silOf(e: PoseEntry): Sil = when {
        // Checked in order: a sitting tag wins over a lying one, and a half-body side view becomes
        // HALF_SIDE45.
        e.tags.contains("坐") -> Sil.SITTING
        e.tags.contains("躺") -> Sil.LYING
        e.bodyPart == "半身" -> if (e.facing == "侧面") Sil.HALF_SIDE45 else Sil.HALF_RELAXED
        e.facing == "侧面" -> Sil.THREE_QUARTER
        else -> Sil.FRONTAL_RELAXED
    }

    /** Loads the pose from its pack and makes it the reference. */
    private fun usePackPose(e: PoseEntry) {
        // On a load failure it toasts and returns, and the reference stays unchanged.
        val ref = PoseLibrary.loadPackPose(this, e) ?: return toast(L10n.t("姿势加载失败"))
        val pts = refPoints(ref)
        // The posture is derived from the reference points with default signals. The pose id
        // becomes titleKey, which Catalog.isHuman then checks.
        choose(SuggestedPose(ref.name, ref.instruction, PostureAnalyzer.detect(pts, FrameSignals()).posture, pts, silOf(e), ref.id))
        // Draws the ghost at once instead of waiting for the next analysed frame.
        listOf(binding.overlayView, binding.guideOverlay, binding.mirrorOverlay)
            .forEach { it.setPose(lastPoints, pts, PoseLibrary.bones(), emptySet(), 0, 0) }
        Track.poseSelect(lifecycleScope)
    }

    private fun showPoseCard() {
        val card = DialogPoseCardBinding.inflate(layoutInflater)
        val ref = refPose
        card.tvCardPose.text = ref?.title ?: L10n.t("还没选姿势")
        card.tvCardTip.text = ref?.tip ?: L10n.t("点下方的姿势卡选一个参考姿势")
        AlertDialog.Builder(this).setView(card.root).setPositiveButton(L10n.t("知道了"), null).show()
    }

    /** The example pictures of the current pack, from [start]; btnUse makes the shown one the reference. */
    private fun showExample(start: PoseEntry) {
        // Only poses that have an example are listed. If [start] is not among them, the viewer
        // opens at index 0.
        val list = packHits.filter { PoseLibrary.examplePath(this, it.pack, it.id) != null }
        if (list.isEmpty()) return toast(L10n.t("这组姿势还没有示例图"))
        val ex = DialogExampleBinding.inflate(layoutInflater)
        val dlg = AlertDialog.Builder(this).setView(ex.root).create()
        val d = resources.displayMetrics.density
        var i = list.indexOf(start).coerceAtLeast(0)
        // All example pictures are decoded up front, so switching between them does no I/O.
        val pictures = list.map { e -> assets.open(PoseLibrary.examplePath(this, e.pack, e.id)!!).use { BitmapFactory.decodeStream(it) } }
        fun showAt(k: Int) {
            // Wraps both ways, e.g. going back from 0 in a list of four shows index 3.
            i = (k + list.size) % list.size
            val e = list[i]
            ex.tvTitle.text = e.name
            ex.ivHero.setImageBitmap(pictures[i])
            ex.tvAiLabel.text = L10n.t("示意图")
            ex.tvComposition.text = "${e.angle} · ${e.facing} · ${e.bodyPart}\n" +
                (PoseLibrary.loadPackPose(this, e)?.instruction ?: "")
            // The current thumbnail is fully opaque and the others are dimmed to 0.45.
            for (j in 0 until ex.rowShots.childCount) ex.rowShots.getChildAt(j).alpha = if (j == i) 1f else 0.45f
        }
        list.forEachIndexed { j, e ->
            ex.rowShots.addView(ImageView(this).apply {
                setImageBitmap(pictures[j]); contentDescription = e.name
                setOnClickListener { showAt(j) }
            }, LinearLayout.LayoutParams((48 * d).toInt(), (64 * d).toInt()).apply { marginEnd = (6 * d).toInt() })
        }
        ex.btnPrev.setOnClickListener { showAt(i - 1) }
        ex.btnNext.setOnClickListener { showAt(i + 1) }
        // Makes the shown pose the reference and closes the viewer.
        ex.btnUse.setOnClickListener { usePackPose(list[i]); dlg.dismiss() }
        showAt(i)
        dlg.show()
    }

    // ---------- device modes ----------

    /** Two-ended modes show the guide pane, on the far side of the hinge where there is one. */
    private fun showDeviceMode(p: DeviceProfile) {
        val b = binding
        b.tvDeviceMode.text = p.serviceLabel
        b.tvPanelHint.text = p.reason
        b.guidePane.visibility = if (p.isTwoEnded) View.VISIBLE else View.GONE
        // A Presentation is used only for a second display on the same device; every other mode
        // keeps the pane here.
        presentGuide(if (p.mode == DeviceMode.DUAL_DISPLAY_SAME_DEVICE) DeviceModeResolver.secondaryDisplay(this) else null)
        b.btnInvite.text = if (p.mode == DeviceMode.DUAL_DEVICE_RELAY) L10n.t("结束双机联动") else L10n.t("邀请另一台设备")
        // With a hinge, the pane takes the share past it: 1 − r of the width at the end for a
        // side-by-side split, else 1 − r of the height at the bottom. E.g. a width of 2000 with r
        // = 0.5 gives 1000.
        if (p.hinge != null) {
            val vertical = p.mode == DeviceMode.DUAL_PANE_SAME_DEVICE
            val r = DeviceModeResolver.hingeRatio(p, b.root.width, b.root.height, vertical)
            b.guidePane.layoutParams = (b.guidePane.layoutParams as FrameLayout.LayoutParams).apply {
                if (vertical) { width = (b.root.width * (1 - r)).toInt(); height = FrameLayout.LayoutParams.MATCH_PARENT; gravity = Gravity.END }
                else { width = FrameLayout.LayoutParams.MATCH_PARENT; height = (b.root.height * (1 - r)).toInt(); gravity = Gravity.BOTTOM }
            }
        }
    }

    /**
     * The Presentation now holding guidePane, if any.
     */
    private var guideShow: Presentation? = null
    /**
     * Captured on the first presentGuide call, while guidePane still sits in the root, so its
     * index and layout params can restore it later.
     */
    private val guideSpot by lazy { binding.root.indexOfChild(binding.guidePane) to binding.guidePane.layoutParams }

    /** On a second display guidePane itself moves into a Presentation there; otherwise it stays in its place here. */
    private fun presentGuide(display: Display?) {
        val pane = binding.guidePane
        val (at, lp) = guideSpot
        // The old Presentation is dismissed and the pane detached from whichever parent holds it,
        // because a view can have only one parent.
        guideShow?.dismiss(); guideShow = null
        (pane.parent as? ViewGroup)?.removeView(pane)
        if (display == null) binding.root.addView(pane, at, lp)
        else guideShow = Presentation(this, display).apply { setContentView(pane); show() }
    }

    // ---------- the panel: tiles to every other screen, account, membership ----------

    private fun bindPanel() {
        val b = binding
        val d = resources.displayMetrics.density
        // Toggles the panel, and with it the button's icon and label.
        b.btnHomeBack.setOnClickListener { showPanel(b.expandPanel.visibility != View.VISIBLE) }
        b.btnMirror.setOnClickListener { b.mirrorPane.visibility = View.VISIBLE }
        b.btnMirrorExit.setOnClickListener { b.mirrorPane.visibility = View.GONE }
        b.btnNextPack.setOnClickListener { nextPack() }
        b.tvPoseCard.setOnClickListener { showPoseCard() }
        b.tvScan.setOnClickListener { openScan() }
        // Toggles between relay mode and single mode, depending on the last resolved profile.
        b.btnInvite.setOnClickListener {
            showDeviceMode(if (DeviceModeResolver.last?.mode == DeviceMode.DUAL_DEVICE_RELAY) DeviceModeResolver.forceSingleMode(this)
                else DeviceModeResolver.forceRelayMode(this))
        }
        b.btnMember.setOnClickListener { buyMember(this) }

        val head = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // an icon button with its word under it
        val wrap = LinearLayout.LayoutParams.WRAP_CONTENT
        // Wraps a 40 dp button and a caption in a vertical column.
        fun labelled(btn: View, word: String) = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(btn, LinearLayout.LayoutParams((40 * d).toInt(), (40 * d).toInt()))
            addView(TextView(this@MainActivity).apply { text = word; setTextColor(Color.WHITE); textSize = 11f }, LinearLayout.LayoutParams(wrap, wrap))
        }
        head.addView(TextView(this).apply {
            text = "👤"; textSize = 20f; gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_circle_white); contentDescription = L10n.t("我的")
            setOnClickListener { MineActivity.start(this@MainActivity) }
        }, LinearLayout.LayoutParams((40 * d).toInt(), (40 * d).toInt()))
        head.addView(TextView(this).apply {
            text = L10n.t("全部功能"); setTextColor(Color.WHITE); textSize = 16f; setPadding((10 * d).toInt(), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(labelled(ImageButton(this).apply {
            setImageResource(R.drawable.ic_settings); setBackgroundResource(R.drawable.bg_icon_circle)
            contentDescription = L10n.t("设置")
            setOnClickListener {
                AlertDialog.Builder(this@MainActivity)
                    .setItems(arrayOf(L10n.t("设置"), L10n.t("开通会员"))) { _, w -> if (w == 0) SettingsActivity.start(this@MainActivity) else buyMember(this@MainActivity) }
                    .show()
            }
        }, L10n.t("设置")))
        head.addView(labelled(ImageButton(this).apply {
            id = R.id.btnClose
            setImageResource(R.drawable.ic_collapse); setBackgroundResource(R.drawable.bg_icon_circle)
            contentDescription = getString(R.string.btn_back_capture)
            setOnClickListener { showPanel(false) }
        }, L10n.t("收起")), LinearLayout.LayoutParams(wrap, wrap).apply { marginStart = (8 * d).toInt() })
        // The header goes at index 0, above the tile rows.
        b.expandPanel.addView(head, 0)

        // the tiles, three to a row
        val tiles = listOf<Triple<Int, String, () -> Unit>>(
            Triple(R.drawable.ic_tile_camera, getString(R.string.capture_title)) { showPanel(false) },
            Triple(R.drawable.ic_tile_scan, L10n.t("扫描文档")) { openScan() },
            Triple(R.drawable.ic_tile_doclib, getString(R.string.doclib_title)) { DocLibraryActivity.start(this) },
            Triple(R.drawable.ic_tile_cutout, L10n.t("智能抠图")) { CutoutActivity.start(this) },
            Triple(R.drawable.ic_tile_idphoto, L10n.t("证件照")) { CutoutActivity.start(this, CutoutEngine.Spec.ONE.name) },
            Triple(R.drawable.ic_tile_colorize, L10n.t("老照片上色")) { ColorizeActivity.start(this) },
            Triple(R.drawable.ic_tile_inpaint, L10n.t("去水印 / 去杂物")) { InpaintActivity.start(this) },
            Triple(R.drawable.ic_tile_portrait, L10n.t("人像修复")) { PortraitFixActivity.start(this) },
            Triple(R.drawable.ic_tile_trophy, L10n.t("作品广场")) { WorksActivity.start(this) },
            Triple(R.drawable.ic_tile_gallery, L10n.t("相册修图")) { pickImage.launch("image/*") },
        )
        // A new row starts every three tiles and is inserted at 1 + k / 3, just below the header.
        // With ten tiles, rows land at 1 to 4 and the last holds one tile.
        var row: LinearLayout? = null
        tiles.forEachIndexed { k, (icon, label, open) ->
            if (k % 3 == 0) row = LinearLayout(this).also { b.expandPanel.addView(it, 1 + k / 3) }
            row!!.addView(TextView(this).apply {
                text = label; setTextColor(Color.WHITE); textSize = 12f; gravity = Gravity.CENTER
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                setPadding(0, (10 * d).toInt(), 0, (10 * d).toInt())
                setOnClickListener { open() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Shows the current state first, then follows later changes until onDestroy clears the
        // callback.
        showMember(MemberPay.state)
        MemberPay.onStateChanged = { showMember(it) }
        // The camera extension probe runs on the IO dispatcher; only the summary text is set on
        // the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val ext = CameraExtProbe.probe(applicationContext)
            withContext(Dispatchers.Main) { b.tvCamExt.text = ext.summary }
        }
    }

    private fun openScan() = startActivity(Intent(this, ScanCaptureActivity::class.java))

    private fun showPanel(open: Boolean) {
        binding.expandPanel.visibility = if (open) View.VISIBLE else View.GONE
        binding.btnHomeBack.setImageResource(if (open) R.drawable.ic_back else R.drawable.ic_menu)
        // the word under the button follows its icon
        ((binding.btnHomeBack.parent as ViewGroup).getChildAt(1) as TextView).text = L10n.t(if (open) "返回" else "菜单")
    }

    private fun showMember(st: MemberState) {
        // A missing expiry text shows as "-".
        binding.tvMember.text = if (st.active) String.format(L10n.t("✅ 会员 · 有效期至 %s"), st.expiresAtText ?: "-")
            else L10n.t(getString(R.string.member_price_hint))
        binding.btnMember.text = if (st.active) L10n.t("续费会员") else L10n.t("开通会员")
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQ_CAMERA = 10

        /** The year plan through one of the payment channels this device supports (⚙, btnMember, the scanner's watermark notice). */
        fun buyMember(a: AppCompatActivity) {
            fun toast(msg: String) = Toast.makeText(a, msg, Toast.LENGTH_SHORT).show()
            val channels = PaymentProviders.supported(a)
            // With no supported channel it only toasts and returns.
            if (channels.isEmpty()) return toast(L10n.t("当前设备没有可用的支付方式"))
            AlertDialog.Builder(a).setTitle(L10n.t("开通会员"))
                .setItems(channels.map { "${it.channel.label}（${it.channel.hint}）" }.toTypedArray()) { _, w ->
                    channels[w].buy(a, MemberPay.PLAN_ID) { r ->
                        a.runOnUiThread {
                            // Paid only once the member state says so: WeChat answers ok when it opens, and its payment answer comes later.
                            val paid = MemberPay.state.active
                            if (paid) Track.pay(a.lifecycleScope)
                            // A toast appears when the purchase is paid or has failed; an ok
                            // answer without an active membership stays silent.
                            if (paid || !r.ok) toast(r.message ?: if (paid) L10n.t("会员已开通") else L10n.t("支付未完成"))
                        }
                    }
                }.show()
        }
    }
}
