/*
 * Carries a player id across a list-based message boundary: toList packs it into a one-element
 * list, and fromList reads index 0 back as a Long.
 */
package app.messages

/** Information passed to the platform view creation. */
data class PlatformVideoViewCreationParams(
    val playerId: Long
) {
  /**
   * This element order is the layout that fromList depends on.
   */
  fun toList(): List<Any?> {
    return listOf(
      playerId,
    )
  }

  /**
   * Objects of any other runtime class are unequal, and ids are compared through
   * PigeonUtils.deepEquals.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PlatformVideoViewCreationParams
    return PigeonUtils.deepEquals(playerId, that.playerId)
  }

  override fun hashCode(): Int {
    return javaClass.hashCode() * 31 + PigeonUtils.deepHash(playerId)
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PlatformVideoViewCreationParams {
      // Throws if index 0 is missing or not a Long.
      val playerId = pigeonVar_list[0] as Long
      return PlatformVideoViewCreationParams(playerId)
    }
  }
}
