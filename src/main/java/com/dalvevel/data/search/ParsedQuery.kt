package com.dalvevel.data.search

import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory

/**
 * A parsed bag-of-words query: recognised category/subcategory terms + an optional
 * "near me" phrase, with the rest left as free-text tokens.
 */
data class ParsedQuery(
    /** The terms that didn't map to a type/intent. */
    val freeTokens: List<String>,
    /** Broad categories the query asked for ("food", "accommodation"). */
    val categories: List<WhereCategory>,
    /** Specific subcategories the query asked for ("hotel", "museum"). */
    val subcategories: List<WhereSubcategory>,
    /** Explicit radius if the user said it, else null. */
    val radiusMeters: Double?,
    /** True when the query referenced the current location. */
    val nearMe: Boolean,
)
