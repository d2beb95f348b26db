package com.dalvevel.app

import android.content.Context
import android.os.Build
import android.util.Log
import com.dalvevel.app.settings.AppSettings
import com.dalvevel.app.ui.KIND_SEARCH
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.connectivity.AndroidConnectivityRepository
import com.dalvevel.core.database.LineLayerDatabase
import com.dalvevel.core.database.UserDatabase
import com.dalvevel.core.database.WhereDatabase
import com.dalvevel.core.location.AndroidLocationRepository
import com.dalvevel.core.location.LocationRepository
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.PackageStatus
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.core.performance.PerformanceRecorder
import com.dalvevel.core.performance.ThermalMonitor
import com.dalvevel.data.map.DataPackageManager
import com.dalvevel.data.map.PackageDownloader
import com.dalvevel.data.map.WherePaths
import com.dalvevel.data.poi.PoiRepository
import com.dalvevel.data.poi.SqlitePoiRepository
import com.dalvevel.data.routing.GraphSelection
import com.dalvevel.data.routing.RoutingEngine
import com.dalvevel.data.routing.WhereGraphRoutingEngine
import com.dalvevel.data.routing.graph.BaseEdgeCost
import com.dalvevel.data.routing.graph.EdgeCost
import com.dalvevel.data.routing.graph.GraphEdge
import com.dalvevel.data.routing.graph.SqliteGraphStore
import com.dalvevel.data.search.ReverseGeocoder
import com.dalvevel.data.search.SearchEngine
import com.dalvevel.data.search.SearchRepository
import com.dalvevel.data.search.SimpleReverseGeocoder
import com.dalvevel.data.traffic.TrafficCache
import com.dalvevel.data.traffic.TrafficCoordinator
import com.dalvevel.data.traffic.TrafficEngine
import com.dalvevel.data.traffic.TrafficMapMatcher
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.data.traffic.datex.DatexIIProvider
import com.dalvevel.feature.navigation.ManeuverSpeaker
import com.dalvevel.feature.navigation.VoicePersona
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Kontener zaleznosci aplikacji: pojedyncza instancja kluczowych elementow
 * na caly proces.
 */
class AppContainer(context: Context) {

    val appContext: Context = context.applicationContext
    /**
     * With SupervisorJob, a failing collector does not cancel the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val paths = WherePaths(appContext)
    val packageManager = DataPackageManager(appContext, paths)
    val packageDownloader = PackageDownloader(paths)
    val appSettings = AppSettings(appContext)
    /** Tryb nocny mapy. */
    val mapNightMode = MutableStateFlow(false)
    val thermalMonitor = ThermalMonitor(appContext)
    val connectivity = AndroidConnectivityRepository(appContext)

