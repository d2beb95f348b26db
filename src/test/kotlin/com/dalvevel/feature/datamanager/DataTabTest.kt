/*
 * Each test drives the Dane tab of the started app through Compose semantics, then checks the
 * files under container.paths.data and the databases the container has open. The tab is opened
 * before every test, and the shown, waitFor and click helpers poll or act on the semantics tree,
 * with a 20 s limit on each wait. Import, download and data-pack installs each end with the same
 * checks in assertSampleOpened, and a delete ends with the database lists empty.
 */
package com.dalvevel.feature.datamanager

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalvevel.app.MainActivity
import com.dalvevel.data.map.DataPackDiscovery
import com.dalvevel.data.map.PackageOperation
import com.dalvevel.stubs.FolderDocumentsProvider
import com.dalvevel.stubs.PackageServer
import com.dalvevel.stubs.SamplePackage
import com.dalvevel.testing.container
import com.dalvevel.testing.installSamplePackage
import com.dalvevel.testing.whereApp
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Dane tab in the started app: list, import (picker result fed through ShadowActivity, the folder served by
 * FolderDocumentsProvider), download from the stand-in PackageServer, data-pack app (ShadowPackageManager),
 * verify, delete; after each install or delete the container's databases follow.
 */
@RunWith(RobolectricTestRunner::class)
class DataTabTest {
    /**
     * The Compose rule launches MainActivity; the TemporaryFolder gives each test a fresh
     * directory that serves as the import source, the server root and the APK workspace.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun openTab() {
        // Runs before each test, so every test starts on the Dane tab; the label is searched in
        // the unmerged tree.
        compose.onNodeWithText("Dane", useUnmergedTree = true).performClick()
    }

    /**
     * True as soon as any node contains the text; fetchSemanticsNodes returns an empty list rather
     * than throwing when nothing matches.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * When 20 s pass without a match, waitUntil throws and fails the test; otherwise the first
     * match is returned so the caller can click it.
     */
    private fun waitFor(text: String): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { shown(text) }
        return compose.onAllNodes(hasText(text, substring = true))[0]
    }
    /**
     * The text must match exactly and the node must be clickable, and onNode fails if no node or
     * more than one node matches; scrolling first reaches buttons below the visible part of the
     * list.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** The POI, trail, contour and routing files of the package are open in the container. */
    private fun assertSampleOpened() {
        // Databases are opened after an install or import finishes, so the test waits for them
        // before calling single(), which also fails if more than one is open.
        compose.waitUntil(20_000) { container.databases().isNotEmpty() }
        assertEquals("Apteka pod Lwem", container.databases().single().poiById(1)?.name)
        assertEquals(1, container.trailDatabases().size)
        assertEquals(1, container.contourDatabases().size)
        // With orEmpty, a missing routing graph fails the assertion instead of throwing a
        // NullPointerException.
        assertTrue(container.graphBuildId().orEmpty().endsWith("routing/graph.sqlite"))
    }

    /** Picks [folder] in the document-tree picker that "Importuj pakiet" starts. */
    private fun pickFolder(folder: File) {
        // Registers the provider under its authority so the tree URI handed to the app can be
        // resolved.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(FolderDocumentsProvider.AUTHORITY)
        val tree = FolderDocumentsProvider.treeUri(folder)
        // Every file in the tree gets its own document URI, with its absolute path as the document
        // id, and reads through the shadow resolver return that file's bytes.
        folder.walkTopDown().filter { it.isFile }.forEach { f ->
            shadowOf(whereApp.contentResolver)
                .registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, f.absolutePath)) { f.inputStream() }
        }
        click("Importuj pakiet")
        compose.waitForIdle()
        // The click must have started an activity for result; the test checks that it is the tree
        // picker, then answers with RESULT_OK and the tree URI, as the system picker would.
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    @Test
    fun listsPackagesWithStatusAndSizesIncludingABadManifest() {
        installSamplePackage()
        // A sibling folder whose manifest is not valid JSON; refresh rescans the data folder so
        // both packages are listed.
        File(container.paths.data, "zepsuty").apply { mkdirs() }.resolve("manifest.json").writeText("{ nie json")
        runBlocking { container.packageManager.refresh() }
        waitFor("Wolne miejsce: ")
        waitFor("✓ gotowe")
        waitFor("POI: 92 KB")
        waitFor("Routing: routing")
        waitFor("Dane OSM: 2025-01-10")
        waitFor("zepsuty")
        waitFor("✗ uszkodzony manifest")
    }

    @Test
    fun importsAPickedFolderAndOpensItsDatabases() {
        pickFolder(SamplePackage.writeTo(tmp.root))
        waitFor("✓ Zaimportowano pakiet sample")
        waitFor("✓ gotowe")
        assertTrue(File(container.paths.data, "sample/optional/trails/trails.sqlite").isFile)
        // The staging folder "sample.importing" must be gone once the import has finished.
        assertFalse(File(container.paths.data, "sample.importing").exists())
        assertSampleOpened()
    }

    @Test
    fun aFolderWithoutManifestIsRefused() {
        // The folder contains a file but no manifest.json.
        pickFolder(tmp.newFolder("pusty").apply { resolve("poi.sqlite").writeText("x") })
        waitFor("✗ Wskazany katalog nie zawiera manifest.json")
        assertTrue(container.packageManager.packages.value.isEmpty())
    }

    @Test
    fun downloadsChosenLayersFromTheServer() {
        // The server's root is tmp.root, which is where the sample package is written on the next
        // line.
        val server = PackageServer(tmp.root).start()
        try {
            SamplePackage.writeTo(tmp.root)
            // The only text field on the tab holds the server address.
            compose.onNode(hasSetTextAction()).performTextReplacement(server.address)
            click("Połącz")
            waitFor("Region sample").performClick()
            // map and poi are required (locked and ticked); trails are ticked by hand, routing and contours not.
            waitFor("Mapa  (wymagana)")
            waitFor("Punkty (POI)  (wymagana)")
            click("Szlaki")
            click("Pobierz region")
            waitFor("✓ Pobrano pakiet Region sample")
            val dir = File(container.paths.data, "sample")
            assertTrue(File(dir, "optional/trails/trails.sqlite").isFile)
            // Layers left unticked are not downloaded.
            assertFalse(File(dir, "routing").exists() || File(dir, "optional/contours").exists())
            compose.waitUntil(20_000) { container.databases().isNotEmpty() && container.trailDatabases().isNotEmpty() }
            // Because routing and contours were not downloaded, no graph and no contour database
            // are open.
            assertTrue(container.graphBuildId() == null && container.contourDatabases().isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun wrongChecksumAndUnreachableServerGiveTheirMessages() {
        val server = PackageServer(tmp.root).start()
        try {
            // The file on the server no longer matches the sha256 its manifest gives.
            File(SamplePackage.writeTo(tmp.root), "poi.sqlite").appendText("zmiana")
            compose.onNode(hasSetTextAction()).performTextReplacement(server.address)
            click("Połącz")
            waitFor("Region sample").performClick()
            click("Pobierz region")
            waitFor("✗ Suma kontrolna Punkty (POI) się nie zgadza")
            // A failed download leaves neither the final folder nor the "sample.downloading"
            // staging folder behind.
            assertFalse(File(container.paths.data, "sample").exists() || File(container.paths.data, "sample.downloading").exists())

            // The same run through the downloader: progress counts up within the total, the failure comes last.
            val catalog = runBlocking { container.packageDownloader.fetchCatalog(server.address) }.getOrThrow()
            // Calls the downloader directly with only the required layers and collects every
            // operation it emits; getOrThrow fails the test if the catalog cannot be fetched.
            val ops = runBlocking { container.packageDownloader.download(catalog, catalog.regions[0], setOf("map", "poi")).toList() }
            val progress = ops.filterIsInstance<PackageOperation.Progress>().filter { it.step.startsWith("Pobieram ") }
            // Progress never goes backwards: the list already equals its sorted copy.
            assertEquals(progress.map { it.bytesDone }.sorted(), progress.map { it.bytesDone })
            assertTrue(progress.isNotEmpty() && progress.all { it.bytesDone <= it.bytesTotal })
            assertTrue(ops.last() is PackageOperation.Failed)
        } finally {
            server.stop()
        }
        // The server has been stopped, so connecting to the same address must show the connection
        // error.
        compose.onNode(hasSetTextAction()).performTextReplacement(server.address)
        click("Połącz")
        waitFor("Nie udało się połączyć: ")
    }

    @Test
    fun installsFromADataPackApp() {
        // The data-pack app: an APK holding assets/where-data/ and an activity for com.dalvevel.datapack.PROVIDE.
        val pack = SamplePackage.writeTo(tmp.newFolder("pack"))
        val apk = tmp.newFile("datapack.apk")
        // With directory entries: Robolectric's AssetManager.list names all descendants, not only the children, and
        // these make each folder come before its files.
        ZipOutputStream(apk.outputStream()).use { zip ->
            pack.walkTopDown().forEach { f ->
                val path = f.relativeTo(pack).path
                // For the package root, the relative path is "", so "$path/" is "/" and
                // removePrefix leaves "assets/where-data/"; a subfolder "optional" becomes
                // "assets/where-data/optional/".
                zip.putNextEntry(ZipEntry("assets/where-data/" + if (f.isFile) path else "$path/".removePrefix("/")))
                if (f.isFile) f.inputStream().use { it.copyTo(zip) }
            }
        }
        val name = "pl.example.wierzbin.dane"
        // sourceDir points at the built APK so its assets can be read.
        val app = ApplicationInfo().apply { packageName = name; sourceDir = apk.path; publicSourceDir = apk.path }
        val activity = ActivityInfo().apply {
            packageName = name
            this.name = "$name.DataPackEntryActivity"
            applicationInfo = app
            nonLocalizedLabel = "Wierzbin — dane mapy"
            // The region name is carried in the activity's metadata.
            metaData = Bundle().apply { putString(DataPackDiscovery.META_REGION, "sample") }
        }
        val pm = shadowOf(whereApp.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = name; applicationInfo = app; activities = arrayOf(activity) })
        // Makes the activity resolvable for the PROVIDE action.
        pm.addResolveInfoForIntent(Intent(DataPackDiscovery.ACTION_PROVIDE), ResolveInfo().apply { activityInfo = activity })

        click("Szukaj paczek w aplikacjach")
        waitFor("Wierzbin — dane mapy")
        // The metadata value "sample" is shown upper-cased.
        waitFor("Region: SAMPLE")
        click("Zainstaluj")
        waitFor("✓ Zainstalowano dane sample")
        waitFor("✓ gotowe")
        assertSampleOpened()
    }

    @Test
    fun verifyReportsIntegrityAndADamagedFile() {
        val dir = installSamplePackage()
        click("Zweryfikuj")
        waitFor("✓ Integralnosc potwierdzona")
        // Corrupts the map file so the next check fails.
        File(dir, SamplePackage.MAP_FILE).appendText("uszkodzenie")
        click("Zweryfikuj")
        waitFor("✗ Suma SHA-256 pliku sample.pmtiles niezgodna")
        // The manager's own check ends on the failure too, and on a missing file.
        val pkg = container.packageManager.packages.value.single()
        // Only the last emission of the verify flow is compared, since that is the final result.
        fun managerVerify() = runBlocking { container.packageManager.verifyPackage(pkg).toList() }.last()
        assertEquals(PackageOperation.Failed("Niezgodna suma kontrolna: Mapa"), managerVerify())
        File(dir, SamplePackage.MAP_FILE).delete()
        // A deleted file gives a different failure from a corrupted one.
        assertEquals(PackageOperation.Failed("Brak pliku: Mapa"), managerVerify())
        // The clickable Zweryfikuj button shows that the check has ended; after that, the earlier
        // success message must not be on screen.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Zweryfikuj") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        assertFalse(shown("✓ Integralnosc"))
    }

    @Test
    fun deletesAfterConfirmation() {
        installSamplePackage()
        click("Usuń")
        waitFor("Usunąć pakiet sample?")
        compose.onNode(hasText("Anuluj")).performClick()
        // Cancelling leaves the package folder in place.
        assertTrue(File(container.paths.data, "sample").isDirectory)
        click("Usuń")
        // While the dialog is open there are two clickable "Usuń" nodes, so the dialog-ancestor
        // matcher picks the confirm button.
        compose.onNode(hasText("Usuń") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Brak zainstalowanych pakietów danych.")
        assertFalse(File(container.paths.data, "sample").exists())
        // After deletion the container closes the package's POI and trail databases.
        compose.waitUntil(20_000) { container.databases().isEmpty() && container.trailDatabases().isEmpty() }
    }
}
