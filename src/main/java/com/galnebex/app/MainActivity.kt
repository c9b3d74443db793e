package com.galnebex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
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
import com.galnebex.app.databinding.ActivityMainBinding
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

/** The camera screen: preview, per-frame coaching, reference pose alignment and the shutter. */
class MainActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var binding: ActivityMainBinding
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val poseDetector = PoseDetection.getClient(
        PoseDetectorOptions.Builder().setDetectorMode(PoseDetectorOptions.STREAM_MODE).build())
    private lateinit var sceneClassifier: TfliteSceneClassifier
    private val gate = ShotQualityGate()

    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var lensFront = false
    private var flashOn = false
    private val zoom = Ref.FloatRef().apply { element = 1f }
    private val zoomFit = Ref.FloatRef().apply { element = 1f }

    // sensors: roll (tilt), pitch and shake
    @Volatile private var tiltDeg = 0f
    @Volatile private var pitchDeg = 0f
    @Volatile private var shake = 0f

    // per-frame state
    @Volatile private var chosenScene: Scene? = null
    @Volatile private var scene = Scene.GENERAL
    @Volatile private var lastHit: SceneHit? = null
    private var lastClassifyAt = 0L
    private var lastVlmAt = 0L
    @Volatile private var refPose: SuggestedPose? = null
    @Volatile private var lastSignals = FrameSignals()
    @Volatile private var lastPoints: List<PointF> = emptyList()
    @Volatile private var lastPosture: PostureHit? = null
    @Volatile private var lastAlignment = 0f
    private var shownSuggestions: List<String> = emptyList()
    private var coachOn = true
    private var feedbackOn = true
    private var benchFree: Pair<String, Int>? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyToCache(uri)?.let { openEditor(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(applicationContext)
        MemberPay.init(applicationContext)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        Track.appOpen(lifecycleScope)

        Catalog.load(this)
        PoseLibrary.load(this)
        OnDeviceVlm.init(this)
        sceneClassifier = TfliteSceneClassifier(applicationContext)
        analysisExecutor.execute { sceneClassifier.init() }

        buildSceneTabs()
        bindControls()
        DeviceModeResolver.observe(this) { p ->
            binding.tvDeviceMode.text = p.serviceLabel
            binding.tvPanelHint.text = p.reason
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                toast(getString(R.string.permission_camera_rationale))
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
        else binding.tvCoachTip.text = getString(R.string.permission_camera_rationale)
    }

    override fun onResume() {
        super.onResume()
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
        poseDetector.close()
        sceneClassifier.close()
    }

    override fun onSensorChanged(e: SensorEvent) {
        val (x, y, z) = Triple(e.values[0], e.values[1], e.values[2])
        tiltDeg = Math.toDegrees(atan2(x, y).toDouble()).toFloat()
        pitchDeg = Math.toDegrees(atan2(z, sqrt(x * x + y * y)).toDouble()).toFloat()
        // shake: smoothed departure of the acceleration from gravity, 1 m/s² reading 0.5
        val dev = abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) / 2f
        shake = (shake * 0.8f + dev * 0.2f).coerceIn(0f, 1f)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // ---------- camera ----------

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(binding.previewView.surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { image -> analyze(image) }
                val capture = ImageCapture.Builder()
                    .setFlashMode(if (flashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
                    .build()
                imageCapture = capture
                provider.unbindAll()
                val selector = if (lensFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                camera = provider.bindToLifecycle(this, selector, preview, analysis, capture)
                camera?.cameraControl?.setZoomRatio(zoom.element)
            } catch (_: Throwable) { toast(L10n.t("相机启动失败")) }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun setZoom(r: Float) {
        zoom.element = r
        camera?.cameraControl?.setZoomRatio(r)
        listOf(binding.tvZoom1 to 1f, binding.tvZoom2 to 2f, binding.tvZoom4 to 4f).forEach { (tv, z) ->
            tv.setTextColor(if (z == r) Color.parseColor("#FFD54F") else Color.WHITE)
        }
    }

    /** One frame: signals, pose, scene, coach, posture, suggestions, alignment, advice, auto shutter. */
    private fun analyze(image: ImageProxy) {
        val t0 = System.currentTimeMillis()
        val base = frameSignals(image)
        val bmp = scaledFrame(image)
        image.close()

        val pose = try { Tasks.await(poseDetector.process(InputImage.fromBitmap(bmp, 0))) } catch (_: Exception) { null }
        val pts = pose?.let { poseToNormPoints(it, bmp.width, bmp.height) } ?: emptyList()
        val seen = pts.filter { it.x >= 0f }
        val minX = seen.minOfOrNull { it.x } ?: 0f; val maxX = seen.maxOfOrNull { it.x } ?: 0f
        val minY = seen.minOfOrNull { it.y } ?: 0f; val maxY = seen.maxOfOrNull { it.y } ?: 0f
        val sig = base.copy(
            hasPerson = seen.isNotEmpty(),
            subjectRatio = (maxX - minX) * (maxY - minY),
            subjectCut = seen.isNotEmpty() && (minX < 0.02f || minY < 0.02f || maxX > 0.98f || maxY > 0.98f),
            pitchDeg = pitchDeg, tiltDeg = tiltDeg, shake = shake,
            frontCamera = lensFront,
        )

        val now = System.currentTimeMillis()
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

        val ref = refPose
        val align = if (ref != null && sig.hasPerson) SkeletonAlign.analyze(pts, ref.skeleton, PoseLibrary.bones()) else null
        val alignment = align?.score ?: 0f
        val advice = InstructionEngine.advise(sig.tiltDeg, sig.brightness, sig.shake, alignment, ref?.tip ?: "", align)
            .filter { it.isNotBlank() }
        val vlm = if (now - lastVlmAt >= 2000) {
            lastVlmAt = now
            OnDeviceVlm.advise(AdvisorContext(sig.tiltDeg, sig.brightness, sig.shake, alignment,
                ref?.title ?: "", align?.dynamicInstruction ?: ""))
        } else null
        val fire = gate.feed(sig, alignment)
        val near = gate.getNearReady()

        lastSignals = sig.copy(alignment = alignment); lastPoints = pts
        lastPosture = if (sig.hasPerson) posture else null; lastAlignment = alignment
        val ms = System.currentTimeMillis() - t0
        val fw = bmp.width; val fh = bmp.height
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
        val src = image.toBitmap()
        val s = minOf(1f, 480f / maxOf(src.width, src.height))
        val m = Matrix().apply { postScale(s, s); postRotate(image.imageInfo.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true).also { if (it !== src) src.recycle() }
    }

    private fun show(
        sig: FrameSignals, sc: Scene, tips: List<String>, posture: PostureHit, picks: List<SuggestedPose>,
        pts: List<PointF>, align: AlignResult?, advice: List<String>, near: Boolean, fw: Int, fh: Int,
    ) {
        val b = binding
        b.tvScene.text = "${sc.icon} ${sc.displayLabel()}"
        b.tvScan.visibility = if (sc == Scene.DOCUMENT) View.VISIBLE else View.GONE
        b.tvPosture.text = if (sig.hasPerson) "${postureLabel(posture.posture)} · ${posture.reason}" else L10n.t("未检测到人")

        val ready = tips.isEmpty()
        b.tvCoachTip.text = when {
            !ready -> tips.joinToString("\n")
            align != null -> getString(if (align.score >= 0.8f) R.string.coach_pose_ready else R.string.coach_adjust)
            else -> getString(R.string.coach_ready)
        }
        b.coachDot.setBackgroundColor(if (ready) Color.parseColor("#3DDC84") else Color.parseColor("#FFC107"))

        // suggestions: one silhouette each, rebuilt only when the list changes
        val titles = picks.take(8).map { it.title }
        if (titles != shownSuggestions) {
            shownSuggestions = titles
            b.silStrip.removeAllViews()
            val d = resources.displayMetrics.density
            picks.take(8).forEach { sp ->
                b.silStrip.addView(SilhouetteView(this).apply {
                    kind = sp.sil
                    contentDescription = sp.title
                    silColor = if (refPose?.title == sp.title) Color.parseColor("#FFD54F") else Color.parseColor("#3FD0C9")
                    setOnClickListener { choose(sp) }
                }, LinearLayout.LayoutParams((56 * d).toInt(), (84 * d).toInt()).apply { marginEnd = (6 * d).toInt() })
            }
        }

        val ref = refPose
        val bones = PoseLibrary.bones()
        val user = if (sig.hasPerson) pts else emptyList()
        val ghost = ref?.skeleton ?: emptyList()
        val bad = align?.badBones ?: emptySet()
        listOf(b.overlayView, b.guideOverlay, b.mirrorOverlay).forEach { it.setPose(user, ghost, bones, bad, fw, fh) }
        b.progressAlignment.progress = ((align?.score ?: 0f) * 100).toInt()
        b.tvAlignDiff.text = align?.let { "${(it.score * 100).toInt()}% · ${it.dynamicInstruction}" } ?: ""

        val instr = advice.take(2).joinToString("\n")
        b.tvInstruction.text = instr
        b.tvGuideTitle.text = "${sc.icon} ${sc.displayLabel()}"
        b.tvGuidePose.text = ref?.title ?: ""
        b.tvGuideInstr.text = instr
        b.tvMirrorPhotographer.text = sc.displaySecret()
        b.tvMirrorPose.text = ref?.title ?: ""
        b.tvMirrorInstr.text = align?.dynamicInstruction ?: instr
        b.tvMirrorCoach.text = tips.firstOrNull() ?: ""
        b.tvMirrorReady.text = if (near) L10n.t("马上自动拍摄，保持住") else ""

        b.tvLightMeter.text = "光 ${"█".repeat((sig.brightness * 10).toInt().coerceIn(0, 10))}"
        b.tvBright.text = "亮度 %.2f · 暗 %d%% · 过曝 %d%%".format(sig.brightness, (sig.darkRatio * 100).toInt(), (sig.blowRatio * 100).toInt())
        b.tvLevel.text = "水平 %.0f° · 俯仰 %.0f°".format(sig.tiltDeg, sig.pitchDeg)
        b.tvShake.text = "抖动 %.2f · 清晰 %.0f".format(sig.shake, sig.blurVar)
    }

    private fun postureLabel(p: Posture) = when (p) {
        Posture.STANDING -> L10n.t("站姿")
        Posture.SITTING -> L10n.t("坐姿")
        Posture.LYING -> L10n.t("躺姿")
        Posture.HALF_BODY -> L10n.t("半身")
    }

    private fun choose(sp: SuggestedPose) {
        refPose = sp
        gate.reset()
        binding.tvPoseName.text = sp.title
        for (i in 0 until binding.silStrip.childCount) {
            val v = binding.silStrip.getChildAt(i) as? SilhouetteView ?: continue
            v.silColor = if (v.contentDescription == sp.title) Color.parseColor("#FFD54F") else Color.parseColor("#3FD0C9")
        }
    }

    // ---------- controls ----------

    private fun buildSceneTabs() {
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

    private fun chooseScene(s: Scene?) {
        chosenScene = s
        if (s != null) scene = s
        for (i in 0 until binding.sceneTabRow.childCount) {
            val tv = binding.sceneTabRow.getChildAt(i) as TextView
            tv.setTextColor(if (tv.tag == s) Color.parseColor("#FFD54F") else Color.WHITE)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindControls() {
        val b = binding
        b.btnShutter.setOnClickListener { shoot() }
        b.btnMirrorShutter.setOnClickListener { shoot() }
        b.btnGallery.setOnClickListener { pickImage.launch("image/*") }
        b.btnBench.setOnClickListener { bench() }
        b.btnFlip.setOnClickListener { lensFront = !lensFront; startCamera() }
        b.btnFlash.setOnClickListener {
            flashOn = !flashOn
            imageCapture?.flashMode = if (flashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
            b.btnFlash.alpha = if (flashOn) 1f else 0.5f
        }
        b.btnFlash.alpha = 0.5f
        b.tvZoom1.setOnClickListener { setZoom(1f) }
        b.tvZoom2.setOnClickListener { setZoom(2f) }
        b.tvZoom4.setOnClickListener { setZoom(4f) }
        // pinch: ZoomScaleListener keeps the total scale (1x..6x) in zoom; the camera follows it
        val pinch = ScaleGestureDetector(this, ZoomScaleListener(zoom, zoomFit, Matrix(), b.overlayView))
        b.overlayView.setOnTouchListener { _, ev ->
            pinch.onTouchEvent(ev)
            camera?.cameraControl?.setZoomRatio(zoom.element)
            true
        }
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
            gate.enabled = !gate.enabled
            b.btnToggleAutoShutter.text = if (gate.enabled) L10n.t("自动快门 开") else L10n.t("自动快门 关")
        }
    }

    // ---------- shutter ----------

    private fun takePhoto(then: (String, Bitmap) -> Unit) {
        val cap = imageCapture ?: return
        cap.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                var bmp = image.toBitmap()
                val rot = image.imageInfo.rotationDegrees
                image.close()
                if (rot != 0) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rot.toFloat()) }, true)
                then(saveBitmapToCache(this@MainActivity, bmp, "shot_${System.currentTimeMillis()}.jpg"), bmp)
            }
            override fun onError(e: ImageCaptureException) {
                toast(String.format(L10n.t("拍摄失败：%s"), e.message ?: ""))
            }
        })
    }

    private fun shoot() = takePhoto { path, _ ->
        Track.photoTaken(lifecycleScope)
        openEditor(path, shotContext())
    }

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
        val nose = lastPoints.getOrNull(0)?.takeIf { ctx != null && it.x >= 0f }
        val ref = refPose
        startActivity(Intent(this, EditorActivity::class.java)
            .putExtra("PATH", path)
            .putExtra("NOSE_X", nose?.x ?: -1f)
            .putExtra("NOSE_Y", nose?.y ?: -1f)
            .putExtra("SCENE_LABEL", scene.displayLabel())
            .putExtra("SCENE_SECRET", scene.displaySecret())
            .putExtra("POSE_NAME", ref?.title ?: "")
            .putExtra("POSE_TIP", ref?.tip ?: "")
            .apply { if (ctx != null) putExtra("SHOT_CONTEXT", ctx) })
    }

    /** A free shot first, then a guided one; both scored, then compared. */
    private fun bench() {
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

    private fun copyToCache(uri: Uri): String? = try {
        val f = File(cacheDir, "pick_${System.currentTimeMillis()}.jpg")
        contentResolver.openInputStream(uri)?.use { input -> f.outputStream().use { input.copyTo(it) } }
        if (f.length() > 0) f.absolutePath else null
    } catch (_: Exception) { null }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        private const val REQ_CAMERA = 10
    }
}
