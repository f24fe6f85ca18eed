/*
 * Wraps a PlatformPlaybackState as a PlaybackEvent and moves it through a one-element list, with
 * value equality delegated to PigeonUtils on that state.
 */
package app.messages

/** Event carrying a new playback state. */
data class PlaybackStateChangeEvent(
    val state: PlatformPlaybackState
) : PlaybackEvent() {
  /**
   * The state object itself is placed in the list without conversion.
   */
  fun toList(): List<Any?> {
    return listOf(
      state,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PlaybackStateChangeEvent
    return PigeonUtils.deepEquals(state, that.state)
  }

  override fun hashCode(): Int {
    // Class hash times 31 plus the deep hash of the state.
    return javaClass.hashCode() * 31 + PigeonUtils.deepHash(state)
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PlaybackStateChangeEvent {
      // Throws if index 0 is not already a PlatformPlaybackState; no conversion from raw values
      // happens here.
      val state = pigeonVar_list[0] as PlatformPlaybackState
      return PlaybackStateChangeEvent(state)
    }
  }
}
