/*
 * Hosts one process-wide YysEngine that is built on demand and then reused until it is marked
 * stale. createEngine copies the bundled model assets into app storage and finds the ONNX Runtime
 * library in the native library directory. It then encodes the shishen list and the optional pool
 * as JSON and constructs the engine. markDirty only sets a flag, which the next createEngine call
 * reads to close the old engine and rebuild. createEngine, markDirty and release all synchronize
 * on this object, and parseEvent separately turns event JSON into RecognitionEvent, FrameData and
 * CropData values.
 */
package app.engine

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uniffi.yys_mobile.YysEngine

/**
 * 进程级 YysEngine 单例宿主。
 *
 * 经 [createEngine] 完成首次创建（拷贝模型到 files/yys_models/、构造 YysEngine）后驻留单例，
 * 直到 shishenData 变化（[markDirty]）才重建。
 */
object YysEngineHost {
    /** 单例引擎；经 [createEngine] 创建后驻留 */
    @Volatile
    var engine: YysEngine? = null
        /**
         * Readers may see null both before the first build and between release and the next
         * createEngine; only this object assigns it.
         */
        private set

    /** shishenData 自上次引擎创建后是否已变更，变更后下一次 [createEngine] 重建引擎 */
    @Volatile
    private var dirty = false

    /** shishenData 发生变更，标记引擎需重建（下一次 [createEngine] 时生效） */
    @Synchronized
    fun markDirty() {
        // The running engine stays in use; nothing is closed until the next createEngine call.
        dirty = true
    }

    /**
     * 创建（或复用）单例引擎。
     *
     * - 引擎不存在或 shishenData 已变更：拷贝模型到 filesDir、按运行时 nativeLibraryDir
     *   解析 ORT so 路径、把 shishen/yuhun 列表编码为 JSON 构造 [YysEngine] 并缓存。
     * - 引擎已存在且数据未变：直接返回缓存实例。
     */
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun createEngine(
        context: Context,
        shishenData: List<Map<String, Any?>>,
        shishenPool: List<Map<String, Any?>>,
    ): YysEngine {
        // With no cached engine this block is skipped and the flag is ignored, so a fresh build
        // happens whatever dirty holds.
        engine?.let { existing ->
            // 已存在且数据未变则直接复用缓存实例
            if (!dirty) return existing
            // 数据变更，重建前释放旧引擎
            Log.i(TAG, "shishen data changed, rebuilding engine")
            // A failure while closing is swallowed so the rebuild still proceeds.
            runCatching { existing.close() }
            // Cleared before building: if any later step throws, the cache stays empty and the
            // next call builds from scratch.
            engine = null
        }

        // 1) 把 assets/models 拷到 filesDir/yys_models（ORT 需要文件路径）
        val modelDir = prepareModelDir(context)
        // 2) 按运行时 nativeLibraryDir 解析 ORT so 路径
        val nativeDir = context.applicationInfo.nativeLibraryDir
        // check throws IllegalStateException, not the declared IOException, when the library file
        // is missing.
        val ortPath = File(nativeDir, ORT_LIB).also {
            check(it.isFile) { "$ORT_LIB not found in ${it.parent}" }
        }.absolutePath

        // 3) 式神数据与式神池编码为 JSON
        val shishenJson = shishenDataToJson(shishenData)
        // An empty pool is passed as null rather than an empty array; an entry {shishen_id: 3,
        // yuhun_id: 7} becomes {"shishen_id":3,"yuhun_id":7}, Numbers are truncated by toInt, and
        // a missing or non-numeric value throws.
        val shishenPoolJson = if (shishenPool.isEmpty()) null else JSONArray(shishenPool.map {
            JSONObject().apply {
                put("shishen_id", (it["shishen_id"] as Number).toInt())
                put("yuhun_id", (it["yuhun_id"] as Number).toInt())
            }
        }).toString()

        val started = System.currentTimeMillis()
        val newEngine = YysEngine(modelDir.absolutePath, ortPath, shishenJson, shishenPoolJson)
        // The flag is reset and the cache assigned only after the constructor returns, so a
        // throwing constructor leaves dirty unchanged.
        dirty = false
        engine = newEngine
        Log.i(TAG, "engine ready in ${System.currentTimeMillis() - started}ms: ${newEngine.describe()}")
        return newEngine
    }

    /** 释放进程级单例引擎。 */
    @Synchronized
    fun release() {
        // Does not reset dirty; the next createEngine rebuilds anyway because engine is null, and
        // then clears the flag.
        engine?.let { runCatching { it.close() } }
        engine = null
    }

    /**
     * 先清空 filesDir/yys_models/，再把 assets/models 整目录递归拷入。
     */
    private fun prepareModelDir(context: Context): File {
        // Runs on every build, so the copied models always mirror the current assets and leftover
        // files from an earlier copy are removed.
        val target = File(context.filesDir, "yys_models")
        target.deleteRecursively()
        target.mkdirs()
        copyAssets(context, "models", target)
        return target
    }

