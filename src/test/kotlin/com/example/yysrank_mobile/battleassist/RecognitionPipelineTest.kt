/*
 * Runs one built frame through the service's capture steps and checks each stage's event: the
 * detected phase, the lineup matched against the names sent by setShishenData, the saved debug
 * frame and today's log file. The private saveDebugFrame and runInference are called by reflection
 * on a service built by hand, and waitFor polls because the results arrive after the calls return.
 * A second test checks that OcrEngine leaves the bitmap it is given unrecycled.
 */
package com.example.yysrank_mobile.battleassist

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.Image
import java.nio.ByteBuffer
import android.os.Looper
import app.engine.BattleAssistFileLog
import com.example.yysrank_mobile.MainActivity
import m3.j_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * A made-up 1280x720 frame, handed to the capture path, runs through the models shipped in
 * assets (see tools/gen_models.py): a green drum cell gives the pick phase, coloured blocks in
 * the left title cell read as 酒吞童子.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class RecognitionPipelineTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.l().j()
    private val events = mutableListOf<Map<*, *>>()

    /**
     * The reply is ignored; only the call's effects matter, and idling the main looper lets them
     * land.
     */
    private fun call(method: String, args: Any? = null) {
        messenger.invokeMethod("yysrank/battle_assist", method, args, object : j_2.d_2 {
            override fun b(result: Any?) {}
            override fun a(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun c() {}
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The frame as the capture reader hands it over: one RGBA plane. */
    private fun frameImage(): Image {
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        canvas.drawColor(Color.rgb(48, 48, 48))
        paint.color = Color.GREEN
        canvas.drawRect(512f, 360f, 640f, 488f, paint)
        listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW).forEachIndexed { i, color ->
            paint.color = color
            canvas.drawRect(280f + i * 20, 150f, 300f + i * 20, 180f, paint)
        }
        val buffer = ByteBuffer.allocateDirect(1280 * 720 * 4)
        bitmap.copyPixelsToBuffer(buffer)
        val plane = object : Image.Plane() {
            override fun getRowStride() = 1280 * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = buffer
        }
        return object : Image() {
            override fun getFormat() = PixelFormat.RGBA_8888
            override fun getWidth() = 1280
            override fun getHeight() = 720
            override fun getTimestamp() = 0L
            override fun getPlanes() = arrayOf(plane)
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() {}
        }
    }

    /**
     * Polls every 50 ms, idling the main looper so posted events arrive, and fails after 20 s
     * showing the drums and OCR results of each detections event seen.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "no $what: ${events.filter { it["type"] == "detections" }.map { "${it["drums"]} ${it["ocrResults"]}" }}" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun frameRunsThroughDetectionPhaseOcrAndLineup() {
        ShadowSettings.setCanDrawOverlays(true)
        call("setOverlayEnabled", true)
        // Two names, so the read text must pick id 7 over 8.
        call("setShishenData", listOf(mapOf("id" to 7, "name" to "酒吞童子"), mapOf("id" to 8, "name" to "茨木童子")))
        // Listening before the service exists catches its first events.
        messenger.listen("yysrank/battle_assist/events", null) { events += it as Map<*, *> }
        val controller = Robolectric.buildService(BattleAssistCaptureService::class.java).create()
        // Robolectric's ImageReader hands out images without end, so the frame goes straight to
        // the capture path's two steps: the debug save and the inference.
        val service = BattleAssistCaptureService::class.java
        service.getDeclaredMethod("saveDebugFrame", Image::class.java, Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(controller.get(), frameImage(), 1280, 720)
        service.getDeclaredMethod("runInference", Image::class.java)
            .apply { isAccessible = true }.invoke(controller.get(), frameImage())
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("lineup event") { events.any { it["type"] == "lineup" } }

        // The green drum cell gives pick and the four blocks read as 酒吞童子, which the left side
        // takes as id 7; the debug frame is a non-empty file and the log records left:酒吞童子.
        val detections = events.last { it["type"] == "detections" }
        assertEquals("pick", detections["phase"])
        val lineup = events.last { it["type"] == "lineup" }
        assertEquals(listOf(7), lineup["left"])
        assertEquals(listOf("酒吞童子"), lineup["leftNames"])
        val debug = events.first { it["type"] == "debug_frame" }
        assertTrue(File(debug["path"] as String).length() > 0)
        assertTrue(BattleAssistFileLog.INSTANCE.getTodayLogFile()!!.readText().contains("left:酒吞童子"))
        controller.destroy()
    }

    @Test
    fun ocrLeavesTheCallersBitmap() {
        // Immutable and already 64x64, so scaling for detection hands back the bitmap itself.
        val bitmap = Bitmap.createBitmap(IntArray(64 * 64) { Color.WHITE }, 64, 64, Bitmap.Config.ARGB_8888)
        // use closes the engine afterwards; the caller's bitmap must come through recognition
        // unrecycled.
        OcrEngine(activity).use { it.recognizeText(bitmap) }
        assertFalse(bitmap.isRecycled)
    }
}
