/*
 * Holds a play position and a buffer position as Longs and converts them to and from a two-element
 * list, play position first. equals and hashCode compare both fields through PigeonUtils and mix
 * them into the hash in field order.
 */
package app.messages

/** Play position and buffer position of a player. */
data class PlaybackState(
    val playPosition: Long,
    val bufferPosition: Long
) {
  /**
   * Index 0 is the play position and index 1 the buffer position; fromList reads the same slots.
   */
  fun toList(): List<Any?> {
    return listOf(
      playPosition,
      bufferPosition,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PlaybackState
    return PigeonUtils.deepEquals(playPosition, that.playPosition) &&
        PigeonUtils.deepEquals(bufferPosition, that.bufferPosition)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    // Each step multiplies by 31 before adding, so swapping the two positions generally changes
    // the hash.
    result = 31 * result + PigeonUtils.deepHash(playPosition)
    result = 31 * result + PigeonUtils.deepHash(bufferPosition)
    return result
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PlaybackState {
      // Each slot must hold a Long; a missing slot or another numeric type such as Int throws.
      val playPosition = pigeonVar_list[0] as Long
      val bufferPosition = pigeonVar_list[1] as Long
      return PlaybackState(playPosition, bufferPosition)
    }
  }
}
