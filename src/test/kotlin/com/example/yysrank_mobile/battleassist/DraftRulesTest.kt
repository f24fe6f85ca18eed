/*
 * Checks OcrMatcher's scoring and PhaseTracker's filling and change reporting directly, without
 * Android.
 */
package com.example.yysrank_mobile.battleassist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The matcher and tracker rules that the lineup events rest on. */
class DraftRulesTest {
    private fun match(side: String, id: Int) = BattleAssistCaptureService.OcrMatch(side, "t$id", id, "n$id", 1.0)

    @Test
    fun matcherTakesTheClosestNameAndRejectsFarOrBadEntries() {
        val matcher = OcrMatcher()
        matcher.updateRecognizedNames(listOf(mapOf("id" to 1, "name" to "酒吞童子"), mapOf("id" to 2, "name" to "茨木童子"), "bad", mapOf("name" to "无id")))
        assertEquals(2, matcher.nameCount())
        // Spaces are dropped, leaving 酒吞童: one edit from 酒吞童子 over length 4 gives 1 - 1/4 = 0.75,
        // while 茨木童子 is three edits away, 0.25. 大天狗 shares no character with either, scoring 0,
        // below 0.5.
        val pick = matcher.match(" 酒吞童 ")!!
        assertEquals(1, pick.id)
        assertEquals(0.75, pick.score, 1e-9)
        assertNull(matcher.match("大天狗"))
        assertNull(matcher.match("  "))
    }

    @Test
    fun trackerFillsSidesOnceAndReportsOnlyChanges() {
        val tracker = PhaseTracker()
        tracker.update("ban", 0.9f)
        // The ban phase holds two: ids 1 and 2 fill it and 3 is dropped, and with bans full no
        // side is accepted.
        tracker.observe(listOf(match("left", 1), match("right", 2), match("left", 3)))
        assertFalse(tracker.acceptsSide("left"))
        val bans = tracker.lineupSnapshot()!!
        assertEquals(listOf(1, 2), bans.ban)
        assertNull(tracker.lineupSnapshot())

        // 0.3 is under the 0.5 confidence floor, so the phase stays ban.
        tracker.update("pick", 0.3f)
        assertEquals("ban", tracker.currentPhase())
        tracker.update("pick", 0.9f)
        // Id 1 is already banned and skipped, so only 4 joins the left side.
        tracker.observe(listOf(match("left", 1), match("left", 4)))
        val picks = tracker.lineupSnapshot()!!
        assertEquals(listOf(4), picks.left)
        assertEquals("pick", picks.phase)
        assertTrue(tracker.acceptsSide("right"))
        tracker.reset()
        assertEquals("", tracker.currentPhase())
    }
}
