/*
 * Runs one ONNX detection model over a bitmap and turns its output rows into labelled boxes in the
 * bitmap's own pixel coordinates. detect letterboxes the image into a 640x640 fp16 planar tensor
 * and runs the session. It then reads the first output's first batch twice: once through a
 * thresholded, per-class suppression path that gives the detections, and once through an
 * unthresholded path that only feeds diagnostics. Both paths undo the letterbox with the ratio and
 * padding that letterbox recorded. The session opens in the constructor and stays open until
 * close.
 */
package com.example.yysrank_mobile.battleassist

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import app.inference.EncryptedModelLoader
import app.inference.Float16Converter
import app.inference.OnnxSessionFactory
import kotlin.math.roundToInt

/**
 * Construction loads the model and opens the session at once, so close must be called when the
 * detector is no longer needed.
 */
class YoloDetector(context: Context) : AutoCloseable {
    /**
     * Maps the class index in column 5 of an output row to a label; rows whose index is not a key
     * here are dropped by both parsing paths.
     */
    private val labels = mapOf(
        0 to "shishen_name",
        1 to "drum",
        2 to "star",
        3 to "score",
        4 to "search_opponent",
        5 to "scene_switch",
        6 to "win",
        7 to "loss",
        8 to "hp"
    )
    private val environment = OrtEnvironment.getEnvironment()
    private val session = OnnxSessionFactory.INSTANCE.createSession(
        environment,
        EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/yolo_det_fp16.onnx"),
        "yolo_det_fp16"
    )
    /**
     * Only the first input name is fed, with the tensor built in detect.
     */
    private val inputName = session.inputNames.first()
    private val outputNames = session.outputNames

    data class PredictionResult(
        val detections: List<Detection>,
        val diagnostics: Diagnostics
    )

    data class Detection(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val score: Float,
        val classId: Int,
        val label: String
    )

    /**
     * Same shape as Detection, but built without threshold, size filter or suppression, so it
     * shows what the model emitted before filtering.
     */
    data class RawCandidate(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val score: Float,
        val classId: Int,
        val label: String
    )

    /**
     * Carries the letterbox geometry with the top raw candidates so boxes can be checked against
     * the mapping back to bitmap coordinates.
     */
    data class Diagnostics(
        val topCandidates: List<RawCandidate>,
        val topSceneSwitch: RawCandidate?,
        val ratio: Float,
        val padX: Float,
        val padY: Float,
        val padLeft: Int,
        val padTop: Int,
        val resizedWidth: Int,
        val resizedHeight: Int
    )

    /**
     * values holds 3*640*640 fp16 bit patterns, channel by channel; padX and padY are the exact
     * half paddings used to map boxes back, while padLeft and padTop are the whole-pixel offsets
     * where the image was drawn.
     */
    private data class ModelInput(
        val values: ShortArray,
        val ratio: Float,
        val padX: Float,
        val padY: Float,
        val resizedWidth: Int,
        val resizedHeight: Int,
        val padLeft: Int,
        val padTop: Int
    )

    /**
     * threshold filters only detections, not diagnostics; tracer, when given, receives a key and a
     * message before and after each stage.
     */
    fun detect(
        bitmap: Bitmap,
        threshold: Float = 0.25f,
        tracer: ((String, String) -> Unit)? = null
    ): PredictionResult {
        tracer?.invoke("trace_detector_preprocess_start", "识别定位：检测预处理开始")
        val modelInput = letterbox(bitmap)
        tracer?.invoke("trace_detector_preprocess_done", "识别定位：检测预处理完成")
        tracer?.invoke("trace_detector_tensor_start", "识别定位：检测 Tensor 创建开始")
        /**
         * The 1x3x640x640 shape must match the length of the array letterbox fills.
         */
        val inputTensor = OnnxTensor.createTensor(
            environment,
            Float16Converter.INSTANCE.wrap(modelInput.values),
            longArrayOf(1, 3, 640, 640),
            OnnxJavaType.FLOAT16
        )
        inputTensor.use { tensor ->
            tracer?.invoke("trace_detector_tensor_done", "识别定位：检测 Tensor 创建完成")
            tracer?.invoke("trace_detector_run_start", "识别定位：检测 session.run 开始")
            // Returning inside both use blocks closes the results and the input tensor as the
            // return leaves them, so everything returned is built from raw first.
            session.run(mapOf(inputName to tensor), outputNames).use { results ->
                tracer?.invoke("trace_detector_run_done", "识别定位：检测 session.run 完成")
                tracer?.invoke("trace_detector_parse_start", "识别定位：检测输出解析开始")
                @Suppress("UNCHECKED_CAST")
                val raw = results[0].value as Array<Array<FloatArray>>
                val detections = decodeDetections(
                    rows = raw[0],
                    originalWidth = bitmap.width,
                    originalHeight = bitmap.height,
                    modelInput = modelInput,
                    threshold = threshold
                )
                val diagnostics = buildDiagnostics(
                    rows = raw[0],
                    originalWidth = bitmap.width,
                    originalHeight = bitmap.height,
                    modelInput = modelInput
                )
                tracer?.invoke("trace_detector_parse_done", "识别定位：检测输出解析完成 ${detections.size} 个目标")
                return PredictionResult(detections, diagnostics)
            }
        }
    }

