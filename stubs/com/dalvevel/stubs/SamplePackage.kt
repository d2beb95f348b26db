/*
 * Stand-in data: the sample region package "sample", built from the SQL text below (no real map data).
 * SamplePackage.writeTo(parentDir) deletes and writes parentDir/sample/ with BundledSQLiteDriver (the app's
 * own driver) and returns that folder. Used by the tests, the package server (PackageServer.kt) and the README.
 * The SQL lives here as Kotlin raw strings, so it works the same from tests and from `mvn exec:java`.
 *
 * Layout (manifest.json: format WHERE_DATA, schemaVersion 1, region "sample", map/poi with sha256 and size,
 * routing {directory "routing", version 1, engine "where-graph", file "routing/graph.sqlite"}):
 *   sample.pmtiles                      map file: a tiny placeholder (no tiles)
 *   poi.sqlite                          meta (schema_version 1, coverage 52.220..52.240 / 21.000..21.030),
 *                                       poi + poi_spatial + poi_fts, places + places_spatial + places_fts,
 *                                       streets + addresses + addr_spatial
 *   routing/graph.sqlite                nodes, edges (+ ascent_dm/descent_dm), edges_spatial
 *   optional/trails/trails.sqlite       trails + trails_spatial (3 trails)
 *   optional/contours/contours.sqlite   contours + contours_spatial (4 lines, 100 m major)
 *
 * Town "Wierzbin" (all POIs: city Wierzbin, postcode 05-077, PL, mazowieckie). Places: 1 Wierzbin (town,
 * 52.2300/21.0140), 2 Stare Miasto (suburb), 3 Brzozówka (village, 52.2385/21.0280), 4 Łąkowo (village, 52.2210/21.0010).
 * Road grid: 5 rows x 5 columns of nodes, node id = r*5 + c + 1, at lat 52.222 + 0.004*r, lon 21.002 + 0.006*c.
 *   Rows (west->east, edge id = r*4 + c + 1, node (r,c) -> (r,c+1)): r0 Polna, r1 Ogrodowa, r2 Główna (primary,
 *   50 km/h), r3 Kościelna (ONE-WAY west->east, oneway=1), r4 Leśna.
 *   Columns (south->north, edge id = 21 + r*5 + c, node (r,c) -> (r+1,c)): c0 Szkolna, c1 Mickiewicza, c2 Kolejowa,
 *   c3 Lipowa, c4 Długa (tertiary, 50 km/h). Northward edges climb 5 m (ascent_dm 50), southward descend.
 *   Edge 41 "Aleja Parkowa": footway node 7 -> node 13 (diagonal), foot only (car 0, bike 0).
 * Streets table: ids 1..5 = rows r0..r4, 6..10 = columns c0..c4; addresses: house numbers 1..6 on each row
 *   street at lon 21.003 + 0.0045*(n-1), odd numbers 0.0002° north of the row, even ones south.
 * POIs (id name, subcategory, address, hours):
 *   1 Apteka pod Lwem PHARMACY Główna 12 "Mo-Fr 08:00-20:00; Sa 09:00-14:00", phone +48 22 100 20 30, website
 *   2 Apteka Dyżurna PHARMACY Kolejowa 3 "24/7"; 3 Stacja paliw Orlen FUEL Długa 20 "24/7" (brand Orlen);
 *   4 Stacja paliw BP FUEL Polna 2 "Mo-Su 06:00-22:00"; 5 Restauracja Pod Dębem RESTAURANT (polish) Główna 5;
 *   6 Pizzeria Roma RESTAURANT (pizza) Ogrodowa 4; 7 Bar Mleczny Smakosz RESTAURANT Kościelna 8;
 *   8 Kawiarnia Zielona CAFE Główna 9 "Mo-Fr 07:30-19:00; Sa-Su 09:00-18:00"; 9 Piekarnia Kłos BAKERY;
 *   10 Lodziarnia Bambino ICE_CREAM; 11 Hotel Wierzbin HOTEL (3 stars, email); 12 Muzeum Regionalne MUSEUM (fee);
 *   13 Informacja turystyczna INFORMATION; 14 Pomnik Mickiewicza MONUMENT; 15 (no name) WAYSIDE_CROSS;
 *   16 Dworzec PKP Wierzbin RAILWAY_STATION; 17 Przystanek Rynek BUS_STOP; 18 Parking Miejski PARKING;
 *   19 Myjnia Bąbelek CAR_WASH; 20 Warsztat Auto-Serwis CAR_REPAIR; 21 Ładowarka GreenWay CHARGING_STATION;
 *   22 Poczta Polska POST_OFFICE; 23 Bank PKO BP BANK; 24 Bankomat Euronet ATM; 25 Komisariat Policji POLICE;
 *   26 Przychodnia Zdrowie CLINIC; 27 Gabinet Stomatologiczny Uśmiech DENTIST; 28 Biedronka SUPERMARKET;
 *   29 Żabka CONVENIENCE; 30 Park Miejski PARK; 31 Plac Zabaw PLAYGROUND; 32 Basen Fala SWIMMING_POOL.
 * poi_fts columns (bm25 weights 10,5,1,1,3,2): name, alt_name (name_local + name_en), brand, cuisine, city, street;
 *   places_fts(name); both hold text folded by TextNormalizer.normalize, rowid = poi.id / places.id.
 * Trails: 1 Szlak Wierzbiński (hiking, red, PTTK), 2 Rowerowa Pętla (bicycle, green), 3 Ścieżka Leśna (hiking, blue).
 * Contours: elevations 100 (major), 105, 110, 115 m.
 */
