/*
 * Runs a foreground service that mirrors the screen into an ImageReader and, on a background
 * HandlerThread, turns throttled frames into bitmaps, trims dark borders, rotates portrait frames,
 * and runs a detector, a drum-state classifier and OCR on them. The results feed a PhaseTracker.
 * Its lineup snapshots, per-frame detection summaries and status and error events are posted to
 * the main thread, passed to the listener the companion holds, and used to drive an optional
 * overlay. The companion keeps process-wide state, such as the overlay flag, recommendation,
 * style, name maps and the running instance, and Bridge writes that state from outside the
 * service. startCapture must run before any frame arrives. stopCapture tears down in a fixed
 * order: listener, display, reader, projection, and finally the models under the shared lock.
 */
package com.example.yysrank_mobile.battleassist

import G2.c_2
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import t.e_2
import app.engine.BattleAssistFileLog
import app.engine.LineupSnapshot
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * One instance is registered in the companion while it is alive, so Bridge calls reach its overlay
 * only between onCreate and onDestroy.
 */
class BattleAssistCaptureService : Service() {

    /**
     * The projection, display, reader, thread and handler are all built in startCapture or
     * createVirtualDisplay, and stopCapture nulls them again.
     */
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var captureThread: HandlerThread? = null
    private var captureHandler: Handler? = null

    /**
     * Models are created lazily on the first inference that needs them, always while holding lock,
     * and stopCapture closes them under the same lock.
     */
    private var detector: YoloDetector? = null
    private var phaseClassifier: BattleStateClassifier? = null
    private var ocrModel: OcrEngine? = null
    /**
     * Limits the "frame" status event to at most one every 250 ms, whatever the inference rate.
     */
    private var lastFrameReportMs: Long = 0
    /**
     * Inference runs only when at least inferenceIntervalMs has passed since this timestamp.
     * updateInferenceInterval switches the interval between 250 and 1000 ms.
     */
    private var lastInferenceMs: Long = 0
    private var inferenceIntervalMs: Long = INFERENCE_INTERVAL_SELECTION_MS
    /**
     * 0 means no centre has been found yet. computeCenterX then falls back to half the frame
     * width, and recognizeShishenNames uses the result to decide left or right.
     */
    private var centerX: Float = 0f
    private val phaseTracker = PhaseTracker()
    private var overlayController: BattleAssistOverlay? = null
    /**
     * Written on the main thread by startCapture and stopCapture and read on the capture thread,
     * hence volatile. While it is set, frames are drained and dropped.
     */
    @Volatile
    private var paused = false
    /**
     * Set by captureDebugFrame and cleared by the next frame that reaches onFrameAvailable
     * unpaused. That frame is then saved in full.
     */
    @Volatile
    private var debugFramePending = false

    private val logTag = "BattleAssist"

    /**
     * Guards the models, centerX and phaseTracker, so teardown cannot close a model while an
     * inference is using it.
     */
    private val lock = Any()

    /**
     * Status keys already sent by reportStatusDeduped during this capture session. startCapture
     * clears it so the trace statuses appear again on each run.
     */
    private val reportedKeys = linkedSetOf<String>()
    /**
     * Starts true, so a stopCapture from onDestroy without a prior start does nothing.
     */
    @Volatile
    private var stopped = true

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Setting alive and runningService here lets isRunning and Bridge see the instance even before
     * capture has started.
     */
    override fun onCreate() {
        super.onCreate()
        alive = true
        runningService = this
        reportStatus("created", "实时识别服务已创建")
    }

    /**
     * Capture is torn down before the overlay release is queued. alive and runningService are
     * cleared so that later Bridge calls do nothing.
     */
    override fun onDestroy() {
        stopCapture()
        postReleaseOverlay()
        alive = false
        runningService = null
        reportStatus("stopped", "实时识别服务已停止")
        super.onDestroy()
    }

    /**
     * A sticky restart delivers a null intent, whose null action falls into the empty branch.
     * Reaching ACTION_START means intent is non-null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startCapture(intent!!)
            ACTION_STOP -> stopSelf()
            ACTION_SYNC_OVERLAY -> syncOverlay()
            ACTION_CAPTURE_DEBUG_FRAME -> captureDebugFrame()
            ACTION_SHOW_REPORT_SAVED -> showReportSavedOverlay()
            else -> {}
        }
        return START_STICKY
    }

    /**
     * Resets per-session state, enters the foreground, then builds the projection from the
     * permission result in the extras. The foreground notification is started before
     * getMediaProjection because the platform expects a running media-projection foreground
     * service at that point.
     */
    private fun startCapture(intent: Intent) {
        paused = false
        stopped = false
        centerX = 0f
        inferenceIntervalMs = INFERENCE_INTERVAL_SELECTION_MS
        logDeviceInfo()
        setBoolCrashKey(CUSTOM_KEY_SERVICE_RUNNING, true)
        synchronized(reportedKeys) { reportedKeys.clear() }
        startForegroundNotification()
        val resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED)
        // The extras "resultCode" and "resultData" carry the result of the screen-capture
        // permission prompt.
        @Suppress("DEPRECATION")
        val resultData = intent.getParcelableExtra<Intent>("resultData")
        // Either a denied prompt or an intent without the extras ends the service here.
        if (resultCode == Activity.RESULT_CANCELED || resultData == null) {
            reportError("missing_projection", "录屏授权数据缺失")
            stopSelf()
            return
        }

