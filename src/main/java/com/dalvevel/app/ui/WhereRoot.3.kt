package com.dalvevel.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvevel.app.AppContainer
import com.dalvevel.app.BuildConfig
import com.dalvevel.app.settings.ThemeMode
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.performance.PerformancePolicy
import com.dalvevel.data.traffic.RouteDecisionEngine
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.datamanager.DataManagerScreen
import com.dalvevel.feature.datamanager.DataManagerViewModel
import com.dalvevel.feature.map.DetourPrompt
import com.dalvevel.feature.map.LayerVisibility
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.map.MapScreen
import com.dalvevel.feature.map.MapViewModel
import com.dalvevel.feature.map.PerformanceStats
import com.dalvevel.feature.map.RouteTrafficSummary
import com.dalvevel.feature.navigation.NavigationBottomPanel
import com.dalvevel.feature.navigation.NavigationTopPanel
import com.dalvevel.feature.navigation.NavigationUiState
import com.dalvevel.feature.navigation.NavigationViewModel
import com.dalvevel.feature.navigation.VoiceAddress
import com.dalvevel.feature.search.PlannedPoint
import com.dalvevel.feature.search.SearchScreen
import com.dalvevel.feature.search.SearchViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scaffold content of the WhereRoot screen: one screen per bottom tab
// (map, search, saved places, data manager and settings).
@Composable
private fun WhereRootContent(
  padding: PaddingValues,
  currentTab: MutableState<WhereTab>,
  shownRoute: RouteResult?,
  navState: State<NavigationUiState>,
  mapViewModel: MapViewModel,
  performance: PerformancePolicy,
  performanceStats: PerformanceStats,
  trafficPrompt: DetourPrompt,
  droppedPin: MutableState<Pair<GeoPoint, String>?>,

  decisionEngine: RouteDecisionEngine,
  routePlanned: MutableState<Boolean>,
  routeTraffic: MutableState<RouteTrafficSummary?>,
  trafficSnapshot: MutableState<TrafficSnapshot>,
  dismissedEventId: MutableState<String?>,
  navigationViewModel: NavigationViewModel,
  searchViewModel: SearchViewModel,
  selectedPoiId: MutableState<Long>,
  routeDestination: MutableState<PlannedPoint?>,
  statusMessage: MutableState<String?>,
  plannedRoute: MutableState<RouteResult?>,
  container: AppContainer,
  uiScope: CoroutineScope,
  dataViewModel: DataManagerViewModel,
  mapOrientation: State<MapOrientation>,
  diagnosticsOn: State<Boolean>,
) {
  // Every tab shares one modifier, so each screen fills the scaffold and respects its padding.
  val contentModifier = Modifier.fillMaxSize().padding(padding)
  // Reading currentTab.value here means any tab change recomposes this function and swaps the
  // whole screen.
  when (currentTab.value) {
    WhereTab.MAP -> MapScreen(
      performanceStats = performanceStats,
      mapViewModel = mapViewModel,
      onOpenSearch = { currentTab.value = WhereTab.SEARCH },
      onPoiClick = { selectedPoiId.value = it },
      onCategoryClick = { currentTab.value = WhereTab.SEARCH },
      route = shownRoute,
      navigationActive = navState.value.active,
      mapOrientation = mapOrientation.value,
      onStopNavigation = { navigationViewModel.stop() },
      onStartNavigation = {
        if (shownRoute != null) {
          // shownRoute is non-null inside this branch, but routeDestination may still be null and
          // is passed as is. Clearing the status message here removes any leftover planning text
          // once navigation starts.
          navigationViewModel.start(shownRoute, routeDestination.value)
          statusMessage.value = null
        }
      },
      simulationActive = navState.value.simulating,
      routePlanned = routePlanned.value,
      navigationPosition = navState.value.update?.snappedPosition,
      navigationBearingDegrees = navState.value.bearingDegrees,
      performance = performance,
      trafficEvents = trafficSnapshot.value.drawable,
      trafficPrompt = trafficPrompt,
      routeTraffic = routeTraffic.value,
      onAcceptDetour = {
        val update = navState.value.update
        val decision = decisionEngine.evaluate(
          currentSteps = update?.route?.steps.orEmpty(),
          currentProgressFraction = update?.fractionCompleted ?: 0.0,
          currentEtaSeconds = update?.remainingSeconds,
          request = navigationViewModel.request,
          traffic = trafficSnapshot.value,
        )
        decision.alternative?.let { navigationViewModel.replaceRoute(it, routeDestination.value) }
        dismissedEventId.value = trafficSnapshot.value.onRoute.firstOrNull()?.event?.id
      },
      onTrafficEventClick = {
        dismissedEventId.value = trafficSnapshot.value.onRoute.firstOrNull()?.event?.id
      },
      onDismissTraffic = {
        dismissedEventId.value = trafficSnapshot.value.onRoute.firstOrNull()?.event?.id
      },
      onRefreshTraffic = { uiScope.launch { container.trafficRepository.refresh() } },
      onStartSimulation = {
        if (shownRoute != null) {
          navigationViewModel.startSimulation(shownRoute, routeDestination.value)
        }
      },
      onClearRoute = {
        navigationViewModel.clear()
        plannedRoute.value = null
        routeDestination.value = null
        routePlanned.value = false
      },
      topPanel = { NavigationTopPanel(navState.value) },
      bottomPanel = {
        NavigationBottomPanel(navState.value, onStop = { navigationViewModel.stop() })
      },
      onMapLongPress = { point ->
        uiScope.launch {
          // The pin is set only after the lookup finishes. If the lookup fails or returns no name,
          // the formatted coordinate becomes the label, so a long press always drops a pin.
          val name = container.searchRepository(null).reverseGeocode(point).getOrNull()?.name
          droppedPin.value = point to (name ?: point.formatCoordinate())
        }
      },
      onAddWaypoint = {
        val pin = droppedPin.value
        val destination = routeDestination.value
        if (pin != null && destination != null) {
          // Adding a stop needs both a dropped pin and a planned destination. If either is
          // missing, the tap does nothing and shows no message. The progress text is set before
          // the coroutine starts, so it shows while planVia runs.
          statusMessage.value = "Dodaję przystanek…"
          uiScope.launch {
            // The pin becomes the via point and routeDestination stays unchanged, so the route
            // keeps its final destination.
            val stop = PlannedPoint(label = pin.second, point = pin.first)
            container.routePlanner.planVia(stop, destination)
              .onSuccess { route ->
                plannedRoute.value = route
                routePlanned.value = true
                // The pin is cleared only on success. On failure it stays, so the same stop can be
                // tried again. When the exception has no message, a fixed fallback text is shown.
                droppedPin.value = null
                statusMessage.value = "Trasa przez przystanek gotowa"
              }
              .onFailure { statusMessage.value = it.message ?: "Nie udało się dodać przystanku" }
          }
        }
      },
      droppedPinLabel = droppedPin.value?.second,
      statusMessage = statusMessage.value,
      onDroppedPinClick = { droppedPin.value = null },
      modifier = contentModifier,
    )
    WhereTab.SEARCH -> SearchScreen(
      searchViewModel = searchViewModel,
      onSelectPoi = { selectedPoiId.value = it },
      onShowPoint = { point, name ->
        mapViewModel.focusOn(point)
        droppedPin.value = point to name
        currentTab.value = WhereTab.MAP
      },
      onPlanPoint = { origin, destination, profile ->
        statusMessage.value = "Trwa liczenie najnowszej trasy…"
        uiScope.launch {
          // Route, destination and tab change only on success. On failure the search tab stays
          // open and only the status message changes.
          container.routePlanner.plan(origin, destination, profile)
            .onSuccess { route ->
              plannedRoute.value = route
              routeDestination.value = destination
              routePlanned.value = true
              statusMessage.value = "Trasa gotowa"
              // Switching to MAP comes last, after the new route and destination are stored, so
              // the map opens on the finished route.
              currentTab.value = WhereTab.MAP
            }
            .onFailure { statusMessage.value = it.message ?: "Nie udało się przygotować trasy" }
        }
      },
      modifier = contentModifier,
    )
    WhereTab.SAVED -> SavedScreen(
      database = container.userDatabase,
      onSelectPlace = { selectedPoiId.value = it },
      onShowPlace = { point ->
        mapViewModel.focusOn(point)
        currentTab.value = WhereTab.MAP
        uiScope.launch {
          // Focusing the map and switching tabs happen at once. The pin label arrives later from
          // the reverse lookup, with the same coordinate fallback as a long press.
          val name = container.searchRepository(null).reverseGeocode(point).getOrNull()?.name
          droppedPin.value = point to (name ?: point.formatCoordinate())
        }
      },
      modifier = contentModifier,
    )
    WhereTab.DATA -> DataManagerScreen(dataViewModel, contentModifier)
    WhereTab.SETTINGS -> {
      // These settings are collected only while the SETTINGS tab is composed and the lifecycle is
      // at least STARTED. Until a flow emits, the screen shows the initial values given here.
      val themeMode by container.appSettings.themeMode.collectAsStateWithLifecycle(initialValue = ThemeMode.AUTO)
      val historyOn by container.appSettings.historyEnabled.collectAsStateWithLifecycle(initialValue = true)
      val voiceAddress by container.appSettings.voiceAddress.collectAsStateWithLifecycle(initialValue = VoiceAddress.NONE)
      val voiceName by container.appSettings.voiceName.collectAsStateWithLifecycle(initialValue = "")
      val banterMinutes by container.appSettings.banterIntervalMinutes
        .collectAsStateWithLifecycle(initialValue = 0)
      val layers by container.appSettings.layerVisibility
        .collectAsStateWithLifecycle(initialValue = LayerVisibility())
      val mapUi by mapViewModel.state.collectAsStateWithLifecycle()
      val traffic by container.appSettings.trafficSettings
        .collectAsStateWithLifecycle(initialValue = TrafficSettings())
      // The summary is null when the recorder has no data. It is rebuilt on every recomposition of
      // this tab.
      val thermalSummary = if (container.performanceRecorder.hasData()) {
        container.performanceRecorder.report(container.thermalMonitor.available)
      } else null
      SettingsScreen(
        themeMode = themeMode,
        onThemeChange = { mode -> uiScope.launch { container.appSettings.setThemeMode(mode) } },
        historyEnabled = historyOn,
        onHistoryChange = { value -> uiScope.launch { container.appSettings.setHistoryEnabled(value) } },
        mapOrientation = mapOrientation.value,
        onMapOrientationChange = { orientation ->
          uiScope.launch { container.appSettings.setMapOrientation(orientation) }
        },
        voiceAddress = voiceAddress,
        onVoiceAddressChange = { target -> uiScope.launch { container.appSettings.setVoiceAddress(target) } },
        voiceName = voiceName,
        onVoiceChange = { name -> uiScope.launch { container.appSettings.setVoiceName(name) } },
        banterMinutes = banterMinutes,
        onBanterIntervalChange = { minutes ->
          uiScope.launch { container.appSettings.setBanterInterval(minutes) }
        },
        layerVisibility = layers,
        onLayerVisibilityChange = { changed ->
          uiScope.launch { container.appSettings.setLayerVisibility(changed) }
        },
        trafficSettings = traffic,
        onTrafficSettingsChange = { changed ->
          uiScope.launch { container.appSettings.setTrafficSettings(changed) }
        },
        performanceSummary = thermalSummary,
        onSharePerformanceSummary = {
          val text = container.performanceRecorder.report(container.thermalMonitor.available)
          val intent = Intent(Intent.ACTION_SEND).apply {
            // The chooser is started from the application context, outside an Activity, which is
            // why it carries FLAG_ACTIVITY_NEW_TASK. Any exception from startActivity, such as no
            // app to handle the share, becomes a status message instead of a crash. The report
            // text is rebuilt at tap time, not taken from thermalSummary.
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "WHERE — raport termiczny")
            putExtra(Intent.EXTRA_TEXT, text)
          }
          val chooser = Intent.createChooser(intent, "Wyślij raport").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          runCatching { container.appContext.startActivity(chooser) }
            .onFailure { statusMessage.value = "Brak aplikacji do wysłania raportu" }
        },
        onResetPerformanceSummary = {
          container.performanceRecorder.reset()
          statusMessage.value = "Pomiary wyczyszczone"
        },
        diagnosticsAvailable = BuildConfig.DEBUG,
        diagnosticsEnabled = diagnosticsOn.value,
        onDiagnosticsChange = { enabled ->
          uiScope.launch { container.appSettings.setDiagnosticsEnabled(enabled) }
        },
        trailsAvailable = mapUi.trailsAvailable,
        contoursAvailable = mapUi.contoursAvailable,
        terrainAvailable = mapUi.terrainAvailable,
        modifier = contentModifier,
      )
    }
  }
}