package com.dalvevel.stubs

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.common.GeometryCodec
import com.dalvevel.core.common.TextNormalizer
import com.dalvevel.core.model.GeoPoint
import java.io.File
import java.security.MessageDigest

object SamplePackage {
    const val REGION = "sample"
    const val MAP_FILE = "sample.pmtiles"
    const val POI_FILE = "poi.sqlite"
    const val GRAPH_FILE = "routing/graph.sqlite"

    fun writeTo(parentDir: File): File {
        val dir = File(parentDir, REGION)
        dir.deleteRecursively()
        listOf("routing", "optional/trails", "optional/contours").forEach { File(dir, it).mkdirs() }
        File(dir, MAP_FILE).writeText("PMTiles placeholder of the sample region (no tiles)\n")
        build(File(dir, POI_FILE), POI_SQL) { c ->
            fold(c, "SELECT id, name, trim(coalesce(name_local,'') || ' ' || coalesce(name_en,'')), brand, cuisine, city, street FROM poi",
                "INSERT INTO poi_fts(rowid, name, alt_name, brand, cuisine, city, street) VALUES (?, ?, ?, ?, ?, ?, ?)")
            fold(c, "SELECT id, name FROM places", "INSERT INTO places_fts(rowid, name) VALUES (?, ?)")
        }
        build(File(dir, GRAPH_FILE), GRAPH_SQL) { c ->
            val rows = c.prepare("SELECT e.id, a.lat, a.lon, b.lat, b.lon FROM edges e JOIN nodes a ON a.id = e.from_node JOIN nodes b ON b.id = e.to_node")
                .use { st -> buildList { while (st.step()) add(st.getLong(0) to listOf(GeoPoint(st.getDouble(1), st.getDouble(2)), GeoPoint(st.getDouble(3), st.getDouble(4)))) } }
            rows.forEach { (id, line) ->
                c.prepare("UPDATE edges SET length_m = ? WHERE id = ?").use { it.bindDouble(1, GeoMath.haversineMeters(line[0], line[1])); it.bindLong(2, id); it.step() }
                storeGeometry(c, "edges", id, line)
            }
        }
        build(File(dir, "optional/trails/trails.sqlite"), TRAILS_SQL) { textGeometry(it, "trails") }
        build(File(dir, "optional/contours/contours.sqlite"), CONTOURS_SQL) { textGeometry(it, "contours") }
        File(dir, "manifest.json").writeText(
            """
            {
              "format": "WHERE_DATA",
              "schemaVersion": 1,
              "region": "$REGION",
              "generated": "2025-01-15T10:00:00Z",
              "osmDataDate": "2025-01-10",
              "map": ${fileEntry(File(dir, MAP_FILE))},
              "poi": ${fileEntry(File(dir, POI_FILE))},
              "routing": {"directory": "routing", "version": 1, "engine": "where-graph", "file": "$GRAPH_FILE"}
            }
            """.trimIndent() + "\n",
        )
        return dir
    }