    /** Samopomiar wydajnosci procesu, opisany modelem urzadzenia i wersja aplikacji. */
    val performanceRecorder = PerformanceRecorder(
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
        androidRelease = Build.VERSION.RELEASE,
        apiLevel = Build.VERSION.SDK_INT,
        appVersion = runCatching {
            // A failed lookup gives a version of "?" instead of an exception during construction.
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull() ?: "?",
    )

    /** Sterowane z ustawienia: czy wyszukiwanie ma zostawiac slad w historii. */
    @Volatile
    var historyEnabled: Boolean = true
        /**
         * The only writer is the settings collector in `init`.
         */
        private set

    /** Bazy danych pakietow mapy (READY). Odswiezane po zmianie pakietow. */
    @Volatile
    private var openDatabases: List<WhereDatabase> = emptyList()

    /** Szlaki — opcjonalna warstwa wektorowa pakietow. */
    @Volatile
    private var openTrails: List<LineLayerDatabase> = emptyList()

    /** Warstwa wektorowa poziomic (opcjonalna). */
    @Volatile
    private var openContours: List<LineLayerDatabase> = emptyList()

    private val dbMutex = Mutex()

    /**
     * Graf routingu pakietu (plik z manifest.routing.file) wraz z zasiegiem
     * bazy POI tego pakietu. Przeladowywane w [reloadDatabases].
     */
    private data class RoutingGraph(val path: String, val coverage: BoundingBox?)

    @Volatile
    private var routingGraphs: List<RoutingGraph> = emptyList()

    val userDatabase: UserDatabase by lazy {
        // Jesli pliku nie uda sie otworzyc (dowolny wyjatek przy otwarciu), spadamy do
        // bazy w app-private storage zamiast rzucac z inicjalizacji `by lazy`.
        runCatching {
            // The directories are created before opening, so a missing data directory does not by
            // itself force the fallback.
            paths.ensureCreated()
            UserDatabase.open(paths.userDatabase.absolutePath)
        }.getOrElse { cause ->
            val fallback = File(appContext.filesDir, "user.db")
            // If the fallback open also throws, the exception leaves `by lazy` with no value, and
            // the next access runs this block again.
            Log.w(
                "WHERE",
                "Nie mozna otworzyc ${paths.userDatabase}: ${cause.message}; uzywam ${fallback.absolutePath}"
            )
            UserDatabase.open(fallback.absolutePath)
        }
    }

    /** Komendy nawigacji glosem (TTS), wspolne dla calej sesji nawigacji. */
    val maneuverSpeaker: ManeuverSpeaker by lazy { ManeuverSpeaker(appContext) }

    val locationRepository: LocationRepository = AndroidLocationRepository(appContext)
    /**
     * The repositories get a function reference, not a list, so every query reads the list current
     * after the latest reload.
     */
    val poiRepository: PoiRepository =
        SqlitePoiRepository(::databases)
    val searchRepository: SearchRepository =
        SearchEngine(::databases)
    val reverseGeocoder: ReverseGeocoder =
        SimpleReverseGeocoder(::databases)
    private fun graphFor(point: GeoPoint): String? =
        graphCandidates(point, null).firstOrNull()

    /** Sciezki grafow pasujacych do startu i (opcjonalnie) celu zapytania. */
    internal fun graphCandidates(start: GeoPoint?, destination: GeoPoint?): List<String> =
        GraphSelection.candidates(
            routingGraphs.map {
                GraphSelection.Candidate(it.path, it.coverage)
            },
            start,
            destination,
        )

    /** Identyfikator zbioru grafow (sciezka pierwszego pakietu z grafem) albo null
     *  bez pakietow. */
    fun graphBuildId(): String? = routingGraphs.firstOrNull()?.path

    /**
     * Krawedzie grafu (profil samochodowy) w obszarze sladu, z promieniem
     * [MATCH_RADIUS_M] wokol kazdego punktu, z grafu pasujacego do pierwszego
     * punktu sladu. Przy bledzie zwraca pusta liste.
     */
    fun trafficCandidates(
        geometry: List<GeoPoint>,
    ): List<TrafficMapMatcher.EdgeCandidate> {
        if (geometry.isEmpty()) return emptyList()
        // The graph is chosen only by the first trace point, even when later points leave its
        // coverage.
        val path = graphFor(geometry.first()) ?: return emptyList()
        // Any failure while opening or querying gives an empty list. `use` closes the store, so
        // every call opens the graph file again.
        return runCatching {
            SqliteGraphStore.open(path).use { store ->
                var box = GeoMath.boundingBoxAround(geometry.first(), MATCH_RADIUS_M)
                // The box grows into the union of the boxes around every trace point. A straight
                // two-point trace 1 km long gives a box about 1.3 km along the line: 1000 m plus
                // 150 m on each end.
                geometry.forEach { point -> box = box.expand(GeoMath.boundingBoxAround(point, MATCH_RADIUS_M)) }
                store.edgesInBoundingBox(
                    box,
                    RoutingProfile.CAR,
                ).map { GraphEdgeCandidate(it) }
            }
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val MATCH_RADIUS_M = 150.0
    }
    private class GraphEdgeCandidate(
        private val edge: GraphEdge,
    ) : TrafficMapMatcher.EdgeCandidate {
        override val id: Long get() = edge.id
        override val roadClass: Int get() = edge.highway
        /**
         * The graph edge carries no road reference, so this is always null. The road class comes
         * from `highway`.
         */
        override val ref: String? get() = null
        override val name: String? get() = edge.name
        override val geometry: List<GeoPoint> get() = edge.geometry
    }

    /** Korekta kosztu krawedzi grafu; silnik routingu odczytuje ja przy kazdym
     *  obliczeniu trasy. */
    @Volatile
    var edgeCost: EdgeCost = BaseEdgeCost

    /** Lokalna baza ruchu (traffic.sqlite), otwierana przy pierwszym uzyciu. */
    val trafficCache: TrafficCache by lazy {
        TrafficCache.open(
            File(appContext.filesDir, "traffic.sqlite").absolutePath,
        )
    }

    /**
     * Each lambda reads `routingGraphs` and `edgeCost` on every call, so reloads and cost changes
     * apply to the next route without rebuilding the engine.
     */
    val routingEngine: RoutingEngine = WhereGraphRoutingEngine(
        ::graphCandidates,
        { start, destination ->
            GraphSelection
                .alongRoute(
                    routingGraphs.map {
                        GraphSelection.Candidate(it.path, it.coverage)
                    },
                    start,
                    destination,
                )
        },
        { start, destination ->
            GraphSelection.selfContained(
                routingGraphs.map {
                    GraphSelection.Candidate(it.path, it.coverage)
                },
                start,
                destination,
            )
        },
        { edgeCost },
    )

    /** Trasy z przystankiem (mapa: "dodaj przystanek"). */
    val routePlanner = RoutePlanner(routingEngine, locationRepository)

    init {
        // Odswiezaj bazy pakietow mapy po kazdej instalacji/odinstalowaniu.
        scope.launch {
            packageManager.packages.collect { reloadDatabases() }
        }
        // Pierwsze odswiezenie listy pakietow.
        scope.launch { packageManager.refresh() }
        // Historia wyszukiwan sterowana przez ustawienie.
        scope.launch {
            appSettings.historyEnabled.collect { enabled ->
                historyEnabled = enabled
            }
        }
        // Ustawienia glosu przekazywane do lektora manewrow.
        scope.launch {
            // combine emits only after all three settings have emitted once. After that, any
            // change reconfigures the speaker with all three latest values.
            combine(
                appSettings.voiceAddress,
                appSettings.voiceName,
                appSettings.banterIntervalMinutes,
            ) { address, name, interval -> Triple(address, name, interval) }
                .collect { (address, name, interval) ->
                    maneuverSpeaker.persona = VoicePersona(address, name, interval)
                }
        }
    }

    fun trafficCoordinator(settings: TrafficSettings): TrafficCoordinator? {
        // Koordynator jest cache'owany dla endpointu i certyfikatu klienta (sciezka i haslo).
        val endpoint = settings.datexEndpoint
        // A blank endpoint means no coordinator is built and callers get null.
        if (endpoint.isBlank()) return null
        // Changing the endpoint, the certificate path or its password gives a new key, which causes
        // a new coordinator to be built.
        val cfgKey = "$endpoint|${settings.clientCertPath}|${settings.clientCertPassword}"
        // Double-checked cache: the fast path reads the volatile fields without a lock, the key
        // before the coordinator (the block below writes them the other way round, so a new key
        // is never paired with the old coordinator), and the block checks again under the lock,
        // so concurrent callers with the same key build at most one coordinator.
        if (coordinatorKey == cfgKey) cachedCoordinator?.let { return it }
        return synchronized(this) {
            val existing = cachedCoordinator
            if (existing == null || coordinatorKey != cfgKey) {
                val isPullMode = endpoint.contains("snapshotPull", ignoreCase = true)
                val requestBody = if (isPullMode) {
                    DatexIIProvider.SNAPSHOT_PULL_TEMPLATE
                } else {
                    ""
                }
                val dxProvider = DatexIIProvider(
                    endpoint = endpoint,
                    requestBody = requestBody,
                    clientCertPath = settings.clientCertPath,
                    clientCertPassword = settings.clientCertPassword,
                )
                val engine = TrafficEngine(dxProvider, trafficCache, connectivity)
                val coordinator = TrafficCoordinator(
                    engine,
                    ::trafficCandidates,
                    ::graphBuildId,
                )
                cachedCoordinator = coordinator
                coordinatorKey = cfgKey
                coordinator
            } else {
                existing
            }
        }
    }

    @Volatile
    private var cachedCoordinator: TrafficCoordinator? = null

    @Volatile
    private var coordinatorKey: String? = null

    /** Otwiera warstwy liniowe dla `wantedPaths`, uzywajac juz otwartych baz o tej
     *  samej sciezce, i zamyka pozostale (np. z usunietych pakietow). */
    private fun reopenLineLayers(
        current: List<LineLayerDatabase>,
        wantedPaths: List<String>,
    ): List<LineLayerDatabase> {
        val byPath = current.associateBy { it.path }
        // Layers that fail to open are dropped, so the result can be shorter than `wantedPaths`.
        val next = wantedPaths.mapNotNull { path ->
            byPath[path] ?: runCatching { LineLayerDatabase.open(path) }.getOrNull()
        }
        (current - next.toSet()).forEach { runCatching { it.close() } }
        return next
    }

    /** Zapisuje zapytanie w historii wyszukiwan, o ile historia jest wlaczona. */
    fun recordSearch(query: String) {
        if (!historyEnabled) return
        // The history flag is checked when the call is made. The write runs on IO, and its
        // failures are swallowed.
        scope.launch(Dispatchers.IO) {
            runCatching {
                userDatabase.addHistory(KIND_SEARCH, query, null, null, null)
            }
        }
    }

    fun databases(): List<WhereDatabase> = openDatabases

    fun trailDatabases(): List<LineLayerDatabase> = openTrails

    fun contourDatabases(): List<LineLayerDatabase> = openContours

    /**
     * Laduje ponownie bazy danych dostepnych pakietow mapy (po instalacji/deinstalacji).
     */
    suspend fun reloadDatabases() {
        dbMutex.withLock {
            // Only READY packages count. Removed or not-yet-ready packages lose their databases on
            // this pass.
            val ready = packageManager.packages.value.filter { it.status == PackageStatus.READY }
            val wantedPaths = ready.mapNotNull { pack ->
                pack.manifest.poi?.let { File(pack.rootPath, it.file).absolutePath }
            }
            // Databases already open under the same path are reused rather than reopened, so a
            // reload only opens the new ones.
            val byPath = openDatabases.associateBy { it.path }
            val next = mutableListOf<WhereDatabase>()
            for (path in wantedPaths) {
                val existing = byPath[path]
                if (existing != null) {
                    next.add(existing)
                    continue
                }
                try {
                    next.add(WhereDatabase.open(path))
                } catch (e: Exception) {
                    // Bazy, ktorej nie da sie otworzyc, pomijamy.
                }
            }
            (openDatabases - next.toSet()).forEach { runCatching { it.close() } }
            // The whole list is swapped in one volatile write, so `databases()` callers see either
            // the old list or the new one.
            openDatabases = next
            openTrails = reopenLineLayers(
                current = openTrails,
                wantedPaths = ready.mapNotNull { pack ->
                    File(pack.rootPath, "optional/trails/trails.sqlite")
                        .takeIf { it.isFile }?.absolutePath
                },
            )
            openContours = reopenLineLayers(
                current = openContours,
                wantedPaths = ready.mapNotNull { pack ->
                    File(pack.rootPath, "optional/contours/contours.sqlite")
                        .takeIf { it.isFile }?.absolutePath
                },
            )
            // Grafy z pliku regionu; zasieg brany z bazy POI tego samego pakietu.
            routingGraphs = ready
                .mapNotNull { pack ->
                    val path = pack.manifest.routing?.file ?: return@mapNotNull null
                    File(pack.rootPath, path).takeIf { it.isFile }?.let { file ->
                        val coverage = pack.manifest.poi
                        // Coverage comes from the POI database opened in this same pass (`next`),
                        // so this step must run after `next` is built. It is null when the
                        // manifest has no POI entry or that database failed to open.
                        RoutingGraph(file.absolutePath, coverage?.let { poi ->
                            next.find { it.path == File(pack.rootPath, poi.file).absolutePath }
                                ?.coverageBoundingBox()
                        })
                    }
                }
        }
    }
}
