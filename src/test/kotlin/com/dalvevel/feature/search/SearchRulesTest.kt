package com.dalvevel.feature.search

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.PoiSummary
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory
import com.dalvevel.data.search.FtsQueryBuilder
import com.dalvevel.data.search.QueryParser
import com.dalvevel.data.search.Ranking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The query language and ranking rules that Szukaj's results rest on. */
class SearchRulesTest {

    @Test
    fun queryParserReadsRadiusNearMeCategoriesAndFoldsLetters() {
        // Radius in km or m, a decimal comma; the number never stays a text token.
        assertEquals(2000.0, QueryParser.parse("apteka 2 km").radiusMeters!!, 0.0)
        assertEquals(500.0, QueryParser.parse("kawiarnia 500m").radiusMeters!!, 0.0)
        assertEquals(2500.0, QueryParser.parse("hotel 2,5 km").radiusMeters!!, 0.0)
        assertTrue(QueryParser.parse("hotel 2,5 km").freeTokens.isEmpty())
        assertNull(QueryParser.parse("Rynek").radiusMeters)

        // Near-me words set the flag and are dropped with the stop words, typed with or without
        // diacritics.
        val near = QueryParser.parse("apteka w pobliżu")
        assertTrue(near.nearMe)
        assertEquals(listOf(WhereSubcategory.PHARMACY), near.subcategories)
        assertTrue(near.freeTokens.isEmpty())
        assertTrue(QueryParser.parse("kawa w poblizu").nearMe)
        assertFalse(QueryParser.parse("kawa").nearMe)

        // A two-word phrase wins over single words; broad words give a category; the rest stays text.
        val fuel = QueryParser.parse("Stacja Paliw Orlen")
        assertEquals(listOf(WhereSubcategory.FUEL), fuel.subcategories)
        assertEquals(listOf("orlen"), fuel.freeTokens)
        assertEquals(listOf(WhereCategory.FOOD), QueryParser.parse("jedzenie").categories)
        assertEquals(listOf(WhereSubcategory.TRAM_STOP), QueryParser.parse("przystanek tramwajowy").subcategories)

        // Polish letters fold: "Łódź" and "lodz", "żółta" and "zolta" give the same tokens.
        assertEquals(listOf("lodz"), QueryParser.parse("Łódź").freeTokens)
        assertEquals(QueryParser.parse("zolta").freeTokens, QueryParser.parse("Żółta").freeTokens)
        assertEquals(listOf(WhereSubcategory.CHARGING_STATION), QueryParser.parse("ładowarka").subcategories)
    }

    @Test
    fun ftsQueryQuotesTokensAndPrefixesTheLast() {
        assertEquals("\"stare\" \"mias\"*", FtsQueryBuilder.build(listOf("stare", "mias")))
        assertEquals("\"stare\" \"miasto\"", FtsQueryBuilder.build(listOf("stare", "miasto"), prefixLast = false))
        // A quote inside a token cannot break out of the phrase.
        assertEquals("\"ab\"*", FtsQueryBuilder.build(listOf("a\"b")))
        assertNull(FtsQueryBuilder.build(emptyList()))
    }

    @Test
    fun rankingWeighsNameCategoryImportanceAndDistance() {
        val origin = GeoPoint(52.23, 21.01)
        fun poi(name: String?, sub: WhereSubcategory = WhereSubcategory.CAFE, lat: Double = 52.23, importance: Double = 0.0) =
            PoiSummary(1, GeoPoint(lat, 21.01), name, sub.category, sub, null, null, importance)
        fun score(p: PoiSummary, tokens: List<String> = emptyList(), cats: List<WhereCategory> = emptyList(),
                  subs: List<WhereSubcategory> = emptyList(), from: GeoPoint? = null) =
            Ranking.score(poi = p, bm25 = 0.0, queryTokens = tokens, wantedCategories = cats,
                wantedSubcategories = subs, searchOrigin = from)

        // Exact folded name beats a prefix, which beats a name that does not start with the query.
        val tokens = listOf("kawiarnia", "lodz")
        assertEquals(Ranking.EXACT_NAME_BONUS, score(poi("Kawiarnia Łódź"), tokens), 1e-9)
        assertEquals(Ranking.PREFIX_BONUS, score(poi("Kawiarnia Łódź Kaliska"), tokens), 1e-9)
        assertEquals(0.0, score(poi("Stara Kawiarnia Łódź"), tokens), 1e-9)
        // A wanted subcategory counts fully, its category alone half.
        assertEquals(Ranking.CATEGORY_BONUS, score(poi(null), subs = listOf(WhereSubcategory.CAFE)), 1e-9)
        assertEquals(Ranking.CATEGORY_BONUS / 2, score(poi(null), cats = listOf(WhereCategory.FOOD)), 1e-9)
        assertEquals(Ranking.IMPORTANCE_WEIGHT * 0.5, score(poi(null, importance = 1.0)) - score(poi(null, importance = 0.5)), 1e-9)
        // With an origin the nearer POI ranks higher; at the origin the proximity bonus is whole.
        assertEquals(Ranking.PROXIMITY_BONUS, score(poi(null), from = origin), 1e-9)
        assertTrue(score(poi(null, lat = 52.24), from = origin) > score(poi(null, lat = 52.40), from = origin))
        assertTrue(score(poi(null, lat = 53.5), from = origin) < 0.0)
    }
}
