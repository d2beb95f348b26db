package com.dalvevel.testing

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.dalvevel.app.AppContainer
import com.dalvevel.app.WhereApplication
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.stubs.SamplePackage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's own Application (made by Robolectric from the manifest) and its one container. */
val whereApp: WhereApplication get() = ApplicationProvider.getApplicationContext()
val container: AppContainer get() = whereApp.container

/** Builds the sample region package into the app's Where/data folder and reloads the databases. */
fun installSamplePackage(container: AppContainer = com.dalvevel.testing.container): File {
    val dir = SamplePackage.writeTo(container.paths.data.apply { mkdirs() })
    runBlocking {
        container.packageManager.refresh()
        container.reloadDatabases()
    }
    return dir
}

/** A GPS fix at [p], with the location permission granted: the last known fix and one delivered. */
fun fixAt(p: GeoPoint) {
    shadowOf(whereApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val locations = shadowOf(whereApp.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = p.lat; longitude = p.lon; accuracy = 5f; time = System.currentTimeMillis()
    }
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    locations.simulateLocation(fix)
}

/** Network capabilities holding [capabilities] (NetworkCapabilities.NET_CAPABILITY_*). */
fun networkCapabilities(vararg capabilities: Int): NetworkCapabilities =
    ShadowNetworkCapabilities.newInstance().apply { capabilities.forEach { shadowOf(this).addCapability(it) } }

/** The active network with [capabilities]; none: offline. */
fun network(vararg capabilities: Int) {
    val cm = whereApp.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, networkCapabilities(*capabilities))
}

/** Every text of a semantics tree, in drawing order. */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)) +
        children.flatMap { it.texts() }

/** Draws the activity window into target/screenshots/[name].png (needs NATIVE graphics, x86_64 only). */
fun screenshot(activity: android.app.Activity, name: String): File? {
    if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return null
    val view = activity.window.decorView.rootView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val dir = File(System.getProperty("where.outDir", "target"), "screenshots").apply { mkdirs() }
    return File(dir, "$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
