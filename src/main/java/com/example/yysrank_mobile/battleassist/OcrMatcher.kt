/*
 * Matches OCR text against the shishen names sent from the Dart side (setShishenData), by edit
 * distance over the name's characters.
 */
package com.example.yysrank_mobile.battleassist

class OcrMatcher {
    data class Match(val text: String, val id: Int, val name: String, val score: Double)

    @Volatile
    private var names: List<Pair<Int, String>> = emptyList()

    @Volatile
    var winRate: Double = 0.0
        private set

    fun setWinRate(rate: Double) {
        winRate = rate
    }

    /** Entries are maps {id, name}; others, and blank names, are skipped. */
    fun updateRecognizedNames(list: List<Any?>) {
        names = list.filterIsInstance<Map<*, *>>().mapNotNull { entry ->
            val id = (entry["id"] as? Number)?.toInt() ?: return@mapNotNull null
            val name = entry["name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            id to name
        }
    }

    fun nameCount(): Int = names.size

    /** The closest name, or null when the text is blank or no name comes close enough. */
    fun match(text: String): Match? {
        val cleaned = text.filter { it.isLetterOrDigit() }
        if (cleaned.isEmpty()) return null
        val best = names.map { (id, name) -> Triple(id, name, similarity(cleaned, name)) }
            .maxByOrNull { it.third } ?: return null
        if (best.third < MIN_SCORE) return null
        return Match(cleaned, best.first, best.second, best.third)
    }

    private fun similarity(a: String, b: String): Double {
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var diagonal = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val above = row[j]
                row[j] = minOf(row[j] + 1, row[j - 1] + 1, diagonal + if (a[i - 1] == b[j - 1]) 0 else 1)
                diagonal = above
            }
        }
        return 1.0 - row[b.length].toDouble() / maxOf(a.length, b.length)
    }

    companion object {
        private const val MIN_SCORE = 0.5
    }
}
