package com.dalvevel.data.routing

import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RoutingOutcome

/**
 * Silnik routingu Valhalla wywolywany przez JNI (biblioteka `where_valhalla`).
 * Bez zaladowanej biblioteki lub bez katalogu z danymi routingu isReady() zwraca false,
 * a route() daje jawne [RoutingOutcome.Unavailable].
 */
class ValhallaRoutingEngine(
    private val routingDirectoryProvider: () -> String?,
) : RoutingEngine {

    /**
     * Loading runs once, on first use, and the result is cached. A missing library gives false
     * instead of a crash, and loading is not retried later.
     */
    private val nativeLoaded: Boolean by lazy {
        try {
            System.loadLibrary("where_valhalla")
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    override suspend fun isReady(): Boolean =
        nativeLoaded && routingDirectoryProvider() != null

    override suspend fun route(request: RouteRequest): RoutingOutcome {
        // The data directory is checked before the library, so missing routing data is reported
        // even when the library is also absent.
        val dir = routingDirectoryProvider() ?: return RoutingOutcome.Unavailable(
            "Pakiet danych nie zawiera danych routingu (routing/valhalla).",
        )
        if (!nativeLoaded) {
            return RoutingOutcome.Unavailable(
                "Silnik routingu (Valhalla) nie jest jeszcze wbudowany w te wersje aplikacji.",
            )
        }
        // Failures while building the request, in the native call or while parsing are all
        // returned as Error.
        return try {
            val responseJson = nativeRoute(dir, RouteJson.toRequestJson(request))
            RouteJson.parseResponse(responseJson, request.profile)
        } catch (e: Exception) {
            RoutingOutcome.Error("Blad silnika routingu: ${e.message}")
        }
    }

    /** Wywolanie natywnego routingu: zapytanie JSON na wejsciu, odpowiedz JSON na wyjsciu. */
    private external fun nativeRoute(tilesDir: String, requestJson: String): String
}
