package com.dalvevel.feature.map

import com.dalvevel.core.model.WhereCategory

/** A nearby place ready to render: display label + category. */
internal data class NearbyEntry(val label: String, val category: WhereCategory)
