/*
 * Pairs a player id with a texture id and serializes them as a two-element list, player id first.
 * fromList rebuilds from the same order, and equals and hashCode compare both ids through
 * PigeonUtils.
 */
package app.messages

/** Player id paired with its texture id. */
data class TexturePlayerIds(
    val playerId: Long,
    val textureId: Long
) {
  /**
   * Order matters: swapping the entries would make fromList read the texture id as the player id.
   */
  fun toList(): List<Any?> {
    return listOf(
      playerId,
      textureId,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as TexturePlayerIds
    return PigeonUtils.deepEquals(playerId, that.playerId) &&
        PigeonUtils.deepEquals(textureId, that.textureId)
  }

  override fun hashCode(): Int {
    // Starts from the class hash, so equal ids in a different message type usually hash
    // differently.
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(playerId)
    result = 31 * result + PigeonUtils.deepHash(textureId)
    return result
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TexturePlayerIds {
      val playerId = pigeonVar_list[0] as Long
      // Both slots must already hold Long values, or the cast throws.
      val textureId = pigeonVar_list[1] as Long
      return TexturePlayerIds(playerId, textureId)
    }
  }
}
