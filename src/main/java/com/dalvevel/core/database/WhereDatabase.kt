/*
 * Gives read-only access to a SQLite database of points of interest, places and addresses over one
 * connection from the bundled driver. open checks the file by reading meta.schema_version before
 * returning an instance, and closes the connection if that check fails. Each query method holds
 * the shared lock, prepares a statement, binds its parameters, turns rows into model objects with
 * the private readers, and closes the statement in a finally block. Box queries use spatial side
 * tables that store each row's min/max lat/lon and join back to the main tables by id. Text search
 * uses FTS5 tables ranked with bm25.
 */
package com.dalvevel.core.database

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READONLY
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.OsmType
import com.dalvevel.core.model.Poi
import com.dalvevel.core.model.PoiSummary
import com.dalvevel.core.model.Wheelchair
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory

/**
 * Otwarta, tylko do odczytu baza WHERE.
 * Owija połączenie BundledSQLiteDriver.
 *
 * Thread-safety: blokada wokół statementów.
 */
class WhereDatabase private constructor(
    private val connection: SQLiteConnection,
    val path: String,
) : AutoCloseable {

    /**
     * Single monitor that serialises all use of the one connection, close included.
     * coverageBoundingBox takes it once per metaValue call and again for its fallback, so those
     * reads are not atomic as a group.
     */
    private val lock = Any()

    // ------------------------------------------------------------------
    // meta

    fun metaValue(key: String): String? = synchronized(lock) {
        // Yields null when no row has this key, and each call prepares a new statement.
        val st = connection.prepare("SELECT value FROM meta WHERE key = ?")
        try {
            st.bindText(1, key)
            if (st.step()) st.getText(0) else null
        } finally {
            st.close()
        }
    }

    /** Bounding box pokrycia: z meta, a gdy niepełne — MIN/MAX z poi_spatial. */
    fun coverageBoundingBox(): BoundingBox? {
        // Keys come in the order minLat, minLon, maxLat, maxLon, which the index-based BoundingBox
        // construction below relies on. A missing key or a value that does not parse as a number
        // becomes null.
        val fromMeta = listOf("coverage_min_lat", "coverage_min_lon", "coverage_max_lat", "coverage_max_lon")
            .map { metaValue(it)?.toDoubleOrNull() }
        // Meta is used only when all four values parse. For example, a single key holding "abc"
        // sends the whole lookup to the poi_spatial fallback.
        if (fromMeta.all { it != null }) {
            return BoundingBox(
                minLat = fromMeta[0]!!,
                minLon = fromMeta[1]!!,
                maxLat = fromMeta[2]!!,
                maxLon = fromMeta[3]!!,
            )
        }
        // Fallback: zasięg liczony z indeksu przestrzennego poi_spatial.
        return synchronized(lock) {
            val st = connection.prepare(
                "SELECT MIN(minLat), MIN(minLon), MAX(maxLat), MAX(maxLon) FROM poi_spatial"
            )
            try {
                // An aggregate without GROUP BY always returns one row. On an empty poi_spatial
                // that row is all NULL, which isNull(0) detects, so the result is null.
                if (st.step() && !st.isNull(0)) {
                    BoundingBox(st.getDouble(0), st.getDouble(1), st.getDouble(2), st.getDouble(3))
                } else null
            } finally {
                st.close()
            }
        }
    }

    // ------------------------------------------------------------------
    // POI — odczyt

    fun poiById(id: Long): Poi? = synchronized(lock) {
        // The column order of POI_COLUMNS must match the fixed indexes that readPoi uses.
        val st = connection.prepare("SELECT $POI_COLUMNS FROM poi WHERE id = ?")
        try {
            st.bindLong(1, id)
            if (st.step()) readPoi(st) else null
        } finally {
            st.close()
        }
    }

    /**
     * POI w prostokącie, opcjonalnie zawężone do kategorii, podkategorii
     * i minimalnej ważności.
     */
    fun poisInBoundingBox(
        bbox: BoundingBox,
        categories: List<WhereCategory> = emptyList(),
        subcategories: List<WhereSubcategory> = emptyList(),
        limit: Int = 500,
        minImportance: Double = 0.0,
    ): List<PoiSummary> = synchronized(lock) {
        // The filters are spliced into the SQL as literals, not bound, so the five placeholders
        // keep positions 1..5. For example, categories with ids 3 and 7 plus minImportance 0.5
        // give " AND p.category IN (3,7) AND p.importance >= 0.5". A minImportance of zero or less
        // adds no clause.
        val filters = buildString {
            if (categories.isNotEmpty())
                append(" AND p.category IN (").append(categories.joinToString(",") { it.id.toString() }).append(")")
            if (subcategories.isNotEmpty())
                append(" AND p.subcategory IN (").append(subcategories.joinToString(",") { it.id.toString() }).append(")")
            if (minImportance > 0.0)
                append(" AND p.importance >= ").append(minImportance)
        }
        // A row's box overlaps the query box when its min is not above the query max and its max
        // is not below the query min, on both axes. Touching edges count as overlap.
        val st = connection.prepare(
            """
            SELECT $SUMMARY_COLUMNS
            FROM poi_spatial s JOIN poi p ON p.id = s.id
            WHERE s.minLat <= ? AND s.maxLat >= ? AND s.minLon <= ? AND s.maxLon >= ?
            $filters
            LIMIT ?
            """.trimIndent(),
        )
        try {
            // Binding order follows the placeholders: the query maximum is compared with the row
            // minimum, and the query minimum with the row maximum.
            st.bindDouble(1, bbox.maxLat)
            st.bindDouble(2, bbox.minLat)
            st.bindDouble(3, bbox.maxLon)
            st.bindDouble(4, bbox.minLon)
            // There is no ORDER BY, so SQLite decides which matching rows fit under the limit.
            st.bindLong(5, limit.toLong())
            readSummaries(st)
        } finally {
            st.close()
        }
    }

    /**
     * Szukanie POI w indeksie FTS5 z ważonym bm25.
     * Sortowanie: POI bez nazwy na końcu, potem rank bm25 rosnąco
     * (mniejszy = lepsze dopasowanie).
     */
    fun searchPoi(ftsQuery: String, limit: Int = 100): List<Pair<PoiSummary, Double>> = synchronized(lock) {
        // The bm25 weights apply to the poi_fts columns in the order they are declared, so the
        // first column counts ten times as much as a weight-1.0 column. (p.name IS NULL) is 0 for
        // named rows and 1 for unnamed ones, which puts unnamed POIs after all named ones.
        val st = connection.prepare(
            """
            SELECT $SUMMARY_COLUMNS,
                   bm25(poi_fts, 10.0, 5.0, 1.0, 1.0, 3.0, 2.0) AS rank
            FROM poi_fts f JOIN poi p ON p.id = f.rowid
            WHERE poi_fts MATCH ?
            ORDER BY (p.name IS NULL), rank
            LIMIT ?
            """.trimIndent(),
        )
        try {
            st.bindText(1, ftsQuery)
            st.bindLong(2, limit.toLong())
            val result = mutableListOf<Pair<PoiSummary, Double>>()
            while (st.step()) {
                // rank is selected after the nine summary columns, so it sits at index
                // SUMMARY_COLUMN_COUNT. readSummary reads indexes 0..8 only.
                result.add(readSummary(st) to st.getDouble(SUMMARY_COLUMN_COUNT))
            }
            result
        } finally {
            st.close()
        }
    }

    // ------------------------------------------------------------------
    // Places / Addresses

    fun searchPlaces(ftsQuery: String, limit: Int = 10): List<PlaceRow> = synchronized(lock) {
        // bm25 bez wag kolumn
        val st = connection.prepare(
            """
            SELECT p.id, p.name, p.kind, p.lat, p.lon, p.country_code, p.region,
                   p.population, p.importance, bm25(places_fts) AS rank
            FROM places_fts f JOIN places p ON p.id = f.rowid
            WHERE places_fts MATCH ?
            ORDER BY rank, p.importance DESC
            LIMIT ?
            """.trimIndent(),
        )
        // readPlaces reads indexes 0..8, the same layout that placesInBoundingBox selects. Rows
        // with equal bm25 rank come out with higher importance first.
        try {
            st.bindText(1, ftsQuery)
            st.bindLong(2, limit.toLong())
            readPlaces(st)
        } finally {
            st.close()
        }
    }

    /**
     * Uses the same overlap test and binding order as poisInBoundingBox, but results are sorted by
     * importance, highest first, before the limit is applied.
     */
    fun placesInBoundingBox(bbox: BoundingBox, limit: Int = 20): List<PlaceRow> = synchronized(lock) {
        val st = connection.prepare(
            """
            SELECT p.id, p.name, p.kind, p.lat, p.lon, p.country_code, p.region,
                   p.population, p.importance
            FROM places_spatial s JOIN places p ON p.id = s.id
            WHERE s.minLat <= ? AND s.maxLat >= ? AND s.minLon <= ? AND s.maxLon >= ?
            ORDER BY p.importance DESC
            LIMIT ?
            """.trimIndent(),
        )
        try {
            st.bindDouble(1, bbox.maxLat)
            st.bindDouble(2, bbox.minLat)
            st.bindDouble(3, bbox.maxLon)
            st.bindDouble(4, bbox.minLon)
            st.bindLong(5, limit.toLong())
            readPlaces(st)
        } finally {
            st.close()
        }
    }

    /**
     * The LEFT JOIN keeps addresses that have no street_id or no matching street, and those rows
     * get a null street. There is no ORDER BY, so which rows are returned depends on SQLite.
     */
    fun addressesInBoundingBox(bbox: BoundingBox, limit: Int = 30): List<AddressRow> =
        synchronized(lock) {
            val st = connection.prepare(
                """
                SELECT a.house_number, st.name, a.lat, a.lon
                FROM addr_spatial sp
                JOIN addresses a ON a.id = sp.id
                LEFT JOIN streets st ON st.id = a.street_id
                WHERE sp.minLat <= ? AND sp.maxLat >= ? AND sp.minLon <= ? AND sp.maxLon >= ?
                LIMIT ?
                """.trimIndent(),
            )
            try {
                st.bindDouble(1, bbox.maxLat)
                st.bindDouble(2, bbox.minLat)
                st.bindDouble(3, bbox.maxLon)
                st.bindDouble(4, bbox.minLon)
                st.bindLong(5, limit.toLong())
                val result = mutableListOf<AddressRow>()
                while (st.step()) {
                    result.add(
                        AddressRow(
                            houseNumber = textOrNull(st, 0),
                            street = textOrNull(st, 1),
                            position = GeoPoint(st.getDouble(2), st.getDouble(3)),
                        )
                    )
                }
                result
            } finally {
                st.close()
            }
        }

    /**
     * Takes the lock, so closing waits for any statement that is currently running to finish.
     */
    override fun close() = synchronized(lock) { connection.close() }

    // ------------------------------------------------------------------
    // Konstruktor sanity

    companion object {
        /**
         * 31 columns at indexes 0..30. readPoi reads them by position, so adding or reordering a
         * column here means changing readPoi too.
         */
        private const val POI_COLUMNS =
            "id, osm_type, osm_id, lat, lon, name, name_local, name_en, category, " +
                "subcategory, brand, operator, country_code, region, city, postcode, " +
                "street, house_number, phone, email, website, opening_hours, cuisine, " +
                "wheelchair, internet_access, stars, fee, description, wikidata_id, " +
                "wikipedia, importance"
        /**
         * The count of columns here must stay equal to SUMMARY_COLUMN_COUNT, because searchPoi
         * reads its extra rank column at that index.
         */
        private const val SUMMARY_COLUMNS =
            "p.id, p.lat, p.lon, p.name, p.category, p.subcategory, " +
                "p.city, p.opening_hours, p.importance"
        private const val SUMMARY_COLUMN_COUNT = 9

        /**
         * Opens read-only, then rejects the file unless a meta table holds schema_version. On
         * every rejection the connection is closed before DatabaseOpenException is thrown.
         */
        fun open(path: String): WhereDatabase {
            val conn = try {
                BundledSQLiteDriver().open(path, SQLITE_OPEN_READONLY)
            } catch (e: Exception) {
                throw DatabaseOpenException("Nie mozna otworzyc bazy: $path", e)
            }
            val db = WhereDatabase(conn, path)
            // A file that opens but has no meta table fails when the statement is prepared, and
            // that failure is wrapped here.
            val schema = try {
                db.metaValue("schema_version")
            } catch (e: Exception) {
                db.close()
                throw DatabaseOpenException("Plik nie jest baza pakietu WHERE: $path", e)
            }
            // The key is absent, so metaValue returned null.
            if (schema == null) {
                db.close()
                throw DatabaseOpenException("Baza bez meta.schema_version: $path", null)
            }
            return db
        }
    }

    /**
     * Steps the statement until it has no rows left, so an empty result gives an empty list.
     */
    private fun readSummaries(st: SQLiteStatement): List<PoiSummary> {
        val result = mutableListOf<PoiSummary>()
        while (st.step()) result.add(readSummary(st))
        return result
    }

    /**
     * name uses plain getText, unlike the other text fields, while a NULL population becomes null.
     * kind is truncated to Int by getIntAt.
     */
    private fun readPlaces(st: SQLiteStatement): List<PlaceRow> {
        val result = mutableListOf<PlaceRow>()
        while (st.step()) {
            result.add(
                PlaceRow(
                    id = st.getLong(0),
                    name = st.getText(1),
                    kind = getIntAt(st, 2),
                    position = GeoPoint(st.getDouble(3), st.getDouble(4)),
                    countryCode = textOrNull(st, 5),
                    region = textOrNull(st, 6),
                    population = if (st.isNull(7)) null else st.getLong(7),
                    importance = st.getDouble(8),
                )
            )
        }
        return result
    }

    // ------------------------------------------------------------------
    // Row readers

    private fun readSummary(st: SQLiteStatement): PoiSummary = PoiSummary(
        id = st.getLong(0),
        position = GeoPoint(st.getDouble(1), st.getDouble(2)),
        name = textOrNull(st, 3),
        category = WhereCategory.fromId(getIntAt(st, 4)),
        subcategory = WhereSubcategory.fromId(getIntAt(st, 5)),
        city = textOrNull(st, 6),
        openingHours = textOrNull(st, 7),
        importance = st.getDouble(8),
    )

    /**
     * Nullable integer flags map 1 to true and any other non-NULL value to false. For example,
     * internet_access = 2 gives false, and NULL stays null.
     */
    private fun readPoi(st: SQLiteStatement): Poi = Poi(
        id = st.getLong(0),
        osmType = OsmType.fromId(getIntAt(st, 1)),
        osmId = st.getLong(2),
        position = GeoPoint(st.getDouble(3), st.getDouble(4)),
        name = textOrNull(st, 5),
        nameLocal = textOrNull(st, 6),
        nameEn = textOrNull(st, 7),
        category = WhereCategory.fromId(getIntAt(st, 8)),
        subcategory = WhereSubcategory.fromId(getIntAt(st, 9)),
        brand = textOrNull(st, 10),
        operator = textOrNull(st, 11),
        countryCode = textOrNull(st, 12),
        region = textOrNull(st, 13),
        city = textOrNull(st, 14),
        postcode = textOrNull(st, 15),
        street = textOrNull(st, 16),
        houseNumber = textOrNull(st, 17),
        phone = textOrNull(st, 18),
        email = textOrNull(st, 19),
        website = textOrNull(st, 20),
        openingHours = textOrNull(st, 21),
        cuisine = textOrNull(st, 22),
        wheelchair = Wheelchair.fromId(if (st.isNull(23)) null else getIntAt(st, 23)),
        internetAccess = if (st.isNull(24)) null else getIntAt(st, 24) == 1,
        stars = if (st.isNull(25)) null else getIntAt(st, 25),
        fee = if (st.isNull(26)) null else getIntAt(st, 26) == 1,
        description = textOrNull(st, 27),
        wikidataId = textOrNull(st, 28),
        wikipedia = textOrNull(st, 29),
        importance = st.getDouble(30),
    )

    /**
     * Checks for NULL first, so SQL NULL becomes Kotlin null rather than being read as text.
     */
    private fun textOrNull(st: SQLiteStatement, index: Int): String? =
        if (st.isNull(index)) null else st.getText(index)

    /**
     * Narrows with toInt(), so values outside the Int range wrap. For example, 4294967297 becomes
     * 1.
     */
    private fun getIntAt(st: SQLiteStatement, index: Int): Int = st.getLong(index).toInt()
}