    private fun decodeDetections(
        rows: Array<FloatArray>,
        originalWidth: Int,
        originalHeight: Int,
        modelInput: ModelInput,
        threshold: Float
    ): List<Detection> {
        val candidates = mutableListOf<Detection>()
        for (row in rows) {
            if (row.size < 6) continue
            val score = row[4]
            // Scores above 1 are skipped along with those below the threshold.
            if (score < threshold || score > 1f) continue
            val classId = row[5].toInt()
            val label = labels[classId] ?: continue

            // Subtract the half padding, divide by the ratio, clamp to the bitmap. For a 1920x1080
            // bitmap the ratio is 1/3 and padY is 140, so a model y of 300 becomes (300 - 140) * 3
            // = 480.
            val x1 = ((row[0] - modelInput.padX) / modelInput.ratio).coerceIn(0f, originalWidth.toFloat())
            val y1 = ((row[1] - modelInput.padY) / modelInput.ratio).coerceIn(0f, originalHeight.toFloat())
            val x2 = ((row[2] - modelInput.padX) / modelInput.ratio).coerceIn(0f, originalWidth.toFloat())
            val y2 = ((row[3] - modelInput.padY) / modelInput.ratio).coerceIn(0f, originalHeight.toFloat())

            // Corners are reordered so left and top are always the smaller edges, even if the
            // model swapped them.
            val left = minOf(x1, x2)
            val top = minOf(y1, y2)
            val right = maxOf(x1, x2)
            val bottom = maxOf(y1, y2)
            // Drop boxes that are at most one pixel wide or high.
            if (right - left <= 1f || bottom - top <= 1f) continue
            candidates += Detection(left, top, right, bottom, score, classId, label)
        }
        return nonMaxSuppress(candidates)
    }

    private fun buildDiagnostics(
        rows: Array<FloatArray>,
        originalWidth: Int,
        originalHeight: Int,
        modelInput: ModelInput
    ): Diagnostics {
        // Unlike decodeDetections, this keeps every score in 0..1, with no threshold, minimum size
        // or suppression.
        val rawCandidates = rows.mapNotNull { row ->
            parseRawCandidate(row, originalWidth, originalHeight, modelInput)
        }
        val topCandidates = rawCandidates
            .sortedByDescending { it.score }
            .take(8)
        // The best scene_switch row is reported on its own so it shows even outside the top eight
        // or below the detection threshold.
        val topSceneSwitch = rawCandidates
            .filter { it.label == "scene_switch" }
            .maxByOrNull { it.score }
        return Diagnostics(
            topCandidates = topCandidates,
            topSceneSwitch = topSceneSwitch,
            ratio = modelInput.ratio,
            padX = modelInput.padX,
            padY = modelInput.padY,
            padLeft = modelInput.padLeft,
            padTop = modelInput.padTop,
            resizedWidth = modelInput.resizedWidth,
            resizedHeight = modelInput.resizedHeight
        )
    }

    private fun parseRawCandidate(
        row: FloatArray,
        originalWidth: Int,
        originalHeight: Int,
        modelInput: ModelInput
    ): RawCandidate? {
        if (row.size < 6) return null
        val score = row[4]
        // NaN fails every comparison, so it is rejected explicitly here.
        if (score.isNaN() || score < 0f || score > 1f) return null
        val classId = row[5].toInt()
        val label = labels[classId] ?: return null

        val x1 = ((row[0] - modelInput.padX) / modelInput.ratio).coerceIn(0f, originalWidth.toFloat())
        val y1 = ((row[1] - modelInput.padY) / modelInput.ratio).coerceIn(0f, originalHeight.toFloat())
        val x2 = ((row[2] - modelInput.padX) / modelInput.ratio).coerceIn(0f, originalWidth.toFloat())
        val y2 = ((row[3] - modelInput.padY) / modelInput.ratio).coerceIn(0f, originalHeight.toFloat())

        return RawCandidate(
            x1 = minOf(x1, x2),
            y1 = minOf(y1, y2),
            x2 = maxOf(x1, x2),
            y2 = maxOf(y1, y2),
            score = score,
            classId = classId,
            label = label
        )
    }