    /** {"file", "sha256", "size"} of a file in the package root. */
    private fun fileEntry(file: File): String =
        """{"file": "${file.name}", "sha256": "${sha256(file)}", "size": ${file.length()}}"""

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Runs [sql] (statements end with ";" at a line end) into a new database, then [finish]. */
    private fun build(file: File, sql: String, finish: (SQLiteConnection) -> Unit) {
        file.delete()
        val c = BundledSQLiteDriver().open(file.absolutePath)
        try {
            c.execSQL("BEGIN")
            sql.split(Regex(";\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { c.execSQL(it) }
            finish(c)
            c.execSQL("COMMIT")
        } finally {
            c.close()
        }
    }

    /** Copies the rows of [select] (id, texts...) into an FTS table, each text folded as TextNormalizer folds it. */
    private fun fold(c: SQLiteConnection, select: String, insert: String) {
        val rows = c.prepare(select).use { st ->
            buildList { while (st.step()) add(st.getLong(0) to (1 until st.getColumnCount()).map { if (st.isNull(it)) null else st.getText(it) }) }
        }
        rows.forEach { (id, texts) ->
            c.prepare(insert).use { st ->
                st.bindLong(1, id)
                texts.forEachIndexed { i, t -> if (t == null) st.bindNull(i + 2) else st.bindText(i + 2, TextNormalizer.normalize(t)) }
                st.step()
            }
        }
    }

    /** Turns geometry written as text "lat lon,lat lon,..." into the GeometryCodec blob and fills <table>_spatial. */
    private fun textGeometry(c: SQLiteConnection, table: String) {
        val rows = c.prepare("SELECT id, geometry FROM $table").use { st ->
            buildList { while (st.step()) add(st.getLong(0) to st.getText(1)) }
        }
        rows.forEach { (id, text) ->
            storeGeometry(c, table, id, text.split(",").map { p -> p.trim().split(" ").let { GeoPoint(it[0].toDouble(), it[1].toDouble()) } })
        }
    }

    private fun storeGeometry(c: SQLiteConnection, table: String, id: Long, line: List<GeoPoint>) {
        c.prepare("UPDATE $table SET geometry = ? WHERE id = ?").use { it.bindBlob(1, GeometryCodec.encode(line)); it.bindLong(2, id); it.step() }
        val box = GeometryCodec.boundsOf(line)!!
        c.prepare("INSERT INTO ${table}_spatial(id, minLat, maxLat, minLon, maxLon) VALUES (?, ?, ?, ?, ?)").use {
            it.bindLong(1, id); it.bindDouble(2, box.minLat); it.bindDouble(3, box.maxLat)
            it.bindDouble(4, box.minLon); it.bindDouble(5, box.maxLon); it.step()
        }
    }

    private val POI_SQL = """
CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO meta VALUES ('schema_version', '1'), ('region', 'sample'), ('coverage_min_lat', '52.220'),
 ('coverage_min_lon', '21.000'), ('coverage_max_lat', '52.240'), ('coverage_max_lon', '21.030');
CREATE TABLE poi(id INTEGER PRIMARY KEY, osm_type INTEGER NOT NULL DEFAULT 0, osm_id INTEGER NOT NULL DEFAULT 0,
 lat REAL NOT NULL, lon REAL NOT NULL, name TEXT, name_local TEXT, name_en TEXT, category INTEGER NOT NULL,
 subcategory INTEGER NOT NULL, brand TEXT, operator TEXT, country_code TEXT, region TEXT, city TEXT, postcode TEXT,
 street TEXT, house_number TEXT, phone TEXT, email TEXT, website TEXT, opening_hours TEXT, cuisine TEXT,
 wheelchair INTEGER, internet_access INTEGER, stars INTEGER, fee INTEGER, description TEXT, wikidata_id TEXT,
 wikipedia TEXT, importance REAL NOT NULL DEFAULT 0);
INSERT INTO poi(id, osm_id, lat, lon, name, category, subcategory, brand, street, house_number, phone, website, opening_hours, cuisine, wheelchair, importance) VALUES
(1, 1001, 52.2302, 21.0110, 'Apteka pod Lwem', 8, 803, NULL, 'Główna', '12', '+48 22 100 20 30', 'https://apteka-pod-lwem.example.pl', 'Mo-Fr 08:00-20:00; Sa 09:00-14:00', NULL, 2, 0.6),
(2, 1002, 52.2255, 21.0142, 'Apteka Dyżurna', 8, 803, NULL, 'Kolejowa', '3', '+48 22 100 20 31', NULL, '24/7', NULL, 1, 0.5),
(3, 1003, 52.2285, 21.0262, 'Stacja paliw Orlen', 6, 606, 'Orlen', 'Długa', '20', '+48 22 100 20 32', 'https://www.orlen.example.pl', '24/7', NULL, 2, 0.6),
(4, 1004, 52.2222, 21.0045, 'Stacja paliw BP', 6, 606, 'BP', 'Polna', '2', NULL, NULL, 'Mo-Su 06:00-22:00', NULL, NULL, 0.5),
(5, 1005, 52.2302, 21.0050, 'Restauracja Pod Dębem', 1, 101, NULL, 'Główna', '5', '+48 22 100 20 33', 'https://poddebem.example.pl', 'Mo-Su 12:00-22:00', 'polish', 2, 0.55),
(6, 1006, 52.2262, 21.0165, 'Pizzeria Roma', 1, 101, NULL, 'Ogrodowa', '4', '+48 22 100 20 34', NULL, 'Tu-Su 13:00-23:00', 'pizza', 0, 0.45),
(7, 1007, 52.2342, 21.0125, 'Bar Mleczny Smakosz', 1, 101, NULL, 'Kościelna', '8', NULL, NULL, 'Mo-Fr 07:00-18:00', 'polish', NULL, 0.4),
(8, 1008, 52.2298, 21.0128, 'Kawiarnia Zielona', 1, 102, NULL, 'Główna', '9', '+48 22 100 20 35', 'https://kawiarnia-zielona.example.pl', 'Mo-Fr 07:30-19:00; Sa-Su 09:00-18:00', 'coffee_shop', 2, 0.5),
(9, 1009, 52.2265, 21.0085, 'Piekarnia Kłos', 1, 105, NULL, 'Ogrodowa', '2', NULL, NULL, 'Mo-Sa 06:00-18:00', NULL, NULL, 0.35),
(10, 1010, 52.2305, 21.0175, 'Lodziarnia Bambino', 1, 106, NULL, 'Główna', '14', NULL, NULL, 'Mo-Su 10:00-21:00', 'ice_cream', NULL, 0.3),
(11, 1011, 52.2318, 21.0150, 'Hotel Wierzbin', 2, 201, NULL, 'Kolejowa', '11', '+48 22 100 20 36', 'https://hotel-wierzbin.example.pl', NULL, NULL, 2, 0.55),
(12, 1012, 52.2325, 21.0095, 'Muzeum Regionalne', 3, 301, NULL, 'Mickiewicza', '7', '+48 22 100 20 37', 'https://muzeum-wierzbin.example.pl', 'Tu-Su 10:00-17:00', NULL, 1, 0.7),
(13, 1013, 52.2296, 21.0138, 'Informacja turystyczna', 3, 305, NULL, 'Główna', '10', NULL, NULL, 'Mo-Fr 09:00-17:00', NULL, NULL, 0.3),
(14, 1014, 52.2308, 21.0140, 'Pomnik Mickiewicza', 4, 402, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0.4),
(15, 1015, 52.2375, 21.0030, NULL, 4, 407, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0.05),
(16, 1016, 52.2226, 21.0205, 'Dworzec PKP Wierzbin', 5, 501, NULL, 'Kolejowa', '1', NULL, NULL, NULL, NULL, 2, 0.6),
(17, 1017, 52.2304, 21.0145, 'Przystanek Rynek', 5, 503, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0.2),
(18, 1018, 52.2292, 21.0190, 'Parking Miejski', 6, 601, NULL, 'Lipowa', '2', NULL, NULL, NULL, NULL, NULL, 0.25),
(19, 1019, 52.2248, 21.0240, 'Myjnia Bąbelek', 6, 604, NULL, 'Długa', '8', NULL, NULL, 'Mo-Sa 08:00-20:00', NULL, NULL, 0.2),
(20, 1020, 52.2235, 21.0100, 'Warsztat Auto-Serwis', 6, 603, NULL, 'Mickiewicza', '2', '+48 22 100 20 38', NULL, 'Mo-Fr 08:00-17:00', NULL, NULL, 0.25),
(21, 1021, 52.2288, 21.0195, 'Ładowarka GreenWay', 6, 605, 'GreenWay', 'Lipowa', '4', NULL, NULL, '24/7', NULL, NULL, 0.3),
(22, 1022, 52.2312, 21.0118, 'Poczta Polska', 7, 701, 'Poczta Polska', 'Główna', '15', NULL, NULL, 'Mo-Fr 08:00-19:00; Sa 09:00-13:00', NULL, 2, 0.4),
(23, 1023, 52.2299, 21.0160, 'Bank PKO BP', 7, 702, 'PKO BP', 'Główna', '18', NULL, NULL, 'Mo-Fr 09:00-17:00', NULL, 2, 0.35),
(24, 1024, 52.2300, 21.0162, 'Bankomat Euronet', 7, 703, 'Euronet', 'Główna', '18', NULL, NULL, '24/7', NULL, NULL, 0.2),
(25, 1025, 52.2338, 21.0185, 'Komisariat Policji', 7, 704, NULL, 'Kościelna', '12', '997', NULL, '24/7', NULL, 2, 0.4),
(26, 1026, 52.2270, 21.0130, 'Przychodnia Zdrowie', 8, 802, NULL, 'Kolejowa', '6', '+48 22 100 20 39', NULL, 'Mo-Fr 07:00-18:00', NULL, 2, 0.4),
(27, 1027, 52.2278, 21.0060, 'Gabinet Stomatologiczny Uśmiech', 8, 805, NULL, 'Szkolna', '5', NULL, NULL, 'Mo-Fr 09:00-17:00', NULL, NULL, 0.25),
(28, 1028, 52.2245, 21.0170, 'Biedronka', 9, 901, 'Biedronka', 'Ogrodowa', '10', NULL, NULL, 'Mo-Sa 06:00-22:00', NULL, 2, 0.45),
(29, 1029, 52.2328, 21.0132, 'Żabka', 9, 902, 'Żabka', 'Kościelna', '3', NULL, NULL, 'Mo-Su 06:00-23:00', NULL, NULL, 0.3),
(30, 1030, 52.2280, 21.0115, 'Park Miejski', 10, 1001, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0.45),
(31, 1031, 52.2276, 21.0112, 'Plac Zabaw', 10, 1002, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0.15),
(32, 1032, 52.2360, 21.0210, 'Basen Fala', 10, 1004, NULL, 'Leśna', '3', '+48 22 100 20 40', NULL, 'Mo-Su 06:00-22:00', NULL, 2, 0.35);
UPDATE poi SET country_code = 'PL', region = 'mazowieckie', city = 'Wierzbin', postcode = '05-077';
UPDATE poi SET osm_type = 1 WHERE id IN (11, 12, 16, 28, 30, 32);
UPDATE poi SET stars = 3, email = 'recepcja@hotel-wierzbin.example.pl', internet_access = 1 WHERE id = 11;
UPDATE poi SET name_en = 'Regional Museum', fee = 1, description = 'Zbiory historii miasta i okolic.', wikidata_id = 'Q000000' WHERE id = 12;
UPDATE poi SET internet_access = 1 WHERE id = 8;
UPDATE poi SET fee = 0, operator = 'Gmina Wierzbin' WHERE id IN (18, 30);
CREATE TABLE poi_spatial(id INTEGER PRIMARY KEY, minLat REAL, maxLat REAL, minLon REAL, maxLon REAL);
INSERT INTO poi_spatial SELECT id, lat, lat, lon, lon FROM poi;
CREATE VIRTUAL TABLE poi_fts USING fts5(name, alt_name, brand, cuisine, city, street);
CREATE TABLE places(id INTEGER PRIMARY KEY, name TEXT NOT NULL, kind INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL,
 country_code TEXT, region TEXT, population INTEGER, importance REAL NOT NULL DEFAULT 0);
INSERT INTO places VALUES
(1, 'Wierzbin', 2, 52.2300, 21.0140, 'PL', 'mazowieckie', 12400, 0.7),
(2, 'Stare Miasto', 5, 52.2330, 21.0090, 'PL', 'mazowieckie', NULL, 0.3),
(3, 'Brzozówka', 3, 52.2385, 21.0280, 'PL', 'mazowieckie', 640, 0.2),
(4, 'Łąkowo', 3, 52.2210, 21.0010, 'PL', 'mazowieckie', 310, 0.15);
CREATE TABLE places_spatial(id INTEGER PRIMARY KEY, minLat REAL, maxLat REAL, minLon REAL, maxLon REAL);
INSERT INTO places_spatial SELECT id, lat, lat, lon, lon FROM places;
CREATE VIRTUAL TABLE places_fts USING fts5(name);
CREATE TABLE streets(id INTEGER PRIMARY KEY, name TEXT NOT NULL);
INSERT INTO streets VALUES (1, 'Polna'), (2, 'Ogrodowa'), (3, 'Główna'), (4, 'Kościelna'), (5, 'Leśna'),
 (6, 'Szkolna'), (7, 'Mickiewicza'), (8, 'Kolejowa'), (9, 'Lipowa'), (10, 'Długa');
CREATE TABLE addresses(id INTEGER PRIMARY KEY, house_number TEXT, street_id INTEGER, lat REAL NOT NULL, lon REAL NOT NULL);
INSERT INTO addresses
 WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 6),
 r(j) AS (SELECT 0 UNION ALL SELECT j + 1 FROM r WHERE j < 4)
 SELECT j * 6 + i, CAST(i AS TEXT), j + 1, 52.222 + 0.004 * j + (CASE i % 2 WHEN 1 THEN 0.0002 ELSE -0.0002 END),
 21.003 + 0.0045 * (i - 1) FROM r, n;
CREATE TABLE addr_spatial(id INTEGER PRIMARY KEY, minLat REAL, maxLat REAL, minLon REAL, maxLon REAL);
INSERT INTO addr_spatial SELECT id, lat, lat, lon, lon FROM addresses;
"""

    private val GRAPH_SQL = """
CREATE TABLE nodes(id INTEGER PRIMARY KEY, lat REAL NOT NULL, lon REAL NOT NULL);
INSERT INTO nodes
 WITH RECURSIVE k(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM k WHERE i < 24)
 SELECT i + 1, 52.222 + 0.004 * (i / 5), 21.002 + 0.006 * (i % 5) FROM k;
CREATE TABLE edges(id INTEGER PRIMARY KEY, from_node INTEGER NOT NULL, to_node INTEGER NOT NULL, length_m REAL NOT NULL DEFAULT 0,
 highway INTEGER NOT NULL, maxspeed INTEGER, oneway INTEGER NOT NULL DEFAULT 0, car INTEGER NOT NULL, foot INTEGER NOT NULL,
 bike INTEGER NOT NULL, name TEXT, geometry BLOB, ascent_dm INTEGER NOT NULL DEFAULT 0, descent_dm INTEGER NOT NULL DEFAULT 0);
CREATE TEMP TABLE names(axis TEXT, idx INTEGER, name TEXT, highway INTEGER, maxspeed INTEGER, oneway INTEGER);
INSERT INTO names VALUES ('r', 0, 'Polna', 7, NULL, 0), ('r', 1, 'Ogrodowa', 7, NULL, 0), ('r', 2, 'Główna', 3, 50, 0),
 ('r', 3, 'Kościelna', 7, NULL, 1), ('r', 4, 'Leśna', 7, NULL, 0), ('c', 0, 'Szkolna', 7, NULL, 0), ('c', 1, 'Mickiewicza', 7, NULL, 0),
 ('c', 2, 'Kolejowa', 7, NULL, 0), ('c', 3, 'Lipowa', 7, NULL, 0), ('c', 4, 'Długa', 5, 50, 0);
INSERT INTO edges(id, from_node, to_node, highway, maxspeed, oneway, car, foot, bike, name)
 SELECT (n.id - 1) / 5 * 4 + (n.id - 1) % 5 + 1, n.id, n.id + 1, s.highway, s.maxspeed, s.oneway, 1, 1, 1, s.name
 FROM nodes n JOIN names s ON s.axis = 'r' AND s.idx = (n.id - 1) / 5 WHERE (n.id - 1) % 5 < 4;
INSERT INTO edges(id, from_node, to_node, highway, maxspeed, oneway, car, foot, bike, name, ascent_dm, descent_dm)
 SELECT 20 + n.id, n.id, n.id + 5, s.highway, s.maxspeed, 0, 1, 1, 1, s.name, 50, 0
 FROM nodes n JOIN names s ON s.axis = 'c' AND s.idx = (n.id - 1) % 5 WHERE n.id <= 20;
INSERT INTO edges(id, from_node, to_node, highway, car, foot, bike, name) VALUES (41, 7, 13, 12, 0, 1, 0, 'Aleja Parkowa');
CREATE TABLE edges_spatial(id INTEGER PRIMARY KEY, minLat REAL, maxLat REAL, minLon REAL, maxLon REAL);
"""

    private val TRAILS_SQL = """
CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO meta VALUES ('schema_version', '1'), ('region', 'sample');
CREATE TABLE trails(id INTEGER PRIMARY KEY, name TEXT, ref TEXT, network TEXT, activity INTEGER NOT NULL, colour TEXT, geometry BLOB);
INSERT INTO trails VALUES
(1, 'Szlak Wierzbiński', 'R-12', 'PTTK', 1, '#d00000', '52.2210 21.0010,52.2250 21.0060,52.2300 21.0100,52.2350 21.0150,52.2395 21.0220'),
(2, 'Rowerowa Pętla', 'R1', 'lcn', 2, '#008000', '52.2230 21.0040,52.2230 21.0250,52.2370 21.0250,52.2370 21.0040,52.2230 21.0040'),
(3, 'Ścieżka Leśna', NULL, NULL, 1, '#0000d0', '52.2360 21.0050,52.2375 21.0120,52.2385 21.0200,52.2390 21.0280');
CREATE TABLE trails_spatial(id INTEGER PRIMARY KEY, minLat REAL, maxLat REAL, minLon REAL, maxLon REAL);
"""

    private val CONTOURS_SQL = """
CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO meta VALUES ('schema_version', '1'), ('region', 'sample');
CREATE TABLE contours(id INTEGER PRIMARY KEY, elevation INTEGER NOT NULL, major INTEGER NOT NULL, geometry BLOB);
INSERT INTO contours VALUES
(1, 100, 1, '52.2215 21.0000,52.2225 21.0100,52.2220 21.0200,52.2230 21.0300'),
(2, 105, 0, '52.2265 21.0000,52.2275 21.0100,52.2270 21.0200,52.2280 21.0300'),
(3, 110, 0, '52.2315 21.0000,52.2325 21.0100,52.2320 21.0200,52.2330 21.0300'),
(4, 115, 0, '52.2365 21.0000,52.2375 21.0100,52.2370 21.0200,52.2380 21.0300');
CREATE TABLE contours_spatial(id INTEGER PRIMARY KEY, minLat REAL, maxLat REAL, minLon REAL, maxLon REAL);
"""
}
