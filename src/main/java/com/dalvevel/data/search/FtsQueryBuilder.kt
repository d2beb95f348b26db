package com.dalvevel.data.search

/** Builds a safe FTS MATCH string from normalized free tokens (empty list → null). */
object FtsQueryBuilder {

    /**
     * @param tokens normalized free tokens.
     * @param prefixLast append `*` to the final token for prefix matching.
     */
    fun build(tokens: List<String>, prefixLast: Boolean = true): String? {
        if (tokens.isEmpty()) return null
        return tokens.mapIndexed { i, token ->
            val word = token.replace("\"", "") // keep quotes out
            val quoted = "\"$word\""
            // ["old", "tow"] becomes "old" "tow"*.
            if (prefixLast && i == tokens.lastIndex) "$quoted*" else quoted
        }.joinToString(" ") // implicit AND
    }
}
