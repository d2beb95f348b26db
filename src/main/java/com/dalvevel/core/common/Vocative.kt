package com.dalvevel.core.common

// Conservative Polish vocative forming, pure Kotlin. Unmatched cases fall back to a safe
// form. Names containing a space are returned unchanged in the nominative; a wrong
// vocative ending on a person's name is worse than none.
object Vocative {

    private val IRREGULAR = mapOf(
        "pan" to "panie",
        "bóg" to "boże",
        "ojciec" to "ojcze",
        "ksiądz" to "księże",
        "chłopiec" to "chłopcze",
    )

    // Consonants after which masculine singular takes -u (palatalised/sibilant stems).
    private val SOFT_ENDINGS = listOf("sz", "cz", "rz", "dz", "ż", "z", "ś", "ć", "ń", "j", "l", "c")

    // Last-letter palatalisations: the final consonant is replaced with its softened ending.
    private val HARD_SOFTENING = mapOf(
        "r" to "rze",
        "ł" to "le",
        "t" to "cie",
        "d" to "dzie",
        "s" to "sie",
        "n" to "nie",
        "m" to "mie",
        "b" to "bie",
        "p" to "pie",
        "w" to "wie",
        "f" to "fie",
    )

    fun of(name: String): String {
        val n = name.trim()
        if (n.isEmpty()) return ""
        if (n.contains(' ')) return n // compound: safe default is the nominative

        // Lookup keys are lowercase and in Polish spelling, so "Pan" finds "panie" and matchCase
        // restores the capital: "Panie".
        IRREGULAR[n.lowercase()]?.let { return matchCase(n, it) }

        val lower = n.lowercase()
        // The stem keeps the caller's casing, so only the appended ending is lowercase.
        val stem = n.dropLast(1)

        return when {
            lower.endsWith("a") -> {
                val beforeA = lower.dropLast(1)
                // Examples: "Kasia" becomes "Kasiu" and "Anna" becomes "Anno".
                if (beforeA.endsWith("i") || beforeA.endsWith("si") || beforeA.endsWith("ci") ||
                    beforeA.endsWith("ni") || beforeA.endsWith("zi")
                ) {
                    stem + "u"
                } else {
                    stem + "o"
                }
            }
            // Checked before the generic consonant rules, so "Marek" becomes "Marku" rather than
            // "Mareku".
            lower.endsWith("ek") && n.length > 2 -> n.dropLast(2) + "ku"
            // Example: "Paweł" becomes "Pawle".
            lower.endsWith("eł") && n.length > 2 -> n.dropLast(2) + "le"
            lower.last() in "aeiouyąęó" -> n // vowel-final everything else stays
            // Example: "Tomasz" becomes "Tomaszu".
            SOFT_ENDINGS.any { lower.endsWith(it) } -> n + "u"
            else -> {
                // Examples: "Piotr" becomes "Piotrze" and "Adam" becomes "Adamie". An unmapped
                // final letter takes "-u", so "Henryk" becomes "Henryku".
                val swap = HARD_SOFTENING[lower.takeLast(1)]
                if (swap != null) stem + swap else n + "u"
            }
        }
    }

    private fun matchCase(original: String, derived: String): String =
        if (original.firstOrNull()?.isUpperCase() == true && derived.isNotEmpty()) {
            derived[0].uppercase() + derived.substring(1)
        } else {
            derived
        }
}
