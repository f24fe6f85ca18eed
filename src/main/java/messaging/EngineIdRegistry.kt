/*
 * Gives plugin bindings and Flutter engines Long ids, preferring a nonzero engine id and otherwise
 * using a negative id from a shared counter, all kept in weak maps under the object's lock.
 */
package messaging

import java.lang.reflect.Method
import java.util.WeakHashMap
import h3.Plugin.PluginBinding
import io.flutter.embedding.engine.FlutterEngine

object EngineIdRegistry {
    private val engineIdMethod: Method? by lazy {
        try {
            // Looked up once; null if the method is absent, so ids then come from assignId.
            PluginBinding::class.java.getMethod("getEngineId")
        } catch (_: Exception) {
            null
        }
    }

    fun getEngineIdMethod(): Method? = engineIdMethod

    private val executorIds = WeakHashMap<Any?, Long>()
    private val bindingIds = WeakHashMap<PluginBinding, Long>()
    private var nextId = -1L

    fun bindingId(binding: PluginBinding): Long = synchronized(this) {
        bindingIds.getOrPut(binding) { binding.resolveBindingId() }
    }

    fun PluginBinding.resolveBindingId(): Long = getEngineIdMethod()?.let {
        try {
            (it.invoke(this) as Long).takeIf { it != 0L }
        } catch (_: Exception) {
            null
        }
    } ?: assignId(this.binaryMessenger)

    fun idOfEngine(engine: FlutterEngine): Long = synchronized(this) {
        // Recording the engine id under its executor lets later assignId calls for that executor
        // return it.
        engine.m().takeIf { it != 0L }?.also { executorIds[engine.dartExecutor] = it }
            ?: assignId(engine.dartExecutor)
    }

    // Keys without a usable engine id get decreasing negative ids.
    fun assignId(key: Any?): Long = synchronized(this) {
        // The first new key gets -1, the next -2.
        executorIds.getOrPut(key) { nextId--.toLong() }
    }
}
