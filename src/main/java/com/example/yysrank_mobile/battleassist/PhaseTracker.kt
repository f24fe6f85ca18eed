/*
 * Follows the draft phase reported by the classifier and collects, per side, the shishen names
 * that OCR matched, so the service can report a lineup only when it changed.
 */
package com.example.yysrank_mobile.battleassist

import app.engine.LineupSnapshot

class PhaseTracker {
    private var phase = ""
    private val left = mutableListOf<BattleAssistCaptureService.OcrMatch>()
    private val right = mutableListOf<BattleAssistCaptureService.OcrMatch>()
    private val ban = mutableListOf<BattleAssistCaptureService.OcrMatch>()
    private var changed = false

    fun reset() {
        phase = ""
        left.clear()
        right.clear()
        ban.clear()
        changed = false
    }

    fun update(label: String, confidence: Float) {
        if (confidence < MIN_PHASE_CONFIDENCE) return
        phase = label
    }

    fun currentPhase(): String = phase

    /** In the ban phase either side may still ban; otherwise a side takes names until it is full. */
    fun acceptsSide(side: String): Boolean {
        if (phase == "ban") return ban.size < MAX_BANS
        return listFor(side).size < MAX_PER_SIDE
    }

    /** A name already seen anywhere in the lineup is not taken again. */
    fun observe(matches: List<BattleAssistCaptureService.OcrMatch>) {
        for (match in matches) {
            if ((left + right + ban).any { it.id == match.id }) continue
            val target = if (phase == "ban") ban else listFor(match.side)
            val limit = if (phase == "ban") MAX_BANS else MAX_PER_SIDE
            if (target.size >= limit) continue
            target += match
            changed = true
        }
    }

    /** The lineup after the last change, once; null while nothing changed. */
    fun lineupSnapshot(): LineupSnapshot? {
        if (!changed) return null
        changed = false
        return LineupSnapshot(
            left.map { it.id }, right.map { it.id }, ban.map { it.id },
            left.map { it.name }, right.map { it.name }, ban.map { it.name },
            emptyList(), phase,
        )
    }

    private fun listFor(side: String) = if (side == "left") left else right

    companion object {
        private const val MAX_PER_SIDE = 5
        private const val MAX_BANS = 2
        private const val MIN_PHASE_CONFIDENCE = 0.5f
    }
}