    // Scales keeping the aspect ratio, pads to 640x640 with gray and stores planar RGB as fp16.
    private fun letterbox(bitmap: Bitmap): ModelInput {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        // The smaller scale factor makes the longer side 640 so the whole image fits; 1920x1080
        // gives 1/3, a 640x360 image and padY 140.
        val ratio = minOf(640f / originalWidth, 640f / originalHeight)
        val resizedWidth = (originalWidth * ratio).roundToInt()
        val resizedHeight = (originalHeight * ratio).roundToInt()
        // A half padding ends in .5 when the leftover is odd: 640 - 361 = 279 gives 139.5.
        val padX = (640 - resizedWidth) / 2f
        val padY = (640 - resizedHeight) / 2f

        // Subtracting 0.1 sends an exact .5 down: 139.5 becomes 139.4 and rounds to 139, so the
        // odd pixel of padding goes to the bottom or right.
        val padLeft = (padX - 0.1f).roundToInt().coerceAtLeast(0)
        val padTop = (padY - 0.1f).roundToInt().coerceAtLeast(0)

        // Pixels are copied out before the scaled bitmap is recycled.
        val resized = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true)
        val pixels = IntArray(resizedWidth * resizedHeight)
        resized.getPixels(pixels, 0, resizedWidth, 0, 0, resizedWidth, resizedHeight)
        // createScaledBitmap can return the source itself when the size is unchanged; recycling it
        // then would destroy the caller's bitmap.
        if (resized !== bitmap) {
            resized.recycle()
        }

        val values = ShortArray(3 * 640 * 640)
        val channelStride = 640 * 640
        val grayFp16 = Float16Converter.INSTANCE.floatToHalf(114f / 255f)

        for (y in 0 until 640) {
            for (x in 0 until 640) {
                val index = (y * 640) + x
                val resizedX = x - padLeft
                val resizedY = y - padTop
                // Pixels inside the drawn area take the image, all others the gray fill; index
                // addresses the R plane, with G and B one and two channel strides later.
                if (resizedX in 0 until resizedWidth && resizedY in 0 until resizedHeight) {
                    val pixel = pixels[resizedY * resizedWidth + resizedX]
                    // Alpha is dropped, and each channel is scaled to 0..1 before fp16 conversion.
                    val r = (pixel shr 16) and 0xFF
                    val g = (pixel shr 8) and 0xFF
                    val b = pixel and 0xFF
                    values[index] = Float16Converter.INSTANCE.floatToHalf(r / 255f)
                    values[channelStride + index] = Float16Converter.INSTANCE.floatToHalf(g / 255f)
                    values[channelStride * 2 + index] = Float16Converter.INSTANCE.floatToHalf(b / 255f)
                } else {
                    values[index] = grayFp16
                    values[channelStride + index] = grayFp16
                    values[channelStride * 2 + index] = grayFp16
                }
            }
        }

        return ModelInput(values, ratio, padX, padY, resizedWidth, resizedHeight, padLeft, padTop)
    }

    // Per-class suppression; "hp" boxes are always kept.
    private fun nonMaxSuppress(detections: List<Detection>): List<Detection> {
        // Highest score first, so a box is only suppressed by a stronger box already kept.
        val sorted = detections.sortedByDescending { it.score }
        val kept = mutableListOf<Detection>()
        for (detection in sorted) {
            var skip = false
            // hp boxes skip the overlap check, so all of them survive even when fully overlapping.
            if (detection.label != "hp") {
                for (existing in kept) {
                    if (existing.classId != detection.classId) continue
                    // Only boxes of the same class compete. Two 10x10 boxes shifted 1 pixel
                    // sideways have IoU 90/110 ≈ 0.82 and the weaker is dropped; a 2-pixel shift
                    // gives 80/120 ≈ 0.67 and both stay.
                    if (intersectionOverUnion(existing, detection) >= 0.8f) {
                        skip = true
                        break
                    }
                }
            }
            if (!skip) {
                kept += detection
            }
        }
        return kept
    }

    private fun intersectionOverUnion(a: Detection, b: Detection): Float {
        val intersectionLeft = maxOf(a.x1, b.x1)
        val intersectionTop = maxOf(a.y1, b.y1)
        val intersectionRight = minOf(a.x2, b.x2)
        val intersectionBottom = minOf(a.y2, b.y2)
        // A negative width or height means no overlap and counts as zero area.
        val intersectionArea = maxOf(0f, intersectionRight - intersectionLeft) * maxOf(0f, intersectionBottom - intersectionTop)
        val areaA = (a.x2 - a.x1) * (a.y2 - a.y1)
        val areaB = (b.x2 - b.x1) * (b.y2 - b.y1)
        val union = areaA + areaB - intersectionArea
        // Guards the division when both boxes have zero area.
        return if (union > 0f) intersectionArea / union else 0f
    }

    /**
     * Only the session is closed; the environment from getEnvironment is left open.
     */
    override fun close() {
        session.close()
    }
}
