/*
 * Hosts the Flutter engine and bridges Dart-side requests to the battle-assist capture service,
 * its overlay, its log files and Crashlytics. When the engine is configured, handlers on the two
 * named method channels switch on call.a and then start or stop service intents, call
 * BattleAssistCaptureService.bridge, or answer directly, while the bridge's eventSource is
 * attached to the events channel. Screen-capture consent and overlay permission are asynchronous:
 * the pending result object is stored in a field, a system screen is opened with
 * startActivityForResult, and onActivityResult later takes and clears that field before replying.
 */
package com.example.yysrank_mobile

import a3.j_2
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.FileProvider
import app.engine.BattleAssistFileLog
import com.example.yysrank_mobile.battleassist.BattleAssistCaptureService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import m3.c_2

/**
 * At most one screen-capture request and one overlay-permission request can be outstanding at a
 * time, tracked by the two pending fields below.
 */
class MainActivity : j_2() {
    /**
     * Non-null only while the capture consent screen is open; it makes a second "start" fail with
     * "busy", and onActivityResult clears it before replying so the stored result is answered
     * once.
     */
    private var pendingScreenCaptureResult: m3.j_2.d_2? = null
    /**
     * Plays the same role for the overlay permission screen opened by setOverlayEnabled.
     */
    private var pendingOverlayPermissionResult: m3.j_2.d_2? = null
    /**
     * These names must match the channel strings used on the Dart side, or the calls registered in
     * q never arrive.
     */
    private val battleAssistChannelName = "yysrank/battle_assist"
    private val battleAssistEventsChannelName = "yysrank/battle_assist/events"
    private val videoPlayerChannelName = "yysrank/video_player"
    /**
     * onActivityResult tells the two permission flows apart by these codes, so the two values must
     * stay distinct.
     */
    private val screenCaptureRequestCode = 7301
    private val overlayPermissionRequestCode = 7302

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every activity creation and passes the application context rather than the
        // activity.
        BattleAssistFileLog.INSTANCE.initLogDir(applicationContext)
    }

    /**
     * Registers every channel on flutterEngine.l().j(), after super.q has run.
     */
    override fun q(flutterEngine: FlutterEngine) {
        super.q(flutterEngine)

        // Most branches reply with result.b(null) right after dispatching, without waiting for the
        // service to act; only "start" and "setOverlayEnabled" can defer the reply. Unknown names
        // fall through to result.c().
        m3.j_2(
            flutterEngine.l().j(),
            battleAssistChannelName
        ).e { call, result ->
            when (call.a) {
                "isRunning" -> result.b(BattleAssistCaptureService.bridge.isOverlayEnabled())
                "hasOverlayPermission" -> result.b(hasOverlayPermission())
                "getSystemInfo" -> sendSystemInfo(result)
                "listRecognitionLogs" -> sendRecognitionLogList(result)
                "exportRecognitionLog" -> exportRecognitionLog(result)
                "start" -> startScreenCapture(result)
                "stop" -> {
                    // The service is stopped by stopService, and the reply goes out immediately.
                    stopService(
                        Intent(this, BattleAssistCaptureService::class.java).apply {
                            action = "com.example.yysrank_mobile.battleassist.STOP"
                        }
                    )
                    result.b(null)
                }
                "captureDebugFrame" -> {
                    startService(
                        Intent(this, BattleAssistCaptureService::class.java).apply {
                            action = "com.example.yysrank_mobile.battleassist.CAPTURE_DEBUG_FRAME"
                        }
                    )
                    result.b(null)
                }
                "uploadBattleAssistDiagnostic" -> {
                    // Anything that is not a Map becomes an empty map, so a malformed call uploads
                    // an empty summary instead of failing.
                    val args = call.b as? Map<String, Any?> ?: emptyMap()
                    uploadBattleAssistDiagnostic(args)
                    result.b(null)
                }
                "setLiveInferenceBenchmarkEnabled" -> {
                    // A missing or non-Boolean argument counts as false and turns detection off.
                    val enabled = call.b as? Boolean ?: false
                    BattleAssistCaptureService.bridge.setDetectionEnabled(enabled)
                    result.b(null)
                }
                "setYuhunNames" -> {
                    // This branch and the next two share one pattern: a non-list argument is
                    // replaced by an empty list before it reaches the bridge.
                    val args = call.b as? List<Any?> ?: emptyList()
                    BattleAssistCaptureService.bridge.onYuhunNamesReceived(args)
                    result.b(null)
                }
                "setShishenData" -> {
                    val args = call.b as? List<Any?> ?: emptyList()
                    BattleAssistCaptureService.bridge.onShishenDataReceived(args)
                    result.b(null)
                }
                "setShishenPool" -> {
                    val args = call.b as? List<Any?> ?: emptyList()
                    BattleAssistCaptureService.bridge.onPickPairsReceived(args)
                    result.b(null)
                }
                "setOverlayEnabled" -> {
                    val enabled = call.b as? Boolean ?: false
                    // No reply is sent here; setOverlayEnabled or onActivityResult sends it.
                    setOverlayEnabled(enabled, result)
                }
                "setOverlayIdle" -> {
                    BattleAssistCaptureService.bridge.showOverlayIdle()
                    result.b(null)
                }
                "updateOverlayRecommendation" -> {
                    val args = call.b as? Map<String, Any?> ?: emptyMap()
                    // The incoming values are logged before the bridge sees them, and SYNC_OVERLAY
                    // is only sent while the overlay is enabled, so a disabled overlay does not
                    // start the service.
                    logOverlayState(args)
                    BattleAssistCaptureService.bridge.onRecommendationReceived(args)
                    if (BattleAssistCaptureService.bridge.isOverlayEnabled()) {
                        startService(
                            Intent(this, BattleAssistCaptureService::class.java).apply {
                                action = "com.example.yysrank_mobile.battleassist.SYNC_OVERLAY"
                            }
                        )
                    }
                    result.b(null)
                }
                "updateOverlayPhase" -> {
                    // A missing phase is passed on as an empty string.
                    val phase = call.b as? String ?: ""
                    BattleAssistCaptureService.bridge.showPhase(phase)
                    result.b(null)
                }
                "updateOverlayLineup" -> {
                    val args = call.b as? Map<String, Any?> ?: emptyMap()
                    BattleAssistCaptureService.bridge.onLineupReceived(args)
                    result.b(null)
                }
                "setOverlayStyle" -> {
                    val args = call.b as? Map<String, Any?> ?: emptyMap()
                    BattleAssistCaptureService.bridge.onStyleReceived(args)
                    if (BattleAssistCaptureService.bridge.isOverlayEnabled()) {
                        startService(
                            Intent(this, BattleAssistCaptureService::class.java).apply {
                                action = "com.example.yysrank_mobile.battleassist.SYNC_OVERLAY"
                            }
                        )
                    }
                    result.b(null)
                }
                "showReportSavedOverlay" -> {
                    // The saved-report notice uses the same enabled guard, so it is silently
                    // skipped while the overlay is off.
                    if (BattleAssistCaptureService.bridge.isOverlayEnabled()) {
                        startService(
                            Intent(this, BattleAssistCaptureService::class.java).apply {
                                action = "com.example.yysrank_mobile.battleassist.SHOW_REPORT_SAVED"
                            }
                        )
                    }
                    result.b(null)
                }
                else -> result.c()
            }
        }

        // When the url lookup yields null, the reply is false and nothing is launched.
        m3.j_2(
            flutterEngine.l().j(),
            videoPlayerChannelName
        ).e { call, result ->
            when (call.a) {
                "openExternalVideo" -> {
                    val url = call.a<String>("url")
                    result.b(url?.let { openExternalVideo(it) } ?: false)
                }
                else -> result.c()
            }
        }

        // c_2 is built on the same engine object and the events channel name, and is handed the
        // bridge's eventSource.
        c_2(
            flutterEngine.l().j(),
            battleAssistEventsChannelName
        ).d(BattleAssistCaptureService.bridge.eventSource)
    }

    /**
     * A second request made while consent is pending gets the error code "busy" and leaves the
     * first request untouched.
     */
    private fun startScreenCapture(result: m3.j_2.d_2) {
        if (pendingScreenCaptureResult != null) {
            result.a("busy", "录屏授权正在进行中", null)
            return
        }

        val mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        // The result is stored before the activity is launched so that onActivityResult can find
        // it.
        pendingScreenCaptureResult = result
        @Suppress("DEPRECATION")
        startActivityForResult(
            mediaProjectionManager.createScreenCaptureIntent(),
            screenCaptureRequestCode
        )
    }

    /**
     * Enabling without permission opens the overlay settings screen for this package and defers
     * the reply. Otherwise the bridge flag is set and the reply carries the permission state, not
     * the enabled flag: disabling with permission granted still replies true.
     */
    private fun setOverlayEnabled(enabled: Boolean, result: m3.j_2.d_2) {
        if (enabled && !hasOverlayPermission()) {
            if (pendingOverlayPermissionResult != null) {
                result.a("busy", "悬浮窗权限授权正在进行中", null)
                return
            }
            pendingOverlayPermissionResult = result
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                ),
                overlayPermissionRequestCode
            )
            return
        }

        // Disabling never needs permission, so it always reaches this point.
        BattleAssistCaptureService.bridge.setOverlayEnabled(enabled)
        if (BattleAssistCaptureService.bridge.isOverlayEnabled()) {
            startService(
                Intent(this, BattleAssistCaptureService::class.java).apply {
                    action = "com.example.yysrank_mobile.battleassist.SYNC_OVERLAY"
                }
            )
        }
        result.b(hasOverlayPermission())
    }

    private fun hasOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    /**
     * The overlay branch ignores resultCode and re-checks the permission directly. If permission
     * is denied, the overlay flag is left unchanged and the reply is false.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == overlayPermissionRequestCode) {
            val result = pendingOverlayPermissionResult
            pendingOverlayPermissionResult = null
            val granted = hasOverlayPermission()
            if (granted) {
                BattleAssistCaptureService.bridge.setOverlayEnabled(true)
                if (BattleAssistCaptureService.bridge.isOverlayEnabled()) {
                    startService(
                        Intent(this, BattleAssistCaptureService::class.java).apply {
                            action = "com.example.yysrank_mobile.battleassist.SYNC_OVERLAY"
                        }
                    )
                }
            }
            result?.b(granted)
            return
        }

        // Results for any other request code are ignored.
        if (requestCode != screenCaptureRequestCode) {
            return
        }

        // The result is read and cleared first; it may be null if nothing was pending.
        val result = pendingScreenCaptureResult
        pendingScreenCaptureResult = null

        // A cancelled consent, or one without data, is reported with the "denied" code, and no
        // service is started.
        if (resultCode != RESULT_OK || data == null) {
            result?.a("denied", "录屏授权已取消", null)
            return
        }

        // The consent resultCode and data are forwarded as extras under these keys for the service
        // to read.
        val intent = Intent(this, BattleAssistCaptureService::class.java).apply {
            action = "com.example.yysrank_mobile.battleassist.START"
            putExtra("resultCode", resultCode)
            putExtra("resultData", data)
        }

        // From Android O onward a foreground start is needed, and the service must then call
        // startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }

        // The reply is sent once the start intent is issued, before the service is actually
        // running.
        result?.b(null)
    }

    /**
     * When there is no log for today, the reply is an ok=false map rather than an error. Any
     * exception during copying or sharing becomes "export_failed". On success the reply reports
     * the path and size of the source log, not of the shared copy.
     */
    private fun exportRecognitionLog(result: m3.j_2.d_2) {
        try {
            val logFile = BattleAssistFileLog.INSTANCE.getTodayLogFile()
            if (logFile == null) {
                result.b(mapOf(
                    "ok" to false,
                    "message" to "今天还没有识别日志，请先开启实时识别打一局",
                ))
                return
            }

            // Copy to cache dir so FileProvider can serve it
            val cacheDir = File(cacheDir, "share")
            // The share directory is created on demand.
            if (!cacheDir.exists()) cacheDir.mkdirs()

            // Clean old share files
            cacheDir.listFiles()?.forEach { it.delete() }

            // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device language.
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val shareFile = File(cacheDir, "识别日志_${dateStr}.txt")
            logFile.copyTo(shareFile, overwrite = true)

            // The authority must match a FileProvider declared for this package, and the file must
            // lie under a path that provider exposes.
            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                shareFile,
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "yysrank 识别日志 $dateStr")
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "导出识别日志"))
            result.b(mapOf(
                "ok" to true,
                "path" to logFile.absolutePath,
                "size" to logFile.length(),
            ))
        } catch (e: Exception) {
            result.a("export_failed", e.message ?: "导出识别日志失败", null)
        }
    }

    /**
     * The list is passed through as returned; any exception becomes "list_failed".
     */
    private fun sendRecognitionLogList(result: m3.j_2.d_2) {
        try {
            val files = BattleAssistFileLog.INSTANCE.listLogFiles()
            result.b(mapOf("ok" to true, "files" to files))
        } catch (e: Exception) {
            result.a("list_failed", e.message ?: "读取识别日志失败", null)
        }
    }

    /**
     * Entries are joined as key=value with "; ", for example {a: 1, b: [x, y]} gives "a=1; b=x,y".
     * The full text is logged, the custom key keeps the first 1000 characters, and a non-fatal
     * exception is recorded so that sendUnsentReports has a report to push. Every Throwable is
     * swallowed, so the caller's reply is still sent.
     */
    private fun uploadBattleAssistDiagnostic(args: Map<String, Any?>) {
        try {
            val crash = FirebaseCrashlytics.getInstance()
            val summary = args.entries.joinToString("; ") { (key, value) ->
                "$key=${formatValue(value)}"
            }
            crash.log("battle_assist_manual_native_diag $summary")
            crash.setCustomKey("battle_assist_diag_native", summary.take(1000))
            crash.recordException(IllegalStateException("BattleAssist manual native diagnostic"))
            crash.sendUnsentReports()
        } catch (_: Throwable) {
        }
    }

    private fun logOverlayState(args: Map<String, Any?>) {
        try {
            val crash = FirebaseCrashlytics.getInstance()
            val running = BattleAssistCaptureService.bridge.isOverlayEnabled()
            // Missing or mistyped fields fall back to false or 0.0, so the log line is written
            // whatever is sent.
            val loading = args["loading"] as? Boolean ?: false
            val showRecommendation = args["showRecommendation"] as? Boolean ?: false
            val winRate = (args["winRate"] as? Number)?.toDouble() ?: 0.0
            val useStrategy = args["useStrategy"] as? Boolean ?: false
            // Null and blank entries are dropped before joining, so ["A", "", null, "B"] logs as
            // "A/B".
            val strategyNames = toStringList(args["strategyNames"]).joinToString("/")
            val rows = toStringList(args["strategyRows"]).joinToString("/")
            val ourNames = toStringList(args["ourNames"]).joinToString("/")
            val enemyNames = toStringList(args["enemyNames"]).joinToString("/")
            crash.log(
                "battle_assist_method_overlay running=$running loading=$loading showRecommendation=$showRecommendation winRate=$winRate useStrategy=$useStrategy strategy=$strategyNames rows=$rows our=$ourNames enemy=$enemyNames"
            )
        } catch (_: Throwable) {
        }
    }

    private fun openExternalVideo(url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), "video/*")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun sendSystemInfo(result: m3.j_2.d_2) {
        try {
            // A failed package lookup reports "unknown" instead of failing the whole request.
            val appVersion = try {
                packageManager.getPackageInfo(packageName, 0).versionName
            } catch (_: Exception) { "unknown" }

            result.b(
                mapOf(
                    "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
                    "os" to "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
                    "appVersion" to appVersion,
                ),
            )
        } catch (e: Exception) {
            result.a("sysinfo_failed", e.message ?: "获取系统信息失败", null)
        }
    }

    /**
     * Gives null as an empty string and joins lists with commas, with null items left empty, so
     * [1, null, 2] becomes "1,,2".
     */
    private fun formatValue(value: Any?): String {
        return when (value) {
            null -> ""
            is List<*> -> value.joinToString(",") { it?.toString().orEmpty() }
            else -> value.toString()
        }
    }

    /**
     * A non-list value yields an empty list, and null or blank items are dropped.
     */
    private fun toStringList(value: Any?): List<String> {
        val list = value as? List<*> ?: return emptyList()
        return list.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
    }
}
