/*
 * Runs BattleAssistCaptureService under Robolectric next to MainActivity, with the Dart side
 * played through the messenger. Robolectric only records the service intents MainActivity sends,
 * so each test builds the service itself, and deliver hands it those intents. The tests follow the
 * service from start through stop and destroy, the overlay window through enable, updates and
 * disable, and the inference switch on frames pushed straight into onFrameAvailable.
 */
package com.example.yysrank_mobile.battleassist

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.example.yysrank_mobile.MainActivity
import m3.j_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The service as MainActivity starts it, with the Dart side played through the channels. */
@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.l().j()
    private val events = mutableListOf<Map<*, *>>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Answers the success value or, on error, the error code string; notImplemented leaves null.
     */
    private fun call(method: String, args: Any? = null): Any? {
        var value: Any? = null
        messenger.invokeMethod("yysrank/battle_assist", method, args, object : j_2.d_2 {
            override fun b(result: Any?) { value = result }
            override fun a(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
            override fun c() {}
        })
        idle()
        return value
    }

    /** Hands each intent MainActivity started to a service controller, as the system would. */
    private fun deliver(controller: org.robolectric.android.controller.ServiceController<BattleAssistCaptureService>) {
        while (true) {
            val intent = shadowOf(activity).nextStartedService ?: break
            controller.withIntent(intent).startCommand(0, 1)
        }
        idle()
    }

    @After
    fun tearDown() {
        // Turns the overlay off after each test, since some leave it on.
        call("setOverlayEnabled", false)
    }

    @Test
    fun startRunsTheServiceAndStopGoesIdle() {
        messenger.listen("yysrank/battle_assist/events", null) { events += it as Map<*, *> }
        call("start")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        // create() runs onCreate only; the START intent reaches the service through deliver.
        val controller = Robolectric.buildService(BattleAssistCaptureService::class.java).create()
        deliver(controller)
        assertTrue(BattleAssistCaptureService.isRunning)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertTrue(events.any { it["status"] == "running" })

        call("stop")
        // Robolectric only records the STOP intent and does not destroy the service, so destroy is
        // called by hand below.
        assertEquals("com.example.yysrank_mobile.battleassist.STOP", shadowOf(activity).nextStoppedService.action)
        // A frame still being read on the capture thread when the service stops keeps its reader.
        fun field(name: String) = BattleAssistCaptureService::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(controller.get())
        val reader = field("imageReader") as android.media.ImageReader
        val captureHandler = field("captureHandler") as android.os.Handler
        val frameMayEnd = java.util.concurrent.CountDownLatch(1)
        var frameRead: Result<Any?>? = null
        // The task waits on the latch until destroy has run, then reads a frame; that read must
        // succeed, so destroy leaves the reader open while the task is in flight.
        captureHandler.post { frameMayEnd.await(); frameRead = runCatching { reader.acquireLatestImage()?.close() } }
        controller.destroy()
        frameMayEnd.countDown()
        // Waits up to 5 s for the capture thread to finish; after that the reader is closed and
        // acquiring fails.
        captureHandler.looper.thread.join(5_000)
        assertTrue(frameRead.toString(), frameRead!!.isSuccess)
        assertTrue(runCatching { reader.acquireLatestImage() }.isFailure)
        idle()
        // The stopped status and isRunning false show only after the main looper has run.
        assertFalse(BattleAssistCaptureService.isRunning)
        assertEquals("stopped", events.last()["status"])
    }

    @Test
    fun overlayCallsReachTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildService(BattleAssistCaptureService::class.java).create()
        assertEquals(true, call("setOverlayEnabled", true))
        assertTrue(call("isRunning") as Boolean)
        call("setOverlayStyle", mapOf("sizeScale" to 1.5, "opacity" to 0.5))
        assertEquals(1.5, BattleAssistCaptureService.overlayStyle.sizeScale, 0.0)
        // Blank names are dropped: A, empty, B arrive as A and B.
        call("updateOverlayRecommendation", mapOf("winRate" to 0.6, "showRecommendation" to true, "round" to 2, "ourNames" to listOf("A", "", "B")))
        assertEquals(listOf("A", "B"), BattleAssistCaptureService.overlayRecommendation.ourNames)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.applicationContext.getSystemService(android.view.WindowManager::class.java))
        // The overlay adds exactly one view to the window manager shadow, and only once the
        // service has had its intents delivered.
        val before = windows.views.size
        deliver(controller)
        assertEquals(before + 1, windows.views.size)
        // Phase, lineup, saved-report and idle updates all reuse the same window, so the count
        // stays one above the baseline.
        call("updateOverlayPhase", "pick")
        call("updateOverlayLineup", mapOf("left" to listOf(1), "leftNames" to listOf("酒吞童子"), "phase" to "r1"))
        call("showReportSavedOverlay")
        deliver(controller)
        call("setOverlayIdle")
        assertEquals(before + 1, windows.views.size)
        // Disabling removes the window; enabling again adds it back once delivered, and destroying
        // the service removes it.
        call("setOverlayEnabled", false)
        assertEquals(before, windows.views.size)
        call("setOverlayEnabled", true)
        deliver(controller)
        assertEquals(before + 1, windows.views.size)
        controller.destroy()
        idle()
        assertEquals(before, windows.views.size)
    }

    @Test
    fun liveInferenceSwitchSkipsDetection() {
        messenger.listen("yysrank/battle_assist/events", null) { events += it as Map<*, *> }
        val controller = Robolectric.buildService(BattleAssistCaptureService::class.java).create()
        // Each frame() below queues one blank 64x64 frame into this reader through lockCanvas and
        // unlockCanvasAndPost.
        val reader = android.media.ImageReader.newInstance(64, 64, android.graphics.PixelFormat.RGBA_8888, 2)
        val onFrame = BattleAssistCaptureService::class.java.getDeclaredMethod(
            "onFrameAvailable", android.util.DisplayMetrics::class.java, android.media.ImageReader::class.java,
        ).apply { isAccessible = true }
        val metrics = android.util.DisplayMetrics().apply { widthPixels = 64; heightPixels = 64 }
        fun frame() {
            reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
            onFrame.invoke(controller.get(), metrics, reader)
            idle()
        }
        // With the switch off a frame event is sent but no trace_frame_ready, so detection is
        // skipped.
        call("setLiveInferenceBenchmarkEnabled", false)
        frame()
        assertTrue(events.any { it["status"] == "frame" })
        assertFalse(events.any { it["status"] == "trace_frame_ready" })
        call("setLiveInferenceBenchmarkEnabled", true)
        frame()
        // The 64x64 blank frame reaches runInference, which reports its progress or its failure.
        assertTrue(events.any { it["status"] == "trace_frame_ready" || it["code"] == "detection_failed" })
        controller.destroy()
    }
}