    /**
     * Recurses depth-first, treating an asset path whose listing is empty as a file and one with
     * entries as a directory mirrored under target.
     */
    private fun copyAssets(context: Context, path: String, target: File) {
        // list(path) 返回该路径下的条目；为空数组说明是文件，非空说明是目录
        val entries = context.assets.list(path) ?: return
        target.mkdirs()
        for (name in entries) {
            val childPath = "$path/$name"
            val childTarget = File(target, name)
            val children = context.assets.list(childPath)!!
            if (children.isEmpty()) {
                // 文件：直接流拷
                context.assets.open(childPath).use { input ->
                    FileOutputStream(childTarget).use { output -> input.copyTo(output) }
                }
            } else {
                copyAssets(context, childPath, childTarget)
            }
        }
    }

    /** 把 shishenData（List<Map{id,name}>）编码为 JSON 数组 */
    @Throws(JSONException::class)
    fun shishenDataToJson(shishenData: List<Map<String, Any?>>): String {
        val array = JSONArray()
        for (shishen in shishenData) {
            array.put(JSONObject().apply {
                // Each element becomes {"id": n, "name": s}; a null name is written as an empty
                // string, while a missing or non-numeric id throws.
                put("id", (shishen["id"] as Number).toInt())
                put("name", shishen["name"]?.toString() ?: "")
            })
        }
        return array.toString()
    }

    // ==================== 事件 JSON 解析 ====================

    /**
     * 把引擎回传的事件 JSON 解成 [RecognitionEvent]：
     * `type` 为事件类型，`data` / `record` / `action_bar_shot` 为各自载荷。
     */
    @Throws(JSONException::class)
    fun parseEvent(json: String): RecognitionEvent {
        // Throws JSONException only when the text is not a JSON object; missing keys yield an
        // empty type and null payloads.
        val root = JSONObject(json)
        val type = root.optString("type")
        val dataObj = root.optJSONObject("data")
        val frameData = dataObj?.let(::parseFrame)
        val recordObj = root.optJSONObject("record")
        val actionObj = root.optJSONObject("action_bar_shot")
        val actionData = actionObj?.let {
            // ts and fullPath stay null when absent or JSON null, while cropPath falls back to
            // optString's empty string.
            CropData(
                cropPath = it.optString("crop_path"),
                ts = if (it.has("ts") && !it.isNull("ts")) it.optLong("ts") else null,
                fullPath = if (it.has("full_path") && !it.isNull("full_path")) it.optString("full_path") else null,
            )
        }
        return RecognitionEvent(type = type, frameData = frameData, recordData = recordObj, actionData = actionData)
    }

    /** 事件 `data` 载荷解析为 [FrameData]。 */
    private fun parseFrame(obj: JSONObject): FrameData {
        // An absent or null score or star becomes null instead of optInt's 0, and an empty or null
        // phase becomes null.
        return FrameData(
            left = obj.intList("left"),
            leftYuhun = obj.intList("left_yuhun"),
            right = obj.intList("right"),
            ban = obj.intList("ban"),
            phase = obj.optStringOrNull("phase"),
            score = obj.optInt("score").takeIf { obj.has("score") && !obj.isNull("score") },
            star = obj.optInt("star").takeIf { obj.has("star") && !obj.isNull("star") },
            boxes = obj.optJSONArray("boxes")?.let { arr ->
                (0 until arr.length()).mapNotNull { index ->
                    val boxObj = arr.optJSONObject(index) ?: return@mapNotNull null
                    // Boxes that are not objects or that lack a box array are dropped; missing
                    // numbers default to 0, so {"label":"a","box":[1,2]} gives x1=1, y1=2, x2=0,
                    // y2=0 and score 0.
                    val coords = boxObj.optJSONArray("box") ?: return@mapNotNull null
                    DetectedBox(
                        label = boxObj.optString("label"),
                        score = boxObj.optDouble("score", 0.0).toFloat(),
                        x1 = coords.optDouble(0, 0.0).toFloat(),
                        y1 = coords.optDouble(1, 0.0).toFloat(),
                        x2 = coords.optDouble(2, 0.0).toFloat(),
                        y2 = coords.optDouble(3, 0.0).toFloat(),
                    )
                }
            } ?: emptyList(),
        )
    }

    /**
     * A missing key gives an empty list, and elements that cannot be read as an int become 0, so
     * [1,"x",3] gives [1,0,3].
     */
    private fun JSONObject.intList(key: String): List<Int> {
        val arr = optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.optInt(it, 0) }
    }

    /**
     * Treats an empty string the same as an absent key or JSON null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

    private const val TAG = "YysEngineHost"

    /**
     * File name looked up directly inside nativeLibraryDir.
     */
    private const val ORT_LIB = "libonnxruntime.so"

}

/**
 * 识别事件，按 [type] 分发。
 */
data class RecognitionEvent(
    val type: String,
    val frameData: FrameData? = null,
    val recordData: JSONObject? = null,
    val actionData: CropData? = null,
)

/** action_bar_shot 载荷：裁图路径、时间戳与原图路径。 */
data class CropData(
    val cropPath: String,
    val ts: Long?,
    val fullPath: String?,
)

/**
 * Per-frame payload whose list fields are never null and default to empty, while phase, score and
 * star are null when the event did not carry them.
 */
data class FrameData(
    val left: List<Int>,
    val leftYuhun: List<Int>,
    val right: List<Int>,
    val ban: List<Int>,
    val phase: String?,
    val score: Int?,
    val star: Int?,
    val boxes: List<app.engine.DetectedBox>,
)
