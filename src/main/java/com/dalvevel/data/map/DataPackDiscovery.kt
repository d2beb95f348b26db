package com.dalvevel.data.map

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager

/**
 * Lists the region map data packs installed on this device. A data pack is an
 * app that identifies itself via an activity:
 *
 * ```
 * <activity android:name=".DataPackEntryActivity" android:exported="true"
 *           android:label="NORCAL San Francisco Bay">
 *   <intent-filter>
 *     <action android:name="com.dalvevel.datapack.PROVIDE" />
 *     <category android:name="android.intent.category.DEFAULT" />
 *   </intent-filter>
 *   <meta-data android:name="com.dalvevel.datapack.region" android:value="BAY_AREA" />
 * </activity>
 * ```
 *
 * The reported size of a pack is the total size of its assets under [ASSETS_ROOT].
 */
object DataPackDiscovery {
    const val ACTION_PROVIDE = "com.dalvevel.datapack.PROVIDE"
    const val META_REGION = "com.dalvevel.datapack.region"
    const val ASSETS_ROOT = "where-data"

    data class InstalledDataPack(
        val packageName: String,
        val region: String,
        val label: String,
        val sizeBytes: Long,
    )

    fun findInstalledPacks(context: Context): List<InstalledDataPack> {
        val pm = context.packageManager
        val matches =
            pm.queryIntentActivities(
                Intent(ACTION_PROVIDE),
                PackageManager.GET_META_DATA,
            )
        /**
         * A package with several matching activities yields one entry, taken from the first match.
         */
        return matches
            .mapNotNull { resolve ->
                val info = resolve.activityInfo ?: return@mapNotNull null
                // Activities without region metadata are skipped. The region is uppercased, so
                // "bay_area" reports as "BAY_AREA".
                val region = info.metaData?.getString(META_REGION) ?: return@mapNotNull null
                InstalledDataPack(
                    packageName = info.packageName,
                    region = region.uppercase(),
                    label = resolve.loadLabel(pm)?.toString() ?: info.packageName,
                    sizeBytes =
                        runCatching {
                            // Any failure here, such as the package being removed since the query,
                            // gives a pack size of 0 rather than dropping the pack.
                            val pkgContext = context.createPackageContext(info.packageName, 0)
                            assetTreeSize(pkgContext.assets, ASSETS_ROOT)
                        }.getOrDefault(0),
                )
            }.distinctBy { it.packageName }
    }

    // A path without children is treated as a file and its bytes are counted.
    internal fun assetTreeSize(
        assets: AssetManager,
        path: String,
    ): Long {
        val children = assets.list(path).orEmpty()
        if (children.isEmpty()) {
            // A leaf that cannot be opened, such as an empty directory or a missing root, counts
            // as 0 bytes. Bytes are counted by reading the stream to its end in 64 KiB chunks.
            return runCatching { assets.open(path).use { s -> var n = 0L; val b = ByteArray(1 shl 16); while (true) { val r = s.read(b); if (r < 0) break; n += r }; n } }
                .getOrDefault(0)
        }
        return children.sumOf { assetTreeSize(assets, "$path/$it") }
    }
}
