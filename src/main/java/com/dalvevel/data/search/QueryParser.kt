/*
 * Turns a raw search string into a ParsedQuery in three passes over the normalized text. First, a
 * radius filter is cut out. Next, the rest is split on non-letter, non-digit characters, and stop
 * words and near-me markers are dropped. Finally, adjacent token pairs and then single tokens are
 * matched to subcategories or categories, and whatever stays unmatched is returned as free text.
 */
package com.dalvevel.data.search

import com.dalvevel.core.common.TextNormalizer
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory

/**
 * Wydziela z zapytania (po normalizacji) intencje (kategorie / podkategorie),
 * tokeny tekstowe oraz filtry (radius, near-me). Czysta logika, bez I/O.
 */
object QueryParser {

    /**
     * Captures a number with an optional dot or comma decimal part, followed by a km or m unit;
     * only the first match in the query is used.
     */
    private val radiusRegex = Regex("""(\d+(?:[.,]\d+)?)\s*(km|m)\b""")
    private val nearMeMarkers = setOf(
        "poblizu", "blisko", "nearby", "obok",
    )
    private val stopWords = setOf(
        "w", "we", "na", "przy", "po", "do", "od", "ode", "mnie", "drodze", "trasie",
        "promieniu", "okolicy", "tej", "mapie", "in", "near", "me", "the",
    )

    fun parse(rawText: String): ParsedQuery {
        var text = TextNormalizer.normalize(rawText)

        // 1. Filtr radius (np. "5 km", "500m").
        var radiusMeters: Double? = null
        radiusRegex.find(text)?.let { m ->
            val value = m.groupValues[1].replace(',', '.').toDoubleOrNull()
            if (value != null) {
                // Any unit other than "km" is taken as meters, so "1,5km" gives 1500.0 and "500m"
                // gives 500.0.
                radiusMeters = if (m.groupValues[2] == "km") value * 1000 else value
                // Every occurrence of the matched text is blanked, so its digits and unit do not
                // become tokens.
                text = text.replace(m.value, " ")
            }
        }

        // 2. Tokenizacja + near-me.
        val rawTokens = text.split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotBlank() }
        val nearMe = rawTokens.any { it in nearMeMarkers }
        val tokens = rawTokens.filter { it !in stopWords && it !in nearMeMarkers }

        // 3. Najpierw bigramy dopasowywane do podkategorii, potem pojedyncze tokeny.
        val categories = linkedSetOf<WhereCategory>()
        val subcategories = linkedSetOf<WhereSubcategory>()
        // Shared by both passes, so a token taken by a bigram is skipped by the single-token pass.
        val consumed = BooleanArray(tokens.size)

        for (i in tokens.indices) {
            if (consumed[i]) continue
            if (i + 1 < tokens.size && !consumed[i + 1]) {
                val bigram = "${tokens[i]} ${tokens[i + 1]}"
                CategoryAliases.matchSubcategory(bigram)?.let {
                    subcategories += it
                    consumed[i] = true
                    consumed[i + 1] = true
                }
            }
        }
        for (i in tokens.indices) {
            if (consumed[i]) continue
            // A subcategory match wins over a category match, so each token adds at most one
            // intent.
            val sub = CategoryAliases.matchSubcategory(tokens[i])
            if (sub != null) {
                subcategories += sub
                consumed[i] = true
                continue
            }
            val cat = CategoryAliases.matchCategory(tokens[i])
            if (cat != null) {
                categories += cat
                consumed[i] = true
            }
        }

        val textTokens = tokens.filterIndexed { idx, _ -> !consumed[idx] }
        return ParsedQuery(
            freeTokens = textTokens,
            categories = categories.toList(),
            subcategories = subcategories.toList(),
            radiusMeters = radiusMeters,
            nearMe = nearMe,
        )
    }
}
