package com.dalvevel.core.model

/**
 * A full POI row of a package's POI database, in the column order of WhereDatabase.readPoi.
 */
data class Poi(
    val id: Long,
    val osmType: OsmType,
    val osmId: Long,
    val position: GeoPoint,
    val name: String?,
    val nameLocal: String?,
    val nameEn: String?,
    val category: WhereCategory,
    val subcategory: WhereSubcategory,
    val brand: String?,
    val operator: String?,
    val countryCode: String?,
    val region: String?,
    val city: String?,
    val postcode: String?,
    val street: String?,
    val houseNumber: String?,
    val phone: String?,
    val email: String?,
    val website: String?,
    val openingHours: String?,
    val cuisine: String?,
    val wheelchair: Wheelchair?,
    val internetAccess: Boolean?,
    val stars: Int?,
    val fee: Boolean?,
    val description: String?,
    val wikidataId: String?,
    val wikipedia: String?,
    val importance: Double,
) {
    /** The first name the row has: name, local name, English name; null without any. */
    val displayName: String?
        get() = name ?: nameLocal ?: nameEn

    /** "street number, postcode city" from the parts the row has; null without any. */
    val addressLine: String?
        get() = listOf(
            listOfNotNull(street, houseNumber).joinToString(" "),
            listOfNotNull(postcode, city).joinToString(" "),
        ).filter { it.isNotBlank() }.joinToString(", ").ifBlank { null }
}
