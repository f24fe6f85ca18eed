/*
 * Converts messages to and from byte arrays using the inherited writeValue and readValue stream
 * encoding.
 */
package messaging

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object MessagingCodec : MessageCodecBase() {
    fun decodeList(bytes: ByteArray): List<Any?> = decodeBytes(bytes) as List<Any?>

    /**
     * A null message stays null instead of being encoded.
     */
    fun encodeNullable(message: Any?): ByteArray? = message?.let { encodeMessage(it) }

    fun encodeMessage(message: Any?): ByteArray {
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return stream.toByteArray()
    }

    fun decodeBytes(bytes: ByteArray): Any? = readValue(ByteBuffer.wrap(bytes))
}