        // This thread's handler serves the projection callback, the image listener and the virtual
        // display, so all frame work runs off the main thread.
        captureThread = HandlerThread("BattleAssistCapture").also {
            it.start()
            captureHandler = Handler(it.looper)
        }

        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjection = manager.getMediaProjection(resultCode, resultData)
        // When the system ends the projection, stopSelf leads to onDestroy and then to
        // stopCapture.
        mediaProjection?.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                reportStatus("projection_stopped", "系统已停止录屏")
                stopSelf()
            }
        }, captureHandler)

        createVirtualDisplay()
        scheduleOverlaySync()
        reportStatus("running", "实时识别服务运行中")
    }

    /**
     * Teardown order matters. paused is set first so frame callbacks already running drop out at
     * their checks. The listener is then removed so no new frames are delivered, before the
     * display, reader and projection are released.
     */
    private fun stopCapture() {
        if (stopped) return
        stopped = true
        paused = true
        // Removing the listener before releasing the display stops further onFrameAvailable calls
        // from being queued.
        imageReader?.setOnImageAvailableListener(null, null)
        virtualDisplay?.release()
        virtualDisplay = null
        // The reader is closed on the capture thread, after a frame callback running there ends.
        val reader = imageReader
        captureHandler?.post { reader?.close() }
        imageReader = null
        mediaProjection?.stop()
        mediaProjection = null
        // Models are closed only after the listener is removed and the reader's close is queued.
        // The lock keeps them open until a running inference finishes.
        synchronized(lock) {
            detector?.close()
            detector = null
            phaseClassifier?.close()
            phaseClassifier = null
            ocrModel?.close()
            ocrModel = null
        }
        // quitSafely lets the queued reader close run before the looper ends.
        captureThread?.quitSafely()
        captureThread = null
        captureHandler = null
        setBoolCrashKey(CUSTOM_KEY_SERVICE_RUNNING, false)
    }

    /**
     * Reached from ACTION_SYNC_OVERLAY and from Bridge.setOverlayEnabled(false). When the overlay
     * is enabled it is shown and refreshed from the stored recommendation; otherwise it is
     * released.
     */
    private fun syncOverlay() {
        if (overlayEnabled) {
            scheduleOverlaySync()
            postRecommendationOverlay()
            return
        }
        postReleaseOverlay()
    }

    /**
     * The reader matches the real display size taken once at start, uses RGBA_8888 and holds at
     * most 2 images. A later rotation does not resize it. AUTO_MIRROR makes the virtual display
     * mirror the default display into the reader's surface.
     */
    private fun createVirtualDisplay() {
        val metrics = getRealDisplayMetrics()
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader?.setOnImageAvailableListener({ reader ->
            onFrameAvailable(metrics, reader)
        }, captureHandler)

        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "BattleAssistCapture",
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface,
            null,
            captureHandler,
        )
    }

    /**
     * Runs on the capture thread. When paused, the latest image is still acquired and closed so
     * buffered frames are released rather than held in the reader's two slots. Otherwise one image
     * may be saved as a debug frame, may be inferred on, and is always closed before the frame
     * status is reported.
     */
    private fun onFrameAvailable(metrics: DisplayMetrics, reader: ImageReader) {
        if (paused) { reader.acquireLatestImage()?.close(); return }
        val image = reader.acquireLatestImage() ?: return
        // The debug save runs before inference on the same image. imageToBitmap rewinds the
        // buffer, so both reads start at the first pixel.
        if (debugFramePending) {
            debugFramePending = false
            saveDebugFrame(image, metrics.widthPixels, metrics.heightPixels)
        }
        val now = System.currentTimeMillis()
        // Throttle example: with a 250 ms interval and lastInferenceMs 1000, a frame at 1200 is
        // skipped and one at 1250 runs. While detection is disabled, frames are still drained and
        // reported.
        if (detectionEnabled && now - lastInferenceMs >= inferenceIntervalMs) {
            lastInferenceMs = now
            runInference(image)
        }
        // runInference copies the pixels into a bitmap, so the image can be closed right after it
        // returns.
        image.close()
        if (now - lastFrameReportMs >= 250) {
            lastFrameReportMs = now
            reportStatus("frame", "已捕获 ${metrics.widthPixels}x${metrics.heightPixels} 画面")
        }
    }

    /**
     * Real metrics include the system bars, matching the full screen that the virtual display
     * mirrors.
     */
    @Suppress("DEPRECATION")
    private fun getRealDisplayMetrics(): DisplayMetrics {
        val metrics = DisplayMetrics()
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    /**
     * Carries everything computed under lock out of the synchronized block, so logging and event
     * posting run without holding it.
     */
    private data class InferenceResult(
        val detections: List<YoloDetector.Detection>,
        val drumResults: List<BattleStateClassifier.StateClassification>,
        val phase: BattleStateClassifier.StateClassification?,
        val ocrResults: List<OcrMatch>,
        val centerX: Float,
        val frameWidth: Int,
        val frameHeight: Int,
    )

    /**
     * Conversion, cropping and rotation happen before taking the lock. Detection, drum
     * classification, phase choice, centre finding, tracker update and OCR happen inside it, in
     * that order, because each step uses the previous ones. Logging, interval change, overlay and
     * events follow after the lock is released. Any exception is reported as "detection_failed".
     */
    private fun runInference(image: Image) {
        if (paused) return
        try {
            val raw = imageToBitmap(image, image.width, image.height)
            val cropped = cropAndRotate(raw)
            setIntCrashKey(CUSTOM_KEY_FRAME_WIDTH, cropped.width)
            setIntCrashKey(CUSTOM_KEY_FRAME_HEIGHT, cropped.height)
            reportStatusDeduped("trace_frame_ready", "识别定位：画面已准备 ${cropped.width}x${cropped.height}")

            // paused is checked again here because stopCapture may have closed the models while
            // this thread waited for the lock. The bare return leaves runInference entirely.
            val result = synchronized(lock) {
                if (paused) { cropped.recycle(); return }
                val w = cropped.width
                val h = cropped.height
                // Debug builds write each inference input to disk and keep only the newest 8 of
                // them.
                if (isDebuggable()) saveBitmapToDisk(cropped, "battle_assist_inference_probe", maxKeep = 8)
                val det = ensureDetector()
                reportStatusDeduped("trace_detector_start", "识别定位：开始检测模型推理")
                val detections = det.detect(cropped) { s, m ->
                    reportStatusDeduped(s, m)
                }.detections
                reportStatusDeduped("trace_detector_done", "识别定位：检测模型推理完成 ${detections.size} 个目标")
                reportStatusDeduped("trace_cls_start", "识别定位：开始阶段分类")
                val drumResults = recognizeDrums(cropped, detections)
                reportStatusDeduped("trace_cls_done", "识别定位：阶段分类完成 ${drumResults.size} 个结果")
                val phase = pickPhase(detections, drumResults)
                // A start screen resets the tracker and clears centerX before computeCenterX, so
                // the new match takes its centre from that frame's search_opponent or scene_switch
                // box.
                val searchOpponentPhase = isStartPhase(detections, phase)
                if (searchOpponentPhase) { phaseTracker.reset(); centerX = 0f }
                val cx = computeCenterX(cropped.width, detections, phase)
                // The tracker gets the phase only for menu phases, and not on battle or
                // scene-switch frames unless the phase is "start".
                if (shouldUpdateTracker(detections, phase) && phase != null) phaseTracker.update(phase.label, phase.confidence)
                // OCR runs only in ban or pick phases without a transition on screen. The side of
                // each title is judged against cx from this same frame.
                val ocrResults = if (shouldRunOcr(detections, phase) && !paused) {
                    reportStatusDeduped("trace_ocr_start", "识别定位：开始 OCR")
                    recognizeShishenNames(cropped, detections, cx).also {
                        reportStatusDeduped("trace_ocr_done", "识别定位：OCR 完成 ${it.size} 个结果")
                    }
                } else emptyList()
                cropped.recycle()
                InferenceResult(detections, drumResults, phase, ocrResults, cx, w, h)
            }

            val (detections, drumResults, phase, ocrResults, resultCenterX, frameWidth, frameHeight) = result
            // Counts detections per label. For example, two drums and one hp give the summary
            // "drum=2, hp=1", and no detections give the fixed empty message.
            val grouped = detections.groupingBy { it.label }.eachCount()
            val summary = if (grouped.isEmpty()) "未检测到目标" else grouped.entries.joinToString(", ") { "${it.key}=${it.value}" }
            // The preview lists at most 8 boxes as label, score with two decimals, and integer
            // corners.
            val preview = detections.take(8).joinToString(" | ") { det ->
                "${det.label} ${"%.2f".format(det.score)} [${det.x1.toInt()},${det.y1.toInt()},${det.x2.toInt()},${det.y2.toInt()}]"
            }
            Log.d(logTag, "detections: $summary")
            BattleAssistFileLog.INSTANCE.logMessage("detections: $summary phase=${phase?.label ?: ""} ocr=${ocrResults.joinToString("/") { "${it.side}:${it.name}" }}")
            Log.d(logTag, "frame: ${frameWidth}x${frameHeight}, centerX=${"%.1f".format(resultCenterX)}")
            if (preview.isNotEmpty()) Log.d(logTag, "boxes: $preview")
            if (drumResults.isNotEmpty()) Log.d(logTag, "drums: ${drumResults.joinToString(" | ") { "${it.label} ${"%.2f".format(it.confidence)}" }}")
            if (ocrResults.isNotEmpty()) Log.d(logTag, "ocr: ${ocrResults.joinToString(" | ") { "${it.side} ${it.text} -> ${it.name} ${"%.2f".format(it.score)}" }}")

            // The interval chosen from this frame applies from the next frame onward.
            updateInferenceInterval(detections)
            postPhaseOverlay(phase)
            // A frame with hp, win or loss means a battle is on or over. The tracker is reset, the
            // overlay goes idle, and the snapshot stays null, so no lineup is reported. Otherwise
            // the OCR matches are fed in and the tracker's current lineup is read.
            val snapshot = if (hasBattleStats(detections)) { phaseTracker.reset(); postIdleOverlay(); null }
                else { phaseTracker.observe(ocrResults); phaseTracker.lineupSnapshot() }
            Log.d(logTag, "tracker: phase=${phaseTracker.currentPhase()} snapshot=${snapshot?.let { "left=${it.leftNames} right=${it.rightNames} ban=${it.banNames}" } ?: "unchanged"}")

            val message = if (phase != null) "$summary / 阶段 ${phase.label}" else summary
            val phaseLabel = phase?.label ?: ""
            // Drum and OCR results are flattened into plain maps so the posted event holds only
            // maps, lists, strings and numbers.
            val drumMaps = drumResults.map { d -> mapOf("classId" to d.classId, "label" to d.label, "confidence" to d.confidence) }
            val ocrMaps = ocrResults.map { o -> mapOf("side" to o.side, "text" to o.text, "shishenId" to o.id, "shishenName" to o.name, "score" to o.score) }
            postEvent(mapOf(
                "type" to "detections", "status" to "running", "message" to message,
                "detections" to grouped, "centerX" to resultCenterX, "phase" to phaseLabel,
                "phaseConfidence" to (phase?.confidence ?: 0f), "drums" to drumMaps, "ocrResults" to ocrMaps,
                "timestamp" to System.currentTimeMillis(),
            ))
            // Posted after the detection event, so a listener receives the frame summary before
            // the lineup built from it.
            snapshot?.let { reportLineup(it) }
        } catch (e: Exception) {
            // When the exception has no message, a fixed message is sent instead.
            reportError("detection_failed", e.message ?: "检测模型运行失败")
        }
    }

    /**
     * Called only under lock, so one detector at most is built per session. Its load statuses go
     * through reportStatus and are not deduplicated.
     */
    private fun ensureDetector(): YoloDetector {
        return detector ?: run {
            reportStatus("loading_model", "正在加载检测模型...")
            YoloDetector(applicationContext).also { detector = it; reportStatus("model_loaded", "检测模型已加载") }
        }
    }

    private fun ensurePhaseClassifier(): BattleStateClassifier {
        return phaseClassifier ?: run {
            reportStatus("loading_cls_model", "正在加载阶段分类模型...")
            BattleStateClassifier(applicationContext).also { phaseClassifier = it; reportStatus("cls_model_loaded", "阶段分类模型已加载") }
        }
    }

    /**
     * side is "left" or "right" relative to the frame centre. text, id, name and score come from
     * the matcher's pick, not the raw OCR text.
     */
    data class OcrMatch(val side: String, val text: String, val id: Int, val name: String, val score: Double)

    /**
     * Takes up to three drum boxes scoring at least 0.5, highest first, and classifies a crop of
     * each. The classifier is loaded only when at least one drum qualifies. The order is kept, so
     * pickPhase's firstOrNull favours the highest-scoring drum whose class confidence reaches 0.5.
     */
    private fun recognizeDrums(bitmap: Bitmap, detections: List<YoloDetector.Detection>): List<BattleStateClassifier.StateClassification> {
        val drums = detections
            .filter { it.label == "drum" && it.score >= 0.5f }
            .sortedByDescending { it.score }
            .take(3)
        if (drums.isEmpty()) return emptyList()
        val classifier = ensurePhaseClassifier()
        return drums.mapNotNull { box ->
            val cropped = cropDrumRegion(bitmap, box) ?: return@mapNotNull null
            // The crop is recycled even when classify throws, so the exception propagates without
            // leaking the crop.
            try { classifier.classify(cropped) } finally { cropped.recycle() }
        }
    }

    /**
     * Title boxes at MIN_TITLE_CONFIDENCE or above are kept only on sides the tracker accepts. The
     * side comes from the box's left edge x1, not its middle: with centerX 540, a box at x1=500,
     * x2=700 counts as left.
     */
    private fun recognizeShishenNames(bitmap: Bitmap, detections: List<YoloDetector.Detection>, centerX: Float): List<OcrMatch> {
        val titles = detections
            .filter { it.label == "shishen_name" && it.score >= MIN_TITLE_CONFIDENCE }
            .filter { phaseTracker.acceptsSide(if (it.x1 < centerX) "left" else "right") }
            .sortedByDescending { it.score }
        // OCR only runs for one or two visible titles and once names are available
        if (titles.isEmpty() || titles.size >= 3) return emptyList()
        // With no shishen names loaded, OCR could match nothing, so the model is not even loaded.
        if (ocrMatcher.nameCount() == 0) return emptyList()

        val ocr = ensureOcrModel()

        val results = mutableListOf<OcrMatch>()
        // A failing title is logged and skipped, and the others still run. Text with no match adds
        // nothing.
        for (title in titles) {
            val side = if (title.x1 < centerX) "left" else "right"
            val cropped = cropTitleRegion(bitmap, title) ?: continue
            try {
                val text = ocr.recognizeText(cropped).text
                val pick = ocrMatcher.match(text) ?: continue
                results += OcrMatch(side, pick.text, pick.id, pick.name, pick.score)
            } catch (e: Exception) {
                Log.w(logTag, "ocr failed: ${e.message}")
            } finally {
                cropped.recycle()
            }
        }
        return results
    }

    private fun ensureOcrModel(): OcrEngine {
        return ocrModel ?: run {
            reportStatus("loading_ocr_model", "正在加载 OCR 模型...")
            OcrEngine(applicationContext).also { ocrModel = it; reportStatus("ocr_model_loaded", "OCR 模型已加载") }
        }
    }

    /**
     * Any hp, win or loss box counts, with no score threshold.
     */
    private fun hasBattleStats(detections: List<YoloDetector.Detection>): Boolean {
        return detections.any {
            it.label == "hp"
                || it.label == "win"
                || it.label == "loss"
        }
    }

    /**
     * The score must be strictly above the threshold, so a score of exactly 0.8 does not count
     * against a 0.8 threshold.
     */
    private fun hasDetection(detections: List<YoloDetector.Detection>, label: String, threshold: Float): Boolean {
        return detections.any { it.label == label && it.score > threshold }
    }

    /**
     * An hp box means battle and slows inference to 1000 ms. Any other detection returns it to 250
     * ms. A frame with no detections keeps the current interval.
     */
    private fun updateInferenceInterval(detections: List<YoloDetector.Detection>) {
        val next = when {
            detections.any { it.label == "hp" } -> INFERENCE_INTERVAL_BATTLE_MS
            detections.isNotEmpty() -> INFERENCE_INTERVAL_SELECTION_MS
            else -> inferenceIntervalMs
        }
        if (next != inferenceIntervalMs) {
            inferenceIntervalMs = next
            Log.d(logTag, "inference interval changed: ${next}ms")
        }
    }

    private fun isDebuggable(): Boolean {
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Rows in the plane may be padded past width pixels. Example: width 1080, pixelStride 4,
     * rowStride 4352 gives 32 padding bytes, so a 1088-wide bitmap takes the whole buffer and a
     * 1080-wide copy drops the padding.
     */
    private fun imageToBitmap(image: Image, width: Int, height: Int): Bitmap {
        val plane = image.planes[0]
        val buffer = plane.buffer
        // Rewinding lets the same image be read twice, once for the debug frame and once for
        // inference.
        buffer.rewind()
        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        val rowPadding = rowStride - pixelStride * width
        val bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buffer)
        val result = Bitmap.createBitmap(bitmap, 0, 0, width, height)
        // The padded bitmap is freed at once. The caller owns only the trimmed copy.
        bitmap.recycle()
        return result
    }

    /**
     * The box is clamped into the bitmap, with right kept at least left+1 and bottom at least
     * top+1. Example: x1=-5 becomes 0. A crop 1 px wide or high yields null, and the caller skips
     * it.
     */
    private fun cropDrumRegion(
        bitmap: Bitmap,
        box: YoloDetector.Detection,
    ): Bitmap? {
        val left = box.x1.toInt().coerceIn(0, bitmap.width - 1)
        val top = box.y1.toInt().coerceIn(0, bitmap.height - 1)
        val right = box.x2.toInt().coerceIn(left + 1, bitmap.width)
        val bottom = box.y2.toInt().coerceIn(top + 1, bitmap.height)
        val width = right - left
        val height = bottom - top
        if (width <= 1 || height <= 1) return null
        return Bitmap.createBitmap(bitmap, left, top, width, height)
    }

    /**
     * Same clamping as cropDrumRegion, followed by upscaling so small titles reach the minimum OCR
     * input size.
     */
    private fun cropTitleRegion(
        bitmap: Bitmap,
        box: YoloDetector.Detection,
    ): Bitmap? {
        val left = box.x1.toInt().coerceIn(0, bitmap.width - 1)
        val top = box.y1.toInt().coerceIn(0, bitmap.height - 1)
        val right = box.x2.toInt().coerceIn(left + 1, bitmap.width)
        val bottom = box.y2.toInt().coerceIn(top + 1, bitmap.height)
        val width = right - left
        val height = bottom - top
        if (width <= 1 || height <= 1) return null
        return upscaleIfSmall(Bitmap.createBitmap(bitmap, left, top, width, height))
    }

    /**
     * scale is the larger of 32/width and 80/height, never below 1. Example: 20x40 gives max(1.6,
     * 2.0) = 2, so the result is 40x80. Input at least 32x80 is returned unchanged. When scaling
     * happens the input is recycled, so the caller must use only the result.
     */
    private fun upscaleIfSmall(bitmap: Bitmap): Bitmap {
        val scale = max(
            max(MIN_OCR_INPUT_WIDTH.toFloat() / bitmap.width, MIN_OCR_INPUT_HEIGHT.toFloat() / bitmap.height),
            1f,
        )
        if (scale <= 1.0f) return bitmap
        val target = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(MIN_OCR_INPUT_WIDTH),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        bitmap.recycle()
        return target
    }

    /**
     * A search_opponent box above 0.8 yields a fixed "start" result with class id -1 and
     * confidence 1, overriding the drums. Otherwise the first drum result with confidence at least
     * 0.5 is used, or null.
     */
    private fun pickPhase(
        detections: List<YoloDetector.Detection>,
        drumResults: List<BattleStateClassifier.StateClassification>,
    ): BattleStateClassifier.StateClassification? {
        if (hasDetection(detections, "search_opponent", SEARCH_OPPONENT_CONF_THRESHOLD)) {
            return BattleStateClassifier.StateClassification(-1, "start", 1f)
        }

        return drumResults.firstOrNull { it.confidence >= 0.5f }
    }

    /**
     * True when the chosen phase is labelled "start", whether from the search_opponent override or
     * from a drum classified as start.
     */
    private fun isStartPhase(
        detections: List<YoloDetector.Detection>,
        phase: BattleStateClassifier.StateClassification?,
    ): Boolean {
        return phase?.label == "start"
            || hasDetection(detections, "search_opponent", SEARCH_OPPONENT_CONF_THRESHOLD)
    }

    /**
     * Only phases in menuPhases reach the tracker. "start" always passes. The others are held back
     * on frames showing battle stats or a confident scene switch.
     */
    private fun shouldUpdateTracker(
        detections: List<YoloDetector.Detection>,
        phase: BattleStateClassifier.StateClassification?,
    ): Boolean {
        if (phase == null || !menuPhases.contains(phase.label)) return false
        if (phase.label == "start") return true
        return !isBattleOrSceneSwitch(detections)
    }

    private fun isBattleOrSceneSwitch(detections: List<YoloDetector.Detection>): Boolean {
        return hasBattleStats(detections) || hasDetection(detections, "scene_switch", 0.8f)
    }

    /**
     * Differs from isBattleOrSceneSwitch only in also counting a confident search_opponent box.
     */
    private fun isSceneTransitioning(detections: List<YoloDetector.Detection>): Boolean {
        return hasBattleStats(detections)
            || hasDetection(detections, "scene_switch", 0.8f)
            || hasDetection(detections, "search_opponent", SEARCH_OPPONENT_CONF_THRESHOLD)
    }

    /**
     * OCR runs only in "ban" or "pick" with no battle, scene switch or search on screen. The
     * "start" branch keeps OCR off even without a search box.
     */
    private fun shouldRunOcr(
        detections: List<YoloDetector.Detection>,
        phase: BattleStateClassifier.StateClassification?,
    ): Boolean {
        return when {
            isSceneTransitioning(detections) -> false
            phase?.label == "start" -> false
            phase?.label == "ban" -> true
            phase?.label == "pick" -> true
            else -> false
        }
    }

    /**
     * A centre outside the middle third is discarded and the frame's half-width is returned.
     * Example for width 1080: 360 to 720 is kept, 300 is reset to 0 and 540 is returned. Since
     * centerX becomes 0 again, the next frame can derive a fresh one.
     */
    private fun computeCenterX(
        frameWidth: Int,
        detections: List<YoloDetector.Detection>,
        phase: BattleStateClassifier.StateClassification?,
    ): Float {
        updateCenterX(detections, phase)
        if (centerX > 0f && (centerX < frameWidth / 3f || centerX > frameWidth * 2f / 3f)) {
            Log.d(logTag, "reset centerX=$centerX width=$frameWidth")
            centerX = 0f
        }
        return if (centerX > 0f) centerX else frameWidth / 2f
    }

    /**
     * Runs only while no centre is known. It prefers the highest-scoring scene_switch or
     * search_opponent box above 0.8. Failing that, in a drum phase r1 to r6, it uses the best drum
     * box scoring at least 0.5. Otherwise centerX stays 0.
     */
    private fun updateCenterX(
        detections: List<YoloDetector.Detection>,
        phase: BattleStateClassifier.StateClassification?,
    ) {
        if (centerX > 0f) return

        val startBox = detections
            .filter { it.label == "scene_switch" || it.label == "search_opponent" }
            .filter { it.score > START_CENTER_CONF_THRESHOLD }
            .maxByOrNull { it.score }
        if (startBox != null) {
            updateCenterFromBox(startBox, startBox.label)
            return
        }

        val phaseLabel = phase?.label ?: return
        if (!drumPhases.contains(phaseLabel)) return

        val drumBox = detections
            .filter { it.label == "drum" && it.score >= 0.5f }
            .maxByOrNull { it.score }
            ?: return
        updateCenterFromBox(drumBox, phaseLabel)
    }

    /**
     * The centre is the box's horizontal midpoint. Example: x1=500, x2=580 gives 540.
     */
    private fun updateCenterFromBox(box: YoloDetector.Detection, reason: String) {
        centerX = (box.x1 + box.x2) / 2f
        Log.d(logTag, "update centerX by $reason: $centerX, x=[${box.x1},${box.x2}]")
    }

    /**
     * overlayEnabled is checked again inside the posted block because it may change before the
     * main thread runs it. overlayController is only touched on the main thread.
     */
    private fun scheduleOverlaySync() {
        if (!overlayEnabled) return
        mainHandler.post {
            if (!overlayEnabled) return@post
            if (overlayController == null) {
                overlayController = BattleAssistOverlay(applicationContext)
            }
            overlayController?.show()
        }
    }

    /**
     * An empty label and confidence 0 are sent when no phase was found, so the overlay's stage
     * display is updated on every inference.
     */
    private fun postPhaseOverlay(phase: BattleStateClassifier.StateClassification?) {
        if (!overlayEnabled) return
        mainHandler.post {
            if (!overlayEnabled) return@post
            if (overlayController == null) overlayController = BattleAssistOverlay(applicationContext)
            overlayController?.show()
            overlayController?.updateStage(phase?.label ?: "", phase?.confidence ?: 0f)
        }
    }

    /**
     * Shows the recommendation last stored by updateRecommendation. Storing a new one does not
     * redraw until this runs.
     */
    private fun postRecommendationOverlay() {
        if (!overlayEnabled) return
        mainHandler.post {
            if (!overlayEnabled) return@post
            if (overlayController == null) overlayController = BattleAssistOverlay(applicationContext)
            overlayController?.show()
            overlayController?.updateFromSnapshot(getRecommendation())
        }
    }

    /**
     * Posted when battle stats are seen and through Bridge.showOverlayIdle.
     */
    private fun postIdleOverlay() {
        if (!overlayEnabled) return
        mainHandler.post {
            if (!overlayEnabled) return@post
            if (overlayController == null) overlayController = BattleAssistOverlay(applicationContext)
            overlayController?.show()
            overlayController?.showIdle()
        }
    }

    /**
     * Each left-side shishen id is looked up in pickPairs. Ids without a pair give null in the
     * list, so positions still match snapshot.left.
     */
    private fun postLineupOverlay(snapshot: LineupSnapshot) {
        if (!overlayEnabled) return
        mainHandler.post {
            if (!overlayEnabled) return@post
            if (overlayController == null) overlayController = BattleAssistOverlay(applicationContext)
            overlayController?.show()
            overlayController?.updateTeams(snapshot, snapshot.left.map { pickPairs[it] })
        }
    }

    /**
     * After REPORT_SAVED_MESSAGE_MS the overlay switches to its result view. If the overlay was
     * released meanwhile, overlayController is null and nothing is shown.
     */
    private fun showReportSavedOverlay() {
        if (!overlayEnabled) return
        mainHandler.post {
            if (!overlayEnabled) return@post
            if (overlayController == null) overlayController = BattleAssistOverlay(applicationContext)
            overlayController?.show()
            overlayController?.showMessage("战报已保存")
            mainHandler.postDelayed({ overlayController?.showResult() }, REPORT_SAVED_MESSAGE_MS)
        }
    }

    /**
     * Unlike the other overlay posts this ignores overlayEnabled, so disabling, stopping and
     * destroying all release it.
     */
    private fun postReleaseOverlay() {
        mainHandler.post {
            overlayController?.release()
            overlayController = null
        }
    }

    /**
     * A snapshot with no left, right or ban entries is dropped. Otherwise it goes both to the
     * overlay and to the listener as a "lineup" event.
     */
    private fun reportLineup(snapshot: LineupSnapshot) {
        if (snapshot.left.size + snapshot.right.size + snapshot.ban.size == 0) return
        Log.d(logTag, "lineup: left=${snapshot.left} right=${snapshot.right} ban=${snapshot.ban} phase=${snapshot.phase}")
        postLineupOverlay(snapshot)
        postEvent(mapOf(
            "type" to "lineup", "status" to "running", "message" to "阵容已更新",
            "left" to snapshot.left, "right" to snapshot.right, "ban" to snapshot.ban,
            "leftNames" to snapshot.leftNames, "rightNames" to snapshot.rightNames,
            "banNames" to snapshot.banNames, "phase" to snapshot.phase,
            "timestamp" to System.currentTimeMillis(),
        ))
    }

    /**
     * Saves the full uncropped frame at display size, and only in debuggable builds.
     */
    private fun saveDebugFrame(image: Image, width: Int, height: Int) {
        if (!isDebuggable()) return
        try {
            val bitmap = imageToBitmap(image, width, height)
            val file = saveBitmapToDisk(bitmap, "battle_assist_debug")
            bitmap.recycle()
            postEvent(mapOf(
                "type" to "debug_frame", "status" to "debug_frame_saved",
                "message" to "测试截图已保存", "path" to file.absolutePath,
                "width" to width, "height" to height, "timestamp" to System.currentTimeMillis(),
            ))
        } catch (e: Exception) {
            reportError("debug_frame_failed", e.message ?: "测试截图保存失败")
        }
    }

    /**
     * Writes a JPEG at quality 90 named prefix plus the current time in milliseconds. It uses the
     * app's external pictures directory, or internal files when that is unavailable. With maxKeep
     * set, files starting with the prefix are sorted newest first by lastModified and all beyond
     * maxKeep are deleted.
     */
    private fun saveBitmapToDisk(bitmap: Bitmap, prefix: String, maxKeep: Int? = null): File {
        val outputDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
        if (!outputDir.exists()) outputDir.mkdirs()
        val file = File(outputDir, "${prefix}_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (maxKeep != null) {
            val files = outputDir.listFiles { f -> f.isFile && f.name.startsWith(prefix) }
            files?.sortedByDescending { it.lastModified() }?.drop(maxKeep)?.forEach { it.delete() }
        }
        Log.d(logTag, "debug image saved: ${file.absolutePath}")
        return file
    }

    /**
     * Only sets the flag. The next unpaused frame saves itself and posts "debug_frame" or an
     * error.
     */
    private fun captureDebugFrame() {
        if (!isDebuggable()) { reportError("debug_only", "测试截图仅在 Debug 模式可用"); return }
        // imageReader is non-null only between createVirtualDisplay and stopCapture, so this
        // rejects requests outside a running capture.
        if (!alive || imageReader == null) { reportError("not_running", "实时识别服务未启动"); return }
        debugFramePending = true
        reportStatus("debug_frame_pending", "正在保存下一帧截图...")
    }

    /**
     * Each status goes to the Crashlytics log, to two custom keys holding the latest status and
     * message, and to the listener as a "status" event.
     */
    private fun reportStatus(status: String, message: String) {
        logCrashlytics("battle_assist_status: $status $message")
        setStringCrashKey(CUSTOM_KEY_SERVICE_STATUS, status)
        setStringCrashKey(CUSTOM_KEY_SERVICE_MESSAGE, message)
        postEvent(mapOf("type" to "status", "status" to status, "message" to message, "timestamp" to System.currentTimeMillis()))
    }

    private fun reportError(code: String, message: String) {
        logCrashlytics("battle_assist_error: $code $message")
        setStringCrashKey(CUSTOM_KEY_ERROR_CODE, code)
        postEvent(mapOf("type" to "error", "code" to code, "message" to message, "timestamp" to System.currentTimeMillis()))
    }

    /**
     * Events are always delivered on the main thread. With no listener set they are dropped.
     */
    private fun postEvent(event: Map<String, Any>) {
        mainHandler.post { dispatchEvent(event) }
    }

    private fun logDeviceInfo() {
        setStringCrashKey(CUSTOM_KEY_DEVICE_MANUFACTURER, Build.MANUFACTURER)
        setStringCrashKey(CUSTOM_KEY_DEVICE_MODEL, Build.MODEL)
        setIntCrashKey(CUSTOM_KEY_DEVICE_SDK, Build.VERSION.SDK_INT)
        setStringCrashKey(CUSTOM_KEY_DEVICE_ABIS, Build.SUPPORTED_ABIS.joinToString(","))
        setStringCrashKey("ort_version", "1.22.0")
    }

    /**
     * Each key is sent once per capture session, and later messages for it are discarded.
     * trace_detector_done, for example, reports only the first frame's count.
     */
    private fun reportStatusDeduped(status: String, message: String) {
        synchronized(reportedKeys) { if (!reportedKeys.add(status)) return }
        reportStatus(status, message)
    }

    /**
     * runCatching keeps a Crashlytics failure from interrupting capture. The same applies to the
     * three key setters below.
     */
    private fun logCrashlytics(message: String) {
        runCatching { FirebaseCrashlytics.getInstance().log(message) }
    }

    private fun setStringCrashKey(key: String, value: String) {
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey(key, value) }
    }

    private fun setIntCrashKey(key: String, value: Int) {
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey(key, value) }
    }

    private fun setBoolCrashKey(key: String, value: Boolean) {
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey(key, value) }
    }

    /**
     * Border cropping runs first, so rotation sees the content's own aspect ratio.
     */
    private fun cropAndRotate(frame: Bitmap): Bitmap {
        return rotatePortrait(cropToContentRect(frame))
    }

    /**
     * Returns the same bitmap when nothing needs cropping. Otherwise the input is recycled, so the
     * caller holds exactly one live bitmap either way.
     */
    private fun cropToContentRect(frame: Bitmap): Bitmap {
        val originalWidth = frame.width
        val originalHeight = frame.height
        val rect = detectContentRect(frame) ?: return frame
        if (rect.left == 0 && rect.top == 0 && rect.right == frame.width && rect.bottom == frame.height) {
            return frame
        }

        val cropWidth = rect.right - rect.left
        val cropHeight = rect.bottom - rect.top
        if (cropWidth <= 1 || cropHeight <= 1) {
            return frame
        }

        val cropped = Bitmap.createBitmap(frame, rect.left, rect.top, cropWidth, cropHeight)
        frame.recycle()
        Log.d(
            logTag,
            "crop frame: ${originalWidth}x${originalHeight} -> ${cropped.width}x${cropped.height}, " +
                "rect=[${rect.left},${rect.top},${rect.right},${rect.bottom}]",
        )
        return cropped
    }

    /**
     * Scans rows downward from the top and upward from the bottom for content, then columns inward
     * from both sides, but only within the found rows. The rectangle is padded by 2 px and
     * clamped, with right and bottom exclusive. A frame with no bright row returns null and is
     * used uncropped.
     */
    private fun detectContentRect(frame: Bitmap): ContentRect? {
        var top = 0
        while (top < frame.height && !rowHasContent(frame, top, CONTENT_DETECT_STEP)) {
            top += 1
        }
        if (top >= frame.height) return null

        var bottom = frame.height - 1
        while (bottom > top && !rowHasContent(frame, bottom, CONTENT_DETECT_STEP)) {
            bottom -= 1
        }

        var left = 0
        while (left < frame.width && !columnHasContent(frame, left, CONTENT_DETECT_STEP, top, bottom)) {
            left += 1
        }

        var right = frame.width - 1
        while (right > left && !columnHasContent(frame, right, CONTENT_DETECT_STEP, top, bottom)) {
            right -= 1
        }

        return ContentRect(
            left = (left - EDGE_PADDING_PX).coerceAtLeast(0),
            top = (top - EDGE_PADDING_PX).coerceAtLeast(0),
            right = (right + 1 + EDGE_PADDING_PX).coerceAtMost(frame.width),
            bottom = (bottom + 1 + EDGE_PADDING_PX).coerceAtMost(frame.height),
        )
    }

    /**
     * Samples every step-th pixel. Example: width 1080 with step 8 gives 135 samples. That needs
     * at least 2 bright pixels and 2% of samples, so 3 bright pixels, since 2.7 rounds up in
     * effect.
     */
    private fun rowHasContent(frame: Bitmap, y: Int, step: Int): Boolean {
        var bright = 0
        var sampled = 0
        var x = 0
        while (x < frame.width) {
            sampled += 1
            if (isBrightPixel(frame.getPixel(x, y))) bright += 1
            x += step
        }
        return isAboveRatio(bright, sampled)
    }

    private fun columnHasContent(frame: Bitmap, x: Int, step: Int, top: Int, bottom: Int): Boolean {
        var bright = 0
        var sampled = 0
        var y = top
        while (y <= bottom) {
            sampled += 1
            if (isBrightPixel(frame.getPixel(x, y))) bright += 1
            y += step
        }
        return isAboveRatio(bright, sampled)
    }

    /**
     * The floor of 2 bright samples keeps one stray pixel from counting as content on short rows
     * or columns.
     */
    private fun isAboveRatio(bright: Int, sampled: Int): Boolean {
        if (sampled <= 0) return false
        return bright >= 2 && bright.toFloat() / sampled >= CONTENT_BRIGHTNESS_RATIO
    }

    /**
     * A pixel is bright when its largest RGB channel is at least 18. Alpha is ignored.
     */
    private fun isBrightPixel(pixel: Int): Boolean {
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        return max(r, max(g, b)) >= CONTENT_BRIGHTNESS_THRESHOLD
    }

    private data class ContentRect(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    /**
     * Only portrait frames are turned: display rotation 90 rotates by +90 degrees and 270 by -90.
     * Example: 1080x2400 at rotation 90 becomes 2400x1080. At rotation 0 or 180 the frame is kept
     * as is, and the input is recycled only when a rotated copy replaces it.
     */
    private fun rotatePortrait(frame: Bitmap): Bitmap {
        if (frame.width >= frame.height) return frame

        val rotation = getDisplayRotation()
        val degrees = when (rotation) {
            90 -> 90
            270 -> -90
            else -> 0
        }
        if (degrees == 0) {
            Log.d(logTag, "portrait frame kept: ${frame.width}x${frame.height}, rotation=$rotation")
            return frame
        }

        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val rotated = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        frame.recycle()
        Log.d(
            logTag,
            "rotate portrait frame: rotation=$rotation, degrees=$degrees, " +
                "result=${rotated.width}x${rotated.height}",
        )
        return rotated
    }

    /** Display rotation in degrees. */
    @Suppress("DEPRECATION")
    private fun getDisplayRotation(): Int {
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * The channel is created before the notification is built. From Android Q onward the service
     * type is declared as media projection when entering the foreground.
     */
    private fun startForegroundNotification() {
        createNotificationChannel()
        // Ongoing low-priority notification for the capture service
        val notification = e_2.d_2(this, NOTIFICATION_CHANNEL_ID)
            .n(applicationInfo.icon)
            .i("阳间斗技实时识别")
            .h("正在读取屏幕画面用于本机阵容识别")
            .l(true)
            .m(@Suppress("DEPRECATION") Notification.PRIORITY_LOW)
            .b()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Channels exist only from Android O. The channel uses low importance.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "实时识别",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    /**
     * Companion state outlives any one service instance, so flags, names and the recommendation
     * set through Bridge persist across restarts within the process.
     */
    companion object {
        /**
         * Set and cleared only by statusListener. dispatchEvent sends every event to it.
         */
        @Volatile
        var overlayListener: c_2.b_2? = null
            private set

        @Volatile
        var overlayEnabled: Boolean = false

        @Volatile
        var overlayRecommendation: OverlayRecommendation = OverlayRecommendation()
            private set

        /**
         * On c, the given sink is stored as the event target and is immediately sent the current
         * running or idle status on the main thread. On b, the sink is dropped.
         */
        val statusListener: c_2.d_2 = object : c_2.d_2 {
            override fun c(arguments: Any?, events: c_2.b_2?) {
                overlayListener = events
                mainHandler.post {
                    events?.a(mapOf(
                        "type" to "status",
                        "status" to if (isRunning) "running" else "idle",
                        "message" to if (isRunning) "实时识别服务运行中" else "实时识别未启动",
                        "timestamp" to System.currentTimeMillis(),
                    ))
                }
            }

            override fun b(arguments: Any?) {
                overlayListener = null
            }
        }

        const val CUSTOM_KEY_SERVICE_STATUS = "battle_assist_status"
        const val CUSTOM_KEY_SERVICE_MESSAGE = "battle_assist_message"
        const val CUSTOM_KEY_ERROR_CODE = "battle_assist_error_code"
        const val CUSTOM_KEY_SERVICE_RUNNING = "battle_assist_running"
        const val CUSTOM_KEY_DEVICE_MANUFACTURER = "device_manufacturer"
        const val CUSTOM_KEY_DEVICE_MODEL = "device_model"
        const val CUSTOM_KEY_DEVICE_SDK = "device_sdk"
        const val CUSTOM_KEY_DEVICE_ABIS = "device_abis"
        const val CUSTOM_KEY_FRAME_WIDTH = "battle_frame_width"
        const val CUSTOM_KEY_FRAME_HEIGHT = "battle_frame_height"

        /**
         * drumPhases are the round labels that may set the centre from a drum box. menuPhases adds
         * the start, ban, pick and waiting labels that the tracker may receive.
         */
        private val drumPhases = setOf("r1", "r2", "r3", "r4", "r5", "r6")
        private val menuPhases = drumPhases + setOf("start", "ban", "pick", "wait_for_ban", "wait_for_pick")
        private const val SEARCH_OPPONENT_CONF_THRESHOLD = 0.8f
        const val START_CENTER_CONF_THRESHOLD = 0.8f
        /**
         * The battle interval is four times the selection interval, trading latency for load once
         * hp is on screen.
         */
        private const val INFERENCE_INTERVAL_BATTLE_MS = 1_000L
        private const val INFERENCE_INTERVAL_SELECTION_MS = 250L
        private const val MIN_TITLE_CONFIDENCE = 0.5f
        private const val MIN_OCR_INPUT_WIDTH = 32
        private const val MIN_OCR_INPUT_HEIGHT = 80
        private const val EDGE_PADDING_PX = 2
        private const val CONTENT_DETECT_STEP = 8
        private const val CONTENT_BRIGHTNESS_THRESHOLD = 18
        private const val CONTENT_BRIGHTNESS_RATIO = 0.02f
        @Volatile
        var alive: Boolean = false
            private set
        /**
         * Bound to the main looper. Event dispatch and every overlay change go through it.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        private const val NOTIFICATION_CHANNEL_ID = "battle_assist_capture"
        private const val NOTIFICATION_ID = 7301
        private const val ACTION_START = "com.example.yysrank_mobile.battleassist.START"
        private const val ACTION_STOP = "com.example.yysrank_mobile.battleassist.STOP"
        private const val ACTION_SYNC_OVERLAY = "com.example.yysrank_mobile.battleassist.SYNC_OVERLAY"
        private const val ACTION_CAPTURE_DEBUG_FRAME = "com.example.yysrank_mobile.battleassist.CAPTURE_DEBUG_FRAME"
        private const val ACTION_SHOW_REPORT_SAVED = "com.example.yysrank_mobile.battleassist.SHOW_REPORT_SAVED"
        private const val REPORT_SAVED_MESSAGE_MS = 2_000L
        /**
         * Shared by all instances, so loaded names and win rate remain after the service restarts.
         */
        private val ocrMatcher = OcrMatcher()

        @Volatile
        private var runningService: BattleAssistCaptureService? = null

        /**
         * When false, frames are still drained and reported but no model runs.
         */
        @Volatile
        private var detectionEnabled: Boolean = true

        @Volatile
        private var yuhunNames: Map<Int, String> = emptyMap()

        /** Yuhun id worn by each shishen id, from the pick pool. */
        @Volatile
        private var pickPairs: Map<Int, Int> = emptyMap()

        /**
         * Written only by Bridge.onStyleReceived. Missing values default to 1.0.
         */
        @Volatile
        var overlayStyle: OverlayStyle = OverlayStyle()
            private set

        val bridge = Bridge

        fun getNameById(id: Int): String? = yuhunNames[id]

        val isRunning: Boolean get() = alive

        fun getRecommendation(): OverlayRecommendation = overlayRecommendation

        fun setOverlayEnabledFlag(enabled: Boolean) {
            overlayEnabled = enabled
        }

        fun setWinRate(rate: Double) { ocrMatcher.setWinRate(rate) }

        fun updateRecognizedNames(names: List<Any?>) { ocrMatcher.updateRecognizedNames(names) }

        /**
         * Non-numeric or missing fields take defaults such as 0, false or null. Our and enemy
         * names are capped at 3 and blanks are dropped. The overlay is not redrawn here; the next
         * postRecommendationOverlay shows it.
         */
        fun updateRecommendation(raw: Map<*, *>) {
            val rate = (raw["winRate"] as? Number)?.toDouble() ?: 0.0
            val loading = raw["loading"] as? Boolean ?: false
            overlayRecommendation = OverlayRecommendation(
                winRate = rate,
                loading = loading,
                ourNames = raw["ourNames"].toNameList(),
                enemyNames = raw["enemyNames"].toNameList(),
                round = (raw["round"] as? Number)?.toInt() ?: 0,
                showRecommendation = raw["showRecommendation"] as? Boolean ?: false,
                startScoreText = raw["startScoreText"] as? String,
                useStrategy = raw["useStrategy"] as? Boolean ?: false,
                strategyLoading = raw["strategyLoading"] as? Boolean ?: false,
                strategyNames = raw["strategyNames"].toStringList(),
                strategyIsAiFallback = raw["strategyIsAiFallback"] as? Boolean ?: false,
                strategyRows = raw["strategyRows"].toStringList(),
            )
            // Crashlytics logging failures are swallowed, so a received recommendation is stored
            // even when reporting throws.
            try {
                FirebaseCrashlytics.getInstance().log(
                    "battle_assist_overlay_received loading=${overlayRecommendation.loading} winRate=${overlayRecommendation.winRate} our=${overlayRecommendation.ourNames.joinToString("/")} enemy=${overlayRecommendation.enemyNames.joinToString("/")}",
                )
                FirebaseCrashlytics.getInstance().setCustomKey("battle_assist_overlay_loading", overlayRecommendation.loading)
                FirebaseCrashlytics.getInstance().setCustomKey("battle_assist_overlay_win_rate", overlayRecommendation.winRate)
            } catch (_: Throwable) {
            }
        }

        /**
         * Example: ["a", "", null, "b", "c", "d"] gives ["a", "b", "c"]. Blanks and nulls are
         * dropped before the cap of three.
         */
        private fun Any?.toNameList(): List<String> {
            return (this as? List<*>)
                ?.mapNotNull { it?.toString()?.takeIf { name -> name.isNotBlank() } }
                ?.take(3)
                ?: emptyList()
        }

        private fun Any?.toStringList(): List<String> =
            (this as? List<*>)?.mapNotNull { it?.toString()?.takeIf { name -> name.isNotBlank() } } ?: emptyList()

        /**
         * Non-numbers become 0 rather than being dropped, so positions in the list are kept.
         */
        private fun Any?.toIdList(): List<Int> = (this as? List<*>)?.map { (it as? Number)?.toInt() ?: 0 } ?: emptyList()

        /**
         * Entries whose key is not a number are skipped. With duplicate keys the last entry wins.
         */
        private fun Any?.toIdMap(key: String, value: (Map<*, *>) -> Any?): Map<Int, Any?> =
            (this as? List<*>)?.filterIsInstance<Map<*, *>>()
                ?.mapNotNull { entry -> (entry[key] as? Number)?.let { it.toInt() to value(entry) } }
                ?.toMap() ?: emptyMap()

        private fun dispatchEvent(event: Map<String, Any>) {
            overlayListener?.a(event)
        }
    }

    /**
     * Immutable snapshot replaced wholesale by updateRecommendation, so readers on other threads
     * see either the old or the new value.
     */
    data class OverlayRecommendation(
        val winRate: Double = 0.0,
        val loading: Boolean = false,
        val ourNames: List<String> = emptyList(),
        val enemyNames: List<String> = emptyList(),
        val round: Int = 0,
        val showRecommendation: Boolean = false,
        val startScoreText: String? = null,
        val useStrategy: Boolean = false,
        val strategyLoading: Boolean = false,
        val strategyNames: List<String> = emptyList(),
        val strategyIsAiFallback: Boolean = false,
        val strategyRows: List<String> = emptyList(),
    )

    data class OverlayStyle(
        val sizeScale: Double = 1.0,
        val opacity: Double = 1.0,
    )

    /**
     * What MainActivity calls: each member hands on to the companion's state or to the running
     * service's overlay.
     */
    object Bridge {
        val eventSource: c_2.d_2 get() = statusListener

        fun isOverlayEnabled(): Boolean = overlayEnabled

        /**
         * Only disabling acts at once, by releasing the overlay of a running service. Enabling
         * takes effect on the next overlay post or ACTION_SYNC_OVERLAY.
         */
        fun setOverlayEnabled(enabled: Boolean) {
            setOverlayEnabledFlag(enabled)
            if (!enabled) runningService?.syncOverlay()
        }

        fun setDetectionEnabled(enabled: Boolean) { detectionEnabled = enabled }

        /** Entries are maps {id, name} of yuhun. */
        fun onYuhunNamesReceived(list: List<Any?>) {
            // Null names are filtered out before the cast, so every value in yuhunNames is a
            // string.
            @Suppress("UNCHECKED_CAST")
            yuhunNames = list.toIdMap("id") { it["name"]?.toString() }.filterValues { it != null } as Map<Int, String>
        }

        /** Entries are maps {id, name} of the shishen that OCR may read. */
        fun onShishenDataReceived(list: List<Any?>) = updateRecognizedNames(list)

        /** Entries are maps {shishenId, yuhunId}. */
        fun onPickPairsReceived(list: List<Any?>) {
            // Entries without a numeric yuhunId are filtered out before the cast.
            @Suppress("UNCHECKED_CAST")
            pickPairs = list.toIdMap("shishenId") { (it["yuhunId"] as? Number)?.toInt() }.filterValues { it != null } as Map<Int, Int>
        }

        /**
         * Does nothing when no service instance is alive.
         */
        fun showOverlayIdle() { runningService?.postIdleOverlay() }

        fun onRecommendationReceived(raw: Map<String, Any?>) = updateRecommendation(raw)

        /**
         * Builds a fixed classification with class id -1 and confidence 1, in the same way
         * pickPhase marks "start".
         */
        fun showPhase(phase: String) {
            runningService?.postPhaseOverlay(BattleStateClassifier.StateClassification(-1, phase, 1f))
        }

        /**
         * Non-numeric ids become 0 and names skip blanks. The snapshot goes only to the overlay,
         * not to the listener as an event.
         */
        fun onLineupReceived(raw: Map<String, Any?>) {
            val snapshot = LineupSnapshot(
                raw["left"].toIdList(), raw["right"].toIdList(), raw["ban"].toIdList(),
                raw["leftNames"].toStringList(), raw["rightNames"].toStringList(), raw["banNames"].toStringList(),
                emptyList(), raw["phase"] as? String ?: "",
            )
            runningService?.postLineupOverlay(snapshot)
        }

        /**
         * Values are stored without range checks. Missing or non-numeric fields fall back to 1.0.
         */
        fun onStyleReceived(raw: Map<String, Any?>) {
            overlayStyle = OverlayStyle(
                sizeScale = (raw["sizeScale"] as? Number)?.toDouble() ?: 1.0,
                opacity = (raw["opacity"] as? Number)?.toDouble() ?: 1.0,
            )
        }
    }
}
