/*
 * Drives MainActivity under Robolectric, with the engine's messenger from stubs playing the Dart
 * side: each test invokes a channel method by name and reads back how the handler answered. The
 * start tests feed the consent result back through the activity shadow before checking the reply
 * and the started service. Other tests check what reached the Crashlytics class, the log files and
 * the share chooser.
 */
package com.example.yysrank_mobile

import G2.c_2
import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.engine.BattleAssistFileLog
import com.example.yysrank_mobile.battleassist.BattleAssistCaptureService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import m3.j_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: calls MainActivity's channels by name, as Flutter would deliver them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Records which result callback the handler used: b keeps the success value, a keeps the error
     * code and message, c marks notImplemented. answered turns true on any of them, so a pending
     * call can be told from one answered with null.
     */
    private class Reply : j_2.d_2 {
        var value: Any? = null
        var error: String? = null
        var message: String? = null
        var notImplemented = false
        var answered = false
        override fun b(result: Any?) { value = result; answered = true }
        override fun a(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; message = errorMessage; answered = true }
        override fun c() { notImplemented = true; answered = true }
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.l().j()

    /**
     * Idling the main looper after the call runs whatever the handler posted there, so a reply
     * sent from the main thread is already recorded on return.
     */
    private fun call(method: String, args: Any? = null, channel: String = "yysrank/battle_assist"): Reply =
        Reply().also { messenger.invokeMethod(channel, method, args, it); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun startRegistersChannelsAndLogDir() {
        assertTrue(messenger.listen("yysrank/battle_assist/events", null, c_2.b_2 { }))
        assertFalse(call("isRunning").value as Boolean)
        assertTrue(call("openExternalVideo", mapOf("url" to "https://example.com/v.mp4"), "yysrank/video_player").value as Boolean)
        assertFalse(call("openExternalVideo", emptyMap<String, Any>(), "yysrank/video_player").value as Boolean)
        // An unknown method on a registered channel still gets a reply, through the notImplemented
        // callback.
        assertTrue(call("noSuchMethod").notImplemented)
    }

    @Test
    fun statusQueriesAnswer() {
        assertFalse(call("hasOverlayPermission").value as Boolean)
        val info = call("getSystemInfo").value as Map<*, *>
        assertTrue((info["os"] as String).startsWith("Android"))
    }

    @Test
    fun startAsksConsentOnceAndStartsTheService() {
        // The first start stays unanswered until the consent result comes back, and a second start
        // in the meantime fails at once with busy.
        val first = call("start")
        assertFalse(first.answered)
        assertEquals("busy", call("start").error)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7301, request.requestCode)
        // RESULT_OK under the same request code answers the pending call with success and starts
        // the service with the START action.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertTrue(first.answered)
        assertNull(first.error)
        val started = shadowOf(activity).nextStartedService
        assertEquals("com.example.yysrank_mobile.battleassist.START", started.action)
    }

    @Test
    fun deniedConsentAnswersDenied() {
        val first = call("start")
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result, here with no data intent, answers the pending call with the denied
        // error.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("denied", first.error)
    }

    @Test
    fun eventStreamSendsStatusOnListen() {
        val events = mutableListOf<Any?>()
        messenger.listen("yysrank/battle_assist/events", null, c_2.b_2 { events += it })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("idle", (events.single() as Map<*, *>)["status"])
        messenger.cancel("yysrank/battle_assist/events", null)
        assertNull(BattleAssistCaptureService.overlayListener)
    }

    @Test
    fun diagnosticUploadReachesCrashReports() {
        // The map is flattened to key=value pairs joined by "; ", with list values joined by
        // commas: {a:1, b:[x,y]} gives a=1; b=x,y, which lands in a custom key and in the last log
        // line.
        call("uploadBattleAssistDiagnostic", mapOf("a" to 1, "b" to listOf("x", "y")))
        val crash = FirebaseCrashlytics.getInstance()
        assertEquals("a=1; b=x,y", crash.customKeys["battle_assist_diag_native"])
        assertTrue(crash.logs.last().endsWith("a=1; b=x,y"))
    }

    @Test
    fun logsListAndExportThroughFileProvider() {
        // Before anything is logged the export answers ok false; one logged line makes today's
        // file, the only one listed.
        assertFalse((call("exportRecognitionLog").value as Map<*, *>)["ok"] as Boolean)
        BattleAssistFileLog.INSTANCE.logMessage("hello")
        val files = (call("listRecognitionLogs").value as Map<*, *>)["files"] as List<*>
        assertEquals(1, files.size)
        val reply = call("exportRecognitionLog")
        val exported = reply.value as? Map<*, *> ?: error("export: ${reply.message}")
        assertTrue(exported["ok"] as Boolean)
        // The chooser wraps the send intent, whose stream URI comes from FileProvider; its first
        // path segment is the matching root's name, share.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.yysrank_mobile.fileprovider", uri.authority)
        assertTrue(uri.path!!.startsWith("/share/"))
    }
}
